/*
 * Builds an index of the device's JPEG and PNG images on a background AsyncTask and tells
 * registered callbacks on the main thread when it is done. A load reads MediaStore rows and the
 * top-level image files of the external storage root. It groups the resulting beans three ways: by
 * parent folder (returned by the task and stored in imagesByFolder), by each bean's time folder
 * name in timeOrderedImages, and as FileUtil's saved-photo list in tukuImages. The time groups and
 * the saved list go to LocalImageModel from the background thread, while imagesByFolder is swapped
 * in on the main thread just before callbacks run. Callers call init, then wait for initFinished
 * before reading folder data.
 */
package com.zenrivo.watermark.model.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.bean.PhotosBean;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.utility.FileUtil;
import com.superlab.ad.AdLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LocalImageInfo {

    /**
     * The root-folder scan compares these against a lowercased path, so ".JPG" and ".Png" endings
     * match too.
     */
    public static final String PNG_SUFFIX = ".png";
    public static final String JPG_SUFFIX = ".jpg";
    /**
     * Key for the saved-photo list in both maps; it is also always the first entry of folderNames,
     * and a scanned folder with this name (any case) is not added again.
     */
    public static final String SAVE_PHOTO_NAME = "aishuiyin";
    /**
     * Non-null only while a load runs: init uses it to refuse a second task, and onPostExecute
     * drops a result once cancelInit has cleared it.
     */
    private LoadImagesTask loadTask = null;
    /**
     * Parent folder name to beans; empty until the first load finishes, then replaced whole by
     * each task result.
     */
    private HashMap<String, List<PhotosBean>> imagesByFolder = new HashMap();
    /**
     * Holds only the SAVE_PHOTO_NAME entry, overwritten on each load with FileUtil's list.
     */
    private HashMap<String, List<PhotosBean>> tukuImages = new HashMap();
    private ArrayList<LocalImageCallback> callbacks = new ArrayList();
    //按时间排序的有序map
    private TreeMap<String, List<PhotosBean>> timeOrderedImages = new TreeMap();
    private Context context;

    /**
     * Rebuilt by each load: SAVE_PHOTO_NAME, then the recent-picture label, then each new parent
     * folder in the order the scan first meets it.
     */
    private ArrayList<String> folderNames = new ArrayList();

    /**
     * Called from onPostExecute, so the Handler belongs to the main thread; each posted runnable
     * looks its callback up by index when it runs.
     */
    private void postInitFinished() {
        Handler handler = new Handler();
        int size = this.callbacks.size();
        for (int i = 0; i < size; i++) {
            final int index = i;
            Runnable runnable = new Runnable() {
                public void run() {
                    LocalImageInfo.this.callbacks.get(index).initFinished();
                }
            };
            handler.post(runnable);
        }
    }

    //按时间排序的有序map
    public Map<String, List<PhotosBean>> ImageTimeOrderMap(){
        // Returns the field itself; each load assigns a new TreeMap, so a map obtained before a
        // load keeps the old groups.
        return timeOrderedImages;
    }

    public LocalImageInfo(Context context) {
        this.context = context;
    }

    public LocalImageInfo(Context context, LocalImageCallback callback) {
        this.context = context;
        registerCallback(callback);
    }

    public void registerCallback(LocalImageCallback callback) {
        this.callbacks.add(callback);
    }

    public void deregisterCallback(LocalImageCallback callback) {
        this.callbacks.remove(callback);
    }

    /**
     * Returns -1 for null; any other folder must already be a key, since get returns null for an
     * unknown one and size() then throws.
     */
    public int getImagesCount(String folder) {
        if (folder == null) {
            return -1;
        }
        return this.imagesByFolder.get(folder).size();
    }

    public Set<String> imageFolders() {
        return this.imagesByFolder.keySet();
    }

    /**
     * Sorts the stored list in place by descending time folder name and returns that same list, so
     * later readers of imagesByFolder see the sorted order.
     */
    public List<PhotosBean> getImagesPath(String folder) {
        if (folder == null) {
            return null;
        }
        List<PhotosBean> ret = this.imagesByFolder.get(folder);
        // A folder the scan did not see (a first camera shot) starts empty.
        if (ret == null) {
            ret = new LinkedList<>();
            this.imagesByFolder.put(folder, ret);
        }
        Collections.sort(ret, new Comparator<PhotosBean>() {
            @Override
            public int compare(PhotosBean o1, PhotosBean o2) {
                return o2.getTimeFolderName().compareTo(o1.getTimeFolderName());
            }
        });
        return ret;
    }

    /**
     * Takes element 0 in whatever order the list currently has (scan order, or the last
     * getImagesPath sort); the list must not be empty.
     */
    public String getFirstImagePath(String folder) {
        if (folder == null) {
            return null;
        }
        List<PhotosBean> images = this.imagesByFolder.get(folder);
        if (images == null) {
            return null;
        }
        PhotosBean item = images.get(0);
        if (item == null) {
            return null;
        }
        return item.getFilePath();
    }


    /**
     * cancel(true) interrupts the task thread, and clearing the field lets the next init start a
     * new task.
     */
    public void cancelInit() {
        if (this.loadTask == null) {
            return;
        }
        this.loadTask.cancel(true);
        this.loadTask = null;
    }

    /**
     * Does nothing while a task is still running.
     */
    public void init() {
        if (this.loadTask == null) {
            this.loadTask = new LoadImagesTask();
            this.loadTask.execute(new Void[0]);
        }
    }

    public void clearData() {

    }

    public List<String> folderList() {
        return folderNames;
    }

    public interface LocalImageCallback {
        void initError(int i);

        void initFinished();
    }

    private class LoadImagesTask extends AsyncTask<Void, Void, HashMap<String, List<PhotosBean>>> {
        private LoadImagesTask() {
        }

        /**
         * Runs off the main thread and fills ret, folderNames and timeOrderedImages in one pass
         * over the cursor, then one pass over the storage root.
         */
        protected HashMap<String, List<PhotosBean>> doInBackground(Void... params) {
            int i;
            HashMap<String, List<PhotosBean>> ret = new HashMap();
            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = context.getContentResolver();
            String[] selectionArgs = new String[]{"image/jpeg", "image/png"};
            // Rows come back by ascending date_modified, so each folder list is built oldest
            // first.
            Cursor cur = resolver.query(images, null, "mime_type=? or mime_type=?", selectionArgs, "date_modified");
            // A later load starts again from no folder names and no time groups.
            folderNames.clear();
            timeOrderedImages = new TreeMap();
            folderNames.add(SAVE_PHOTO_NAME);
            folderNames.add(WApplication.get().getString(R.string.recent_picture));

            // Indexing the saved photos by path lets the scans reuse those beans; each match is
            // removed, so what is left afterwards are saved photos neither scan saw.
            List<PhotosBean> fileList = FileUtil.getAiSHuiYinFolderPhoto();
            HashMap<String, PhotosBean> fileHashMap = null;
            if (fileList != null && fileList.size() > 0) {
                fileHashMap = new HashMap<>();
                for (PhotosBean bean : fileList) {
                    fileHashMap.put(bean.getFilePath(), bean);
                }
            }
            if (cur != null) {
                while (cur.moveToNext()) {
                    String path;
                    try {
                        // A row whose "_data" column cannot be read is skipped.
                        path = cur.getString(cur.getColumnIndex("_data"));
                    } catch (Exception e) {
                        continue;
                    }
                    if ((path != null) && (path.length() != 0)) {
                        String folder = FileUtil.getParentName(path);
                        PhotosBean bean;
                        if (fileHashMap != null && fileHashMap.containsKey(path)) {
                            bean = fileHashMap.remove(path);
                        } else {
                            bean = PhotosBean.constructPhotoBean(path, folder, null);
                        }
                        // The first bean of a folder is stored without the empty-file check; a
                        // later one that FileUtil.fileEmpty rejects is skipped, and it also stays
                        // out of the time groups.
                        List<PhotosBean> item = null;
                        if (ret.containsKey(folder)) {
                            item = ret.get(folder);
                            if (FileUtil.fileEmpty(path)) {
                                continue;
                            }
                            item.add(bean);
                        } else {
                            item = new LinkedList<>();
                            item.add(bean);
                            ret.put(folder, item);
                            if (folder.compareToIgnoreCase(SAVE_PHOTO_NAME) != 0) {
                                folderNames.add(folder);
                            }
                        }

                        // Time grouping is separate from folder grouping, so one time group can
                        // hold beans from many folders.
                        String timeFolder = bean.getTimeFolderName();
                        if (timeOrderedImages.containsKey(timeFolder)) {
                            timeOrderedImages.get(timeFolder).add(bean);
                        } else {
                            item = new LinkedList<>();
                            item.add(bean);
                            timeOrderedImages.put(timeFolder, item);
                        }
                    }
                }
                cur.close();
                // Only top-level files in external storage are scanned here, matched by a
                // case-insensitive .jpg or .png ending; none when the root can't be listed.
                File rootFolder = new File(Environment.getExternalStorageDirectory().getPath());
                // listFiles returns null when the root cannot be listed, which gives length 0.
                File[] list = rootFolder.listFiles();
                int length = list == null ? 0 : list.length;
                if (length > 0) {
                    for (i = 0; i < length; i += 1) {
                        if (!list[i].isDirectory()) {
                            String name = list[i].getAbsolutePath().toLowerCase();
                            if (name.endsWith(JPG_SUFFIX) || name.endsWith(PNG_SUFFIX)) {
                                String path = list[i].getAbsolutePath();
                                if ((path != null) && (path.length() != 0)) {
                                    String folder = FileUtil.getParentName(path);
                                    PhotosBean bean;
                                    if (fileHashMap != null && fileHashMap.containsKey(path)) {
                                        bean = fileHashMap.remove(path);
                                    } else {
                                        bean = PhotosBean.constructPhotoBean(path, folder, null);
                                    }
                                    List<PhotosBean> item = null;
                                    if (ret.containsKey(folder)) {
                                        item = ret.get(folder);
                                        if (FileUtil.fileEmpty(path)) {
                                            continue;
                                        }
                                        item.add(bean);
                                    } else {
                                        item = new LinkedList<>();
                                        item.add(bean);
                                        ret.put(folder, item);
                                        if (folder.compareToIgnoreCase(SAVE_PHOTO_NAME) != 0) {
                                            folderNames.add(folder);
                                        }
                                    }
                                    String timeFolder = bean.getTimeFolderName();
                                    if (timeOrderedImages.containsKey(timeFolder)) {
                                        timeOrderedImages.get(timeFolder).add(bean);
                                        // Continuing here skips only the new-group branch below,
                                        // as the if/else in the cursor loop does.
                                        continue;
                                    }
                                    item = new LinkedList<>();
                                    item.add(bean);
                                    timeOrderedImages.put(timeFolder, item);
                                }
                            }
                        }
                    }
                }
            }

            // Saved photos that neither scan saw are added only to the time groups, at the front,
            // before the sort below reorders them.
            if(fileHashMap!= null && fileHashMap.keySet().size()> 0){
                Collection<PhotosBean> values = fileHashMap.values();
                for (PhotosBean photo : values){
                    String timeFolder = photo.getTimeFolderName();
                    if (timeOrderedImages.containsKey(timeFolder)) {
                        timeOrderedImages.get(timeFolder).add(0, photo);
                        continue;
                    }
                    List<PhotosBean> item = new LinkedList<>();
                    item.add(photo);
                    timeOrderedImages.put(timeFolder, item);
                }
            }
            // A TreeMap built from a SortedMap keeps that map's comparator, so the copy keeps the
            // descending order: keys iterate from the largest string to the smallest.
            timeOrderedImages = new TreeMap(timeOrderedImages.descendingMap());
            // The saved list replaces the scanned folder entry when the scan found fewer; for
            // example 3 scanned against 5 listed gives the 5-item list.
            List<PhotosBean> savedImages = ret.get(SAVE_PHOTO_NAME);
            if(fileList != null && fileList.size() > 0) {
                if (savedImages == null || savedImages.size() < fileList.size()) {
                    ret.put(SAVE_PHOTO_NAME, fileList);
                }
            }
            tukuImages.put(SAVE_PHOTO_NAME, fileList);
            for (Map.Entry<String,List<PhotosBean>> entry:timeOrderedImages.entrySet()) {
                    // Newest lastModified first; a bean whose file no longer exists is pushed
                    // toward the end, and two such beans are equal.
                    Collections.sort(entry.getValue(), new Comparator<PhotosBean>() {
                        @Override
                        public int compare(PhotosBean o1, PhotosBean o2) {
                            File one = new File(o1.getFilePath());
                            if( !one.exists()) {
                                return new File(o2.getFilePath()).exists() ? 1 : 0;
                            }

                            File two = new File(o2.getFilePath());
                            if( !two.exists()) {
                                return -1;
                            }
                            // Comparing two against one puts larger times first: a bean modified
                            // at 2000 ms sorts before one at 1000 ms.
                            return Long.valueOf(two.lastModified()).compareTo(one.lastModified());
                        }
                    });
            }

            for (Map.Entry<String,List<PhotosBean>> entry:tukuImages.entrySet()) {
                // Newest lastModified first; when the first file of a pair no longer exists, it
                // sorts after the other.
                Collections.sort(entry.getValue(), new Comparator<PhotosBean>() {
                    @Override
                    public int compare(PhotosBean o1, PhotosBean o2) {
                        File one = new File(o1.getFilePath());
                        if( !one.exists()) {
                            return 1;
                        }

                        File two = new File(o2.getFilePath());
                        if( !two.exists()) {
                            return -1;
                        }
                        return Long.valueOf(two.lastModified()).compareTo(one.lastModified());
                    }
                });
            }

            // With the flag set, each time group gets one more bean, built from its first bean's
            // head name and the group key. It is appended after sorting, so it stays last; get(0)
            // never fails, since every group is created with one bean.
            if(AdLoader.singleton().canShow) {
                Set<String> keys = timeOrderedImages.keySet();
                for (String key : keys){
                    List<PhotosBean> values = timeOrderedImages.get(key);
                    values.add(PhotosBean.constructPhotoBean(values.get(0).getHeadName(), key));
                }
            }
            // LocalImageModel receives the same map objects this class holds, from the background
            // thread.
            LocalImageModel.getInstance(context).mapFillPhotoList(timeOrderedImages);
            LocalImageModel.getInstance(context).mapFillTUKUList(tukuImages);
            return ret;
        }

        /**
         * Runs on the main thread; a null loadTask means cancelInit cleared it, so the result is
         * dropped and no callback fires.
         */
        protected void onPostExecute(HashMap<String, List<PhotosBean>> result) {

            if (loadTask == null) {
                return;
            }
            imagesByFolder = result;

            // Clearing the field before the callbacks lets one of them call init again to start a
            // fresh load.
            loadTask = null;
            postInitFinished();
        }
    }
}
