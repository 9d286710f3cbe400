/*
 * Keeps the app-wide photo state behind a lazily created singleton: scanning local images through
 * LocalImageInfo, the photo list for the chosen folder, the selection lists and the graffiti list,
 * plus history, weather and location values. A scan starts with scanImage, ends in initFinished,
 * and is reported to each registered callback on the main thread. chooseFolderData then rebuilds
 * allPhotoList on the user thread. The add and remove methods edit selectList or tukuSelectList,
 * flip each bean's selected flag, and post a change code with the photo's [list index, grid
 * position] from getItemIndexFromList.
 */
package com.zenrivo.watermark.model;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.bean.PhotoFolderBean;
import com.zenrivo.watermark.bean.PhotosBean;
import com.zenrivo.watermark.interfaces.OnUpdateInterface;
import com.zenrivo.watermark.model.data.LocalImageInfo;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.ui.edit.helper.ScanLoadGraffitiFilesTask;
import com.zenrivo.watermark.utility.AsynchronousHandler;
import com.zenrivo.watermark.utility.FileUtil;
import com.zenrivo.watermark.utility.GeoInfo;
import com.zenrivo.watermark.utility.HistoryDataLocate;
import com.zenrivo.watermark.utility.HistoryDataText;
import com.zenrivo.watermark.utility.PreferenceUtil;
import com.zenrivo.watermark.utility.Utility;
import com.zenrivo.watermark.utility.WeatherData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalImageModel implements LocalImageInfo.LocalImageCallback,OnUpdateInterface,WeatherData.WeatherDataCallback,GeoInfo.GeoInfoAddrCallback,GeoInfo.GeoInfoCoordinateCallback{
    /**
     * Cap on batchCount until PreferenceUtil reports batch unlock; the constructor switches to
     * BATCH_COUNT_AFTER_UNLOCK when it does.
     */
    public static final  int BATCH_COUNT_BEFORE_UNLOCK = 5;

    public static final  int BATCH_COUNT_AFTER_UNLOCK = 50;
    /**
     * addGraffiti trims graffitiList back to this many entries.
     */
    public static final  int GRAFFITI_MAX_NUM = 12;
    /**
     * Scan states held in scanImageState: scanImage moves NONE to LOADING and initFinished sets
     * SUCCESS.
     */
    public static final  int SCAN_PHOTO_NONE = 0;
    public static final  int SCAN_PHOTO_LOADING = 1;
    public static final  int SCAN_PHOTO_SUCCESS = 2;
    public static final  int SCAN_PHOTO_FAILED = 3;
    /**
     * Created by the first getInstance call and reused after that.
     */
    public static LocalImageModel instance;
    /**
     * These static values are written only by the weather, AddrReady and CoordinateReady callbacks
     * and keep their defaults until those fire.
     */
    public static int WTemperature;
    public static String wAddress;
    public static String wCoordinate;
    public static int wWeatherType;
    public ArrayList<PhotosBean> tukuPhotoList;
    public ArrayList<PhotosBean> tukuSelectList;
    public int scanImageState;
    /**
     * Listeners that each notify method walks; a listener is skipped at delivery if it has been
     * deregistered by then.
     */
    public ArrayList<LocalImageModelCallback> callbacks;
    /**
     * Photos picked for making; addSelectedItem refuses to go past batchCount and
     * addCameraSelectedItem replaces the last entry instead.
     */
    public ArrayList<PhotosBean> selectList;
    public Context context;
    public LocalImageInfo localImageInfo;
    public boolean batchMode;
    public int batchCount;
    /**
     * Set by addSavePhotoNoSelected so a screen can tell that allPhotoList gained a saved photo.
     */
    public boolean allPhotoListNeedRefresh;
    public static boolean KSHOWLATESTIMG = true;

    public TemplateData templateData;
    public ArrayList<String> graffitiList;
    public HistoryDataText historyDataText;
    public HistoryDataLocate historyDataLocate;
    public GeoInfo geoInfo;
    public Activity activity;
    public ArrayList<String> sharePhotoList;
    public ArrayList<PhotosBean> allPhotoList;
    public WeatherData weatherData;
    /**
     * Folder index that allPhotoList was last built for; -1 means none, which forces
     * chooseFolderData to rebuild.
     */
    public int wLastShowFolderIndex=-1;
    public ScanLoadGraffitiFilesTask graffitiScanTask;

    public LocalImageModel(Context context) {
        scanImageState = SCAN_PHOTO_NONE;
        batchCount = BATCH_COUNT_BEFORE_UNLOCK;
        callbacks = new ArrayList<>();
        batchMode = true;
        allPhotoListNeedRefresh = false;
        this.context = context;
        selectList = new ArrayList<>();
        sharePhotoList = new ArrayList<>();

        // The scan result reaches graffitiList later through onUpdate, so graffitiList can still
        // be null right after construction.
        graffitiScanTask = new ScanLoadGraffitiFilesTask(new File(WApplication.getGraffitiFile()), LocalImageModel.this);
        graffitiScanTask.execute();

        // LocalImageInfo reports back through initFinished and initError on this object.
        localImageInfo = new LocalImageInfo(context, this);
        templateData = TemplateData.instance();

        if(PreferenceUtil.get().isBatchUnLock()) batchCount = BATCH_COUNT_AFTER_UNLOCK;
    }
    /**
     * 切换目录
     */
    public void chooseFolderData(final int foldindex) {
        if (wLastShowFolderIndex == foldindex) {
            notifyScanSuccess();
            return;
        }
        AsynchronousHandler.handlerUserThread().post(new Runnable() {
            @Override
            public void run() {
                // An index past the folder list changes nothing and sends no notification.
                if (foldindex < showFolderList().size()) {
                    if(allPhotoList==null) allPhotoList = new ArrayList<>();
                    if (foldindex == 0) { // tuku list
                        allPhotoList.clear();
                        allPhotoList.addAll(tukuPhotoList);
                        insertHeaderBeans(allPhotoList);
                    } else if (foldindex == 1) { // all list
                        // Returning here also leaves wLastShowFolderIndex unchanged, so a later
                        // call retries.
                        if(localImageInfo == null) return;
                        allPhotoList.clear();
                        Map<String, List<PhotosBean>> imageTimeOrderMap = localImageInfo.ImageTimeOrderMap();
                        Iterator iterator = imageTimeOrderMap.keySet().iterator();

                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            List<PhotosBean> photos = imageTimeOrderMap.get(key);
                            allPhotoList.addAll(photos);
                        }
                    } else {
                        String folderName = showFolderList().get(foldindex);
                        allPhotoList.clear();
                        List<PhotosBean> photos = localImageInfo.getImagesPath(folderName);
                        allPhotoList.addAll(photos);
                        insertHeaderBeans(allPhotoList);
                    }
                    notifyScanSuccess();
                    // Callbacks are posted, not run inline, so this is set before any of them runs
                    // when the user thread differs from the main thread.
                    wLastShowFolderIndex = foldindex;
                }
            }
        });
    }
    /**
     * For one photo, appends a bean built from its head and time-folder names. Otherwise, wherever
     * the time-folder name changes, inserts a bean built from the previous photo before it and
     * skips past it. Example: [A, A, B] becomes [A, A, bean(A), B]; at i=2 the bean goes in, i
     * moves to 3, and headName becomes B. The last group gets no bean, and an empty list is left
     * as is.
     */
    private void insertHeaderBeans(List<PhotosBean> photos) {
        int len = photos.size();
        if(len == 1){
            PhotosBean first = photos.get(0);
            photos.add(PhotosBean.constructPhotoBean(first.getHeadName(), first.getTimeFolderName()));
        }else {
            String headName = "";
            for(int i = 0 ; i < photos.size() ; i++){
                PhotosBean photo = photos.get(i);
                if(i != 0 && (!headName.equals(photo.getTimeFolderName()))){
                    PhotosBean previous = photos.get(i-1);
                    photos.add(i, PhotosBean.constructPhotoBean(previous.getHeadName(), previous.getTimeFolderName()));
                    i++;
                }
                headName = photo.getTimeFolderName();
            }
        }
    }
    /**
     * Only the context of the first call is kept; later contexts are ignored.
     */
    public static LocalImageModel getInstance(Context context) {
        if (instance == null)
            instance = new LocalImageModel(context);
        return instance;
    }

    /**
     * Removes the photos under header headName whose paths are in paths, and drops them
     * from selectList too. This relies on a header's photos being contiguous, because the scan
     * stops at the first item after the block.
     */
    private void removeHeadPhotos(String headName, HashSet<String> paths) {
        boolean isfind = false;
        int len = allPhotoList.size();
        for (int i = 0; i < len; ) {
            PhotosBean item = allPhotoList.get(i);
            if (item.getHeadName().compareTo(headName) == 0) {
                isfind = true;
                if (paths.contains(allPhotoList.get(i).getFilePath())) {
                    PhotosBean removed = allPhotoList.remove(i);
                    selectList.remove(removed);
                    // The next item shifts into index i, so i is not advanced after a removal.
                    len--;
                } else {
                    i++;
                }
            } else {
                if (isfind) break; // 已经超过这个头所在的范围
                i++;
            }
        }
    }
    public ArrayList<PhotosBean> getTUKUList() {
        return tukuPhotoList;
    }
    public ArrayList<PhotosBean> getTUKUselectList() {
        return tukuSelectList;
    }
    /**
     * The result arrives asynchronously through onUpdate, so this can return null while a scan is
     * running.
     */
    public ArrayList<String> getGraffitiList() {
        if (graffitiList == null) {
            if (graffitiScanTask == null)
                graffitiScanTask = new ScanLoadGraffitiFilesTask(new File(WApplication.getGraffitiFile()), LocalImageModel.this);

            graffitiScanTask.execute();
        }
        return graffitiList;
    }
    public ArrayList<String> getSharePhotoList() {
        return sharePhotoList;
    }
    public void setSharePhotoList(ArrayList<String> sharePhotoList) {
        this.sharePhotoList = sharePhotoList;
    }
    public HistoryDataText getwHistoryDataText() {
        return historyDataText;
    }
    public HistoryDataLocate getwHistoryDataLocate() {
        return historyDataLocate;
    }
    /**
     * Unlike initWeatherAndGeo, this creates GeoInfo only once and asks only for the address, not
     * the coordinate.
     */
    public GeoInfo getwGeoInfo() {
        if(geoInfo == null){
            geoInfo = new GeoInfo();
            geoInfo.enqueueAddrCallback(this);
            geoInfo.enqueueCoordinateCallback(this);
            geoInfo.initAddress();
        }
        return geoInfo;
    }
    /**
     * Returns this so it can be chained after getInstance; addSelectedItem uses the activity to
     * open the unlock flow.
     */
    public LocalImageModel setOwner(Activity activity) {
        this.activity = activity;
        return this;
    }
    public ArrayList<PhotosBean> getAllList() {
        return allPhotoList;
    }
    public boolean isAllPhotoListNeedRefresh() {
        return allPhotoListNeedRefresh;
    }

    public void setAllPhotoListNeedRefresh(boolean allPhotoListNeedRefresh) {
        this.allPhotoListNeedRefresh = allPhotoListNeedRefresh;
    }

    @Override
    public void initError(int i) {

    }

    @Override
    public void initFinished() {
        scanImageState = SCAN_PHOTO_SUCCESS;
        notifyScanSuccess();
        localImageInfo.clearData();
    }

    /**
     * Rebuilds tukuPhotoList from scratch by joining the map's lists in the HashMap's key order,
     * which is unspecified.
     */
    public void mapFillTUKUList(HashMap<String, List<PhotosBean>> photosMap) {
        tukuPhotoList = new ArrayList<PhotosBean>();
        Set<String> key = photosMap.keySet();
        Iterator it = key.iterator();
        while(it.hasNext()){
            String str = (String) it.next();
            List<PhotosBean> photos = photosMap.get(str);
            tukuPhotoList.addAll(photos);
        }
    }
    /**
     * Replaces allPhotoList with a new list, so a reference taken earlier from getAllList keeps
     * the old contents.
     */
    public void mapFillPhotoList(Map<String, List<PhotosBean>> photosMap) {
        allPhotoList = new ArrayList<>();
        Set<String> key = photosMap.keySet();
        Iterator it = key.iterator();
        while(it.hasNext()){
            String str = (String) it.next();
            List<PhotosBean> photos = photosMap.get(str);
            allPhotoList.addAll(photos);
        }
    }
    /**
     * Posts one runnable per listener counted at call time; a listener registered afterwards gets
     * nothing for this event.
     */
    private void notifyScanSuccess() {
        int len = callbacks.size();
        for (int i = 0; i < len; i++) {
            final LocalImageModelCallback callback = callbacks.get(i);
            AsynchronousHandler.handlerMainThread().post(new Runnable() {
                @Override
                public void run() {
                    // A screen that deregistered after the post is not called.
                    if (callbacks.contains(callback)) callback.scanSuccess();
                }
            });
        }
    }
    public ArrayList<PhotosBean> getSelectList() {
        return selectList;
    }
    /**
     * The int pair is the [list index, grid position] from getItemIndexFromList, or null for
     * DELETE_SELECTD_LIST_BY_TUKU.
     */
    private void notifySelectedChange(final int selectType, final int[] indexFromPhotoGridView) {
        int len = callbacks.size();
        for (int i = 0; i < len; i++) {
            final LocalImageModelCallback callback = callbacks.get(i);
            AsynchronousHandler.handlerMainThread().post(new Runnable() {
                @Override
                public void run() {
                    // A screen that deregistered after the post is not called.
                    if (callbacks.contains(callback)) callback.selectedPhotoListChange(selectType, indexFromPhotoGridView);
                }
            });

        }
    }
    /**
     * Newest first: adding a 13th path puts it at index 0 and drops index 12, the oldest.
     */
    public void addGraffiti(String filePath) {
        if (graffitiList == null) {
            graffitiList = new ArrayList<String>();
        }
        graffitiList.add(0, filePath);
        if (graffitiList.size() > GRAFFITI_MAX_NUM)
            graffitiList.remove(GRAFFITI_MAX_NUM);
    }
    /**
     * With batchCount 5 and [a, b, c, d, e] selected, shooting f clears e's flag and leaves [a, b,
     * c, d, f]. The index pair is {-1, -1} when the photo is not in allPhotoList.
     */
    public void addCameraSelectedItem(PhotosBean currentPhoto) {
        if (selectList == null) {
            selectList = new ArrayList<PhotosBean>();
        }
        if (selectList.size() == batchCount) { // 先取消最后一个，再加一个
            PhotosBean removeBean = selectList.remove(batchCount - 1);
            removeBean.setSelectedInMade(false);
        }
        selectList.add(currentPhoto);
        notifySelectedChange(LocalImageModelCallback.SELECT_LIST_ADD_ITEM_BY_CAMERA, getItemIndexFromList(currentPhoto, allPhotoList));
    }
    /**
     * The new shot goes to the front of the "Camera" folder (matched ignoring case), or a "Camera"
     * folder holding it is added at the end if none exists. It is then selected.
     */
    public void addCameraPhoto(String filePath){
        PhotosBean photo = PhotosBean.constructPhotoBean(filePath, "Camera",null);
        photo.setSelectedInMade(true);
        boolean isFound = false;
        // The loop does not stop at the first match, so every folder named Camera in any letter
        // case gets the photo.
        Iterator it = localImageInfo.folderList().iterator();
        while(it.hasNext()){
            String folderName = (String) it.next();
            if(folderName.equalsIgnoreCase("Camera")){
                List<PhotosBean> list = localImageInfo.getImagesPath(folderName);
                list.add(0, photo);
                isFound = true;
            }
        }
        if(!isFound){
            // Appended: indexes 0 and 1 stand for the saved photos and the recent list.
            localImageInfo.folderList().add("Camera");
            localImageInfo.getImagesPath("Camera").add(photo);
        }
        // The folder's list changed, so chooseFolderData must rebuild it even if it is shown.
        wLastShowFolderIndex = -1;
        if(photo != null){
            addCameraSelectedItem(photo);
        }
    }
    /**
     * When the list is full, nothing is added; listeners get SELECT_FAIL and a toast shows
     * batchCount.
     */
    public void addSelectedItem(final PhotosBean item) {
        if (selectList.size() == batchCount) {
            notifySelectedChange(LocalImageModelCallback.SELECT_FAIL, getItemIndexFromList(item, allPhotoList));
            AsynchronousHandler.handlerMainThread().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.tip_selected_more_than_five, batchCount), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            item.setSelectedInMade(true);
            if (selectList == null) {
                selectList = new ArrayList<>();
            }
            selectList.add(item);
            notifySelectedChange(LocalImageModelCallback.SELECT_LIST_ADD_ITEM, getItemIndexFromList(item, allPhotoList));
        }

        // Checked after both branches, so filling the last slot or trying past the cap while still
        // locked opens the ad unlock flow.
        if(selectList.size() >= batchCount && !PreferenceUtil.get().isBatchUnLock())
            Utility.gotoWatchAdUnlockBH(activity);
    }
    public void addSelectedItemByTUKU(PhotosBean currentPhoto) {
        currentPhoto.setSelectedInTuKu(true);
        if (tukuSelectList == null) {
            tukuSelectList = new ArrayList<PhotosBean>();
        }
        // Inserted at the front, so tukuSelectList runs newest first; the index pair is looked up
        // in tukuPhotoList.
        tukuSelectList.add(0, currentPhoto);
        notifySelectedChange(LocalImageModelCallback.SELECT_LIST_ADD_ITEM_BY_TUKU, getItemIndexFromList(currentPhoto, tukuPhotoList));
    }
    /**
     * The saved photo goes in front of the first allPhotoList item whose head name is "aishuiyin".
     * If there is none, only tukuPhotoList gets it. Breaking right after the insert keeps the
     * for-each from iterating the changed list.
     */
    public void addSavePhotoNoSelected(String filePath) {
        allPhotoListNeedRefresh = true;
        PhotosBean photo = PhotosBean.constructPhotoBean(filePath, "aishuiyin", null);
        photo.setFilePath(filePath);
        photo.setSelectedInMade(false);
        int index = 0;
        for (PhotosBean bean : allPhotoList) {
            if (bean.getHeadName().compareTo("aishuiyin") == 0) {
                allPhotoList.add(index, photo);
                break;
            }
            index++;
        }

        tukuPhotoList.add(0, photo);
    }
    /**
     * 获取照片在列表中的下标及在网格中的位置
     */
    public int[] getItemIndexFromList(PhotosBean currentPhoto, ArrayList<PhotosBean> photoList) {
        int[] index = new int[]{-1, -1}; // list index + grid position
        if (photoList != null && photoList.size() > 0) {
            int len = photoList.size();
            int posIndex = 3;
            int count = 0; // 文件夹下图片的计数
            String currentLocation = photoList.get(0).getHeadName();

            for (int i = 0; i < len; i++) {
                String location = photoList.get(i).getHeadName();
                if (location != null && location.compareTo(currentLocation) == 0) {
                    count++;
                    posIndex++;
                } else {
                    // 新的文件头: 补齐上一行的空位, 再跳过文件头所占的一行
                    currentLocation = photoList.get(i).getHeadName();
                    // Only the photos in the group's last row decide how many empty cells pad it.
                    count = count%4;
                    if(count != 0){
                        posIndex += 4-count;
                    }
                    posIndex += 4;
                    posIndex++;
                    // The photo at i is the first of the new group.
                    count = 1;
                }

                if (currentPhoto.getFilePath().equals(photoList.get(i).getFilePath())) {
                    index[0] = i;
                    index[1] = posIndex;
                    return index;
                }
            }
        }
        return index;
    }
    /**
     * A null name gives -1. A bean that already holds photos gives its own count; otherwise
     * LocalImageInfo is asked.
     */
    public int getImagesCount(String folderName, PhotoFolderBean photofoldBean){
        if (folderName == null)
            return -1;
        if(photofoldBean.getPhotoList() != null && photofoldBean.getPhotoList().size() != 0)
            return photofoldBean.getPhotoList().size();
        return localImageInfo.getImagesCount(folderName);
    }
    public int getScanImageState() {
        return scanImageState;
    }
    public boolean isBatch() {
        return batchMode;
    }
    public void setBatch(boolean batch) {
        this.batchMode = batch;
    }
    /**
     * With no Camera folder this returns the list size, which is the slot addCameraPhoto appends
     * Camera to.
     */
    public int getCameraFolderIndex(){
        int pos = 0;
        Iterator it = localImageInfo.folderList().iterator();
        while(it.hasNext()){
            String folderName = (String) it.next();
            if(folderName.equalsIgnoreCase("Camera")) return pos;
            pos++;
        }
        return pos;
    }
    /**
     * Duplicates are not checked, so registering twice delivers each event twice.
     */
    public void registerCallback(LocalImageModelCallback callback) {
        callbacks.add(callback);
    }
    /**
     * An index out of range, or a null list, does nothing. The grid index is computed before
     * removal. The notification is posted twice, first here and then by notifySelectedChange, so
     * listeners see it after the removal.
     */
    public void removeSelectedItem(final int wPos) {
        if(selectList != null && wPos < selectList.size()) {
            PhotosBean photo = selectList.get(wPos);
            final int[] indexFromPhotoGridView = getItemIndexFromList(photo, allPhotoList);
            AsynchronousHandler.handlerMainThread().post(new Runnable() {
                @Override
                public void run() {
                    notifySelectedChange(LocalImageModelCallback.SELECT_LIST_REMOVE_ITEM, indexFromPhotoGridView);
                }
            });
            selectList.remove(photo);
        }
    }
    /**
     * The flag is cleared even when selectList is null. The notification is posted, so listeners
     * run after the removal below.
     */
    public void removeSelectedItem(final PhotosBean item) {
        item.setSelectedInMade(false);
        if(selectList != null){
            notifySelectedChange(LocalImageModelCallback.SELECT_LIST_REMOVE_ITEM, getItemIndexFromList(item, allPhotoList));
            item.setSelectedInMade(false);
            selectList.remove(item);
        }
    }
    public void removeSelectedItemByTUKU(PhotosBean item) {
        item.setSelectedInTuKu(false);
        if(tukuSelectList != null){
            notifySelectedChange(LocalImageModelCallback.SELECT_LIST_REMOVE_ITEM_BY_TUKU, getItemIndexFromList(item, tukuPhotoList));
            item.setSelectedInTuKu(false);
            tukuSelectList.remove(item);
        }
    }
    /**
     * Each bean in tukuSelectList is dropped by equals from the three lists, and its file deletion
     * is queued on the user thread. A last queued pass removes "aishuiyin" items whose paths
     * match. Nothing happens, not even a notification, when there is no selection.
     */
    public void deleteSelectedListByTUKU(){
        if(tukuSelectList == null || tukuSelectList.size() <= 0) return;
        final HashSet<String> deletedPaths = new HashSet<>();
        for(PhotosBean item:tukuSelectList){
            deletedPaths.add(item.getFilePath());
            tukuPhotoList.remove(item);
            allPhotoList.remove(item);
            selectList.remove(item);
            final String filePath = item.getFilePath();
            AsynchronousHandler.handlerUserThread().post(new Runnable() {
                @Override
                public void run() {
                    FileUtil.deletePhotoFile(filePath);
                }
            });

        }
        if(deletedPaths.size() > 0){
            AsynchronousHandler.handlerUserThread().post(new Runnable() {
                @Override
                public void run() {
                    removeHeadPhotos("aishuiyin", deletedPaths);
                    deletedPaths.clear();
                }
            });
        }

        notifySelectedChange(LocalImageModelCallback.DELETE_SELECTD_LIST_BY_TUKU, null);
        tukuSelectList.clear();
    }
    /**
     * 移除所以已经选中的照片
     */
    public void deleteAllSelectedItem() {
        if(this.selectList != null) {
            for (PhotosBean bean : this.selectList) {
                bean.setSelectedInMade(false);
                final int[] index = getItemIndexFromList(bean, allPhotoList);
                AsynchronousHandler.handlerMainThread().post(new Runnable() {
                    @Override
                    public void run() {
                        notifySelectedChange(LocalImageModelCallback.SELECT_LIST_REMOVE_ITEM, index);
                    }
                });
            }
            selectList.clear();
        }
    }
    /**
     * Both lists are replaced by new empty lists, not cleared, so lists returned earlier by the
     * getters keep their old entries.
     */
    public void deleteAllSelectedNoNotify() {
        if (selectList != null) {
            for (PhotosBean bean : selectList) {
                bean.setSelectedInMade(false);
            }
            selectList = new ArrayList<>();
        }
        if (tukuSelectList != null) {
            for (PhotosBean bean : tukuSelectList) {
                bean.setSelectedInTuKu(false);
            }
            tukuSelectList = new ArrayList<>();
        }
    }
    /**
     * Only the first call starts a scan. Calls while LOADING do nothing, and calls after SUCCESS
     * just re-notify.
     */
    public void scanImage() {
        if (scanImageState == SCAN_PHOTO_NONE) {
            scanImageState = SCAN_PHOTO_LOADING;
            localImageInfo.init();
        } else if (scanImageState == SCAN_PHOTO_SUCCESS) {
            notifyScanSuccess();
        }
    }
    public void deregisterCallback(LocalImageModelCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void onUpdate(ArrayList<String> paths, int index) {
        graffitiList = paths;
    }

    @Override
    public void weather(int wWeather, int wTemper) {
        wWeatherType = wWeather;
        WTemperature = wTemper;
    }

    /**
     * Each history store is created only once.
     */
    public void initHistory() {
        if(historyDataText == null){
            historyDataText = new HistoryDataText();
            historyDataText.init(20);
        }
        if(historyDataLocate == null){
            historyDataLocate = new HistoryDataLocate();
            historyDataLocate.init(20);
        }
    }
    /**
     * Always creates fresh WeatherData and GeoInfo, replacing any GeoInfo from getwGeoInfo;
     * results land in the static fields through the callbacks below.
     */
    public void initWeatherAndGeo() {
        weatherData = new WeatherData();
        weatherData.enqueueListener(this);
        weatherData.getCurWeather();
        geoInfo = new GeoInfo();
        geoInfo.enqueueAddrCallback(this);
        geoInfo.enqueueCoordinateCallback(this);
        geoInfo.initAddress();
        geoInfo.getCoordinate();
    }
    @Override
    public void AddrReady(String address) {
        wAddress = address;
    }
    @Override
    public void CoordinateReady(float longitude, float latitude) {
        wCoordinate = Utility.getCoordinate(longitude, latitude);
    }
    /**
     * Positions 0 and 1 of this list are handled specially by chooseFolderData.
     */
    public List<String> showFolderList() {
        return localImageInfo.folderList();
    }
    /**
     * Change codes sent through selectedPhotoListChange tell listeners which list changed and how.
     */
    public static interface LocalImageModelCallback {
        public static final int SELECT_LIST_ADD_ITEM = 1;
        public static final int SELECT_LIST_ADD_ITEM_BY_TUKU = 11;
        public static final int SELECT_LIST_REMOVE_ITEM_BY_TUKU = 12;
        public static final int SELECT_LIST_REMOVE_ITEM = 2;    // 包括removeSelected和deleteAllSelected
        public static final int SELECT_LIST_ADD_ITEM_BY_CAMERA = 4;
        public static final int SELECT_FAIL = 3;
        public static final int DELETE_SELECTD_LIST_BY_TUKU = 13; // 针对水印图片的移除

        void scanSuccess();

        void selectedPhotoListChange(int changeType, int[] indexFromPhotoGridView);

        void initError(int error);
    }
}
