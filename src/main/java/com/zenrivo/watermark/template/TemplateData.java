/*
 * Keeps the app-wide template lists: system templates scanned from the asset "template" folder,
 * "my" and custom templates loaded from TemplateDatabase, and downloaded templates read from the
 * files directory. startInit runs ScanLocalTemplate on a background thread and
 * TemplateTagInfo.init together, and wInitCount counts those two halves down. Whichever half
 * finishes last calls notifyInitFinished, which merges the downloaded templates into wTplList in
 * tag order and then tells listeners. Add and delete methods change the in-memory list and the
 * database, and some of them post dataChange to listeners on the main thread. Before init
 * succeeds, adding or removing a download only changes the tag info.
 */
package com.zenrivo.watermark.template;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.zenrivo.shop.data.ShopTemplateData;
import com.zenrivo.shop.data.TemplateTagInfo;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.db.TemplateDatabase;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.ui.edit.helper.WMTemplateCloneHelper;
import com.zenrivo.watermark.utility.AsynchronousHandler;
import com.zenrivo.watermark.utility.PreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 模版数据管理类
 */

public class TemplateData implements TemplateTagInfo.TemplateTagsCallback {

    /**
     * Callbacks run on the main thread through AsynchronousHandler. dataChange gets a template tag
     * or shop category; initFinished is posted once both init halves are done.
     */
    public interface TemplateDataCallback {
        void dataChange(int tag);
        void initFinished();
    }

    /**
     * Returns only the system templates, but as it runs on the background thread it also fills
     * wMyTpList, wCustomTpList and wDownloadTPMap.
     */
    public class ScanLocalTemplate extends AsyncTask<Integer, Void, ArrayList<WMTemplate>> {

        private ScanLocalTemplate() {
        }

        /**
         * languages[0] is the language passed to startInit; templates of any other non-zero
         * language are skipped.
         */
        @Override
        public ArrayList<WMTemplate> doInBackground(Integer... languages) {
            AssetManager assetManager = wContext.getAssets();
            ArrayList<WMTemplate> tempList = new ArrayList<WMTemplate>();

            try {
                // Each asset entry is treated as a subfolder holding a "des" JSON file.
                String fileList[] = assetManager.list(KTMPL_ASSETFOLDER);

                for (String fileName : fileList) {
                    // If this open throws, control jumps to the catch below: later folders and the
                    // database and download loading are skipped, and whatever tempList holds so
                    // far is returned.
                    InputStream inputStream = assetManager.open(KTMPL_ASSETFOLDER + '/' + fileName + '/' + KFILE_DES);
                    WMTemplate wmTemplate = parseTemplateFile(inputStream);
                    inputStream.close();

                    // A null result means the des content did not parse into a WMTemplate.
                    if (wmTemplate == null) {
                        continue;
                    }

                    // 语言为0表示通用模版
                    if ((wmTemplate.getLanguage() != 0) &&
                            (wmTemplate.getLanguage() != languages[0])) {
                        continue;
                    }

                    // The path is the template's folder, for example "template/abc", not its des
                    // file.
                    wmTemplate.setPath(KTMPL_ASSETFOLDER + '/' + fileName);
                    wmTemplate.setState(WMTemplate.KSTATE_SYS);

                    tempList.add(wmTemplate);
                }

                // 初始化我的模版
                wMyTpList.addAll(wTemplateDataBase.initMyTemplateList(languages[0]));

                // 初始化自定义模版
                wCustomTpList.addAll(wTemplateDataBase.initCustomTemplateList(languages[0]));

                // 初始化下载模版
                File file = new File(KTMPL_FILEFOLER);

                if (file.isDirectory() && file.exists()) { // 本地存在模版文件
                    // This only fills wDownloadTPMap; those templates join wTplList later, in
                    // setDownloadTemplate.
                    produceTemplates(file.getAbsolutePath(), file.list());
                }

            } catch (Exception e) {
            }

            return tempList;
        }

        @Override
        public void onPostExecute(ArrayList<WMTemplate> wmTemplates) {
            // Runs on the main thread and replaces the list. wScanTemplate is cleared because an
            // AsyncTask instance can execute only once.
            wTplList = wmTemplates;
            wScanTemplate = null;

            // Init has two halves, this scan and the tag-info load reported through initFinished;
            // whichever finishes second brings wInitCount to zero and fires notifyInitFinished
            // exactly once.
            if ((--wInitCount) == 0) {
                notifyInitFinished();
            }
        }
    }

    /**
     * Iterated on the main thread by the notify methods.
     */
    public ArrayList<TemplateDataCallback> wCallbackList = new ArrayList<TemplateDataCallback>();

    /**
     * Maps folder name to parsed download template; produceTemplates fills it, and it is cleared
     * once its entries are merged into wTplList.
     */
    public HashMap<String, WMTemplate> wDownloadTPMap = null;
    /**
     * Null until the scan's onPostExecute runs, so templateList() returns null before that.
     */
    public ArrayList<WMTemplate> wTplList = null;
    /**
     * Newest first; addMyTemplate caps it at wMyTemplateMaxNum entries.
     */
    public ArrayList<WMTemplate> wMyTpList = new ArrayList<WMTemplate>();
    public ArrayList<WMTemplate> wCustomTpList = new ArrayList<WMTemplate>();
    public ScanLocalTemplate wScanTemplate = null;
    public Context wContext = WApplication.wApplication;
    public TemplateDatabase wTemplateDataBase = new TemplateDatabase();
    /**
     * Passing this as the TemplateTagsCallback routes the tag info's completion into initFinished
     * below.
     */
    public TemplateTagInfo wTemplateTagInfo = new TemplateTagInfo(this);
    /**
     * Goes from NONE to INITTING in startInit and to INITSUCCESS in notifyInitFinished; no shown
     * code sets it back.
     */
    public int initState = NONE;

    public int wMyTemplateMaxNum = 5;  // 模版最大的个数
    /**
     * One count for the asset scan and one for the tag info. It is never reset, which fits
     * startInit refusing a second init.
     */
    public int wInitCount = 2;  // 初始化数量

    public static TemplateData wTemplateData = null;
    public static final String KTMPL_ASSETFOLDER = "template";
    public static final String KTMPL_SYS_ASSETFOLDER = "sys_template"; // 系统模版
    /**
     * Computed when the class loads, so WApplication.wApplication must already be set by then.
     */
    public static final String KTMPL_FILEFOLER = WApplication.wApplication.getFilesDir().getAbsolutePath() + "/template/";
    public static final String KFILE_DES = "des";
    public static final int NONE = 0;
    public static final int INITTING = 1;
    public static final int INITSUCCESS = 2;
    public static boolean tpHadUnlocked = false;

    /**
     * Only the starting capacity of the output buffer; the number of bytes read comes from
     * available().
     */
    public static int KTMPL_READBUFLENGTH = 4096;

    public TemplateData() {
        initState = NONE;
        // The static flag is reloaded from preferences each time an instance is made.
        tpHadUnlocked = PreferenceUtil.get().isTemplateUnLock();
    }

    /**
     * Lazy singleton: the second null check inside the lock stops two threads from each creating
     * an instance.
     */
    public static TemplateData instance() {
        if (wTemplateData == null) {
            synchronized (TemplateData.class) {
                if (wTemplateData == null) {
                    wTemplateData = new TemplateData();
                }
            }
        }

        return wTemplateData;
    }

    // 向数据库中添加历史模版
    public void addHistoryTemplate(WMTemplate wmTemplate) {
        if (wmTemplate == null) {
            return;
        }

        String name = wmTemplate.getName();
        String orgName = null;
        int index = name.lastIndexOf("%_!");

        // Everything from the last "%_!" on is dropped: "Sunset%_!2" becomes "Sunset". A name that
        // starts with the marker (index 0) is kept whole.
        if (index > 0) {
            orgName = name.substring(0, index);

        } else {
            orgName = name;
        }

        // Renaming a clone leaves the caller's template untouched.
        WMTemplate template = WMTemplateCloneHelper.cloneWMTemplate(wmTemplate);
        template.setName(orgName);

        wTemplateDataBase.addTemplate(template); // 添加到数据库中
    }

    // 向数据库中添加我的模版
    public void addMyTemplate(WMTemplate wmTemplate) {
        if (wmTemplate == null) {
            return;
        }

        wMyTpList.add(0, wmTemplate);

        if (wMyTpList.size() > wMyTemplateMaxNum) {
            deleteMyTemplate(wMyTemplateMaxNum);
        }

        wTemplateDataBase.addMyTemplate(wmTemplate); // 添加到数据库中
    }

    // 向数据库中添加自定义模版
    public void addCustomTemplate(WMTemplate wmTemplate) {
        if (wmTemplate == null) {
            return;
        }

        wCustomTpList.add(0, wmTemplate);
        wTemplateDataBase.addCustomTemplate(wmTemplate); // 添加到数据库中

        notifyDataChange(wmTemplate.getTag());
    }

    // 更新我的模版
    public void updateMyTemplate(WMTemplate wmTemplate) {
        if (wmTemplate == null) {
            return;
        }

        wTemplateDataBase.updateMyTemplate(wmTemplate);
    }

    // 更新自定义模版
    public void updateCustomTemplate(WMTemplate wmTemplate) {
        if (wmTemplate == null) {
            return;
        }

        wTemplateDataBase.updateCustomTemplate(wmTemplate);
    }


    // 获取历史模版
    public WMTemplate getHistoryTemplate(WMTemplate wmTemplate) {
        WMTemplate template = null;

        if (wmTemplate.getState() != WMTemplate.KSTATE_CUSTOM) {
            template = wTemplateDataBase.getWMTemplate(wmTemplate.getName());
        }

        if (template == null) {
            template = wmTemplate;
        }

        return template;
    }

    // 获取图层模版
    public WMTemplate getGraffitiTemplate() {
        WMTemplate wmTemplate = null;

        AssetManager assetManager = wContext.getAssets();
        String fileName = "graffiti_template";

        try {
            InputStream inputStream = assetManager.open(KTMPL_SYS_ASSETFOLDER + '/' + fileName);
            wmTemplate = parseTemplateFile(inputStream);
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return wmTemplate;
    }

    // 获取文字模版
    public WMTemplate getTextTemplate() {
        WMTemplate wmTemplate = null;

        AssetManager assetManager = wContext.getAssets();
        String fileName = "signl_text_template";

        try {
            InputStream inputStream = assetManager.open(KTMPL_SYS_ASSETFOLDER + '/' + fileName);
            wmTemplate = parseTemplateFile(inputStream);
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return wmTemplate;
    }

    // 删除我的模版数据库中的数据
    public void deleteMyTemplate(WMTemplate wmTemplate) {
        if (wmTemplate == null) {
            return;
        }

        if (!wMyTpList.contains(wmTemplate)) {
            return;
        }

        wTemplateDataBase.deleteMyTemplate(wmTemplate);
        wMyTpList.remove(wmTemplate);
        notifyDataChange(100);
    }

    // 删除自定义模版数据库中的数据
    public void deleteCustomTemplate(WMTemplate wmTemplate) {
        if (wmTemplate == null) {
            return;
        }

        if (!wCustomTpList.contains(wmTemplate)) {
            return;
        }

        wTemplateDataBase.deletCustomTemplaet(wmTemplate);
        wCustomTpList.remove(wmTemplate);
    }

    // 删除我的某个模版
    public void deleteMyTemplate(int position) {
        if (position >= wMyTpList.size()) {
            return;
        }

        // 从列表删除
        WMTemplate wmTemplate = wMyTpList.remove(position);

        // 从数据库删除
        wTemplateDataBase.deleteMyTemplate(wmTemplate);
    }

    // 删除自定义的某个模版
    public void deleteCustomTemplate(int position) {
        if (position >= wCustomTpList.size()) {
            return;
        }

        // 从列表删除
        WMTemplate wmTemplate = wCustomTpList.remove(position);

        // 从数据库删除
        wTemplateDataBase.deletCustomTemplaet(wmTemplate);
    }

    /**
     * Finds the first system entry whose folderName equals the shop id and removes it. It then
     * posts a job to the main thread that deletes every "my" template whose orgTpName contains the
     * removed name in parentheses.
     */
    private void delDownloadTemplateData(ShopTemplateData shopTemplate) {
        if (wTplList == null) {
            return;
        }

        for (WMTemplate wmTemplate : wTplList) {
            String name = wmTemplate.folderName;

            if ((name != null) &&
                    (name.compareTo(shopTemplate.getId()) == 0)) {
                wTplList.remove(wmTemplate);
                EditModel.getInstance(wContext).removeDownlaodTemplate(wmTemplate.getName());
                // For example "Beach" becomes "(Beach)", so only orgTpName values that contain
                // "(Beach)" match.
                final String wrappedName = '(' + wmTemplate.getName() + ')';

                AsynchronousHandler.handlerMainThread().post(new Runnable() {
                    @Override
                    public void run() {
                        if (wMyTpList == null) {
                            return;
                        }

                        // Matches are collected first because deleteMyTemplate removes from
                        // wMyTpList, which would break the loop that walks it.
                        ArrayList<WMTemplate> tplList = new ArrayList<WMTemplate>();

                        for (WMTemplate myTemplate : wMyTpList) {
                            if ((myTemplate.getOrgTpName() != null) &&
                                    (myTemplate.getOrgTpName().contains(wrappedName))) {
                                tplList.add(myTemplate);
                            }
                        }

                        for (WMTemplate tpl : tplList) {
                            EditModel.getInstance(wContext).removeDownlaodTemplate(tpl.getName());
                            deleteMyTemplate(tpl);
                        }
                    }
                });
                // Leaving right after the removal stops the for-each from going on over a list it
                // has just changed, which would throw ConcurrentModificationException.
                return;
            }
        }
    }

    /**
     * Clears only the database table; wMyTpList keeps its entries.
     */
    public void deleteAllMyTemplate() {
        wTemplateDataBase.deleteAllFromMyTemplate();
    }

    public void deleteAllCustomTemplate() {
        wTemplateDataBase.deleteAllFromCustomTemplate();
    }

    public void enqueueListener(TemplateDataCallback callback) {
        wCallbackList.add(callback);
    }

    public void dequeueListener(TemplateDataCallback callback) {
        wCallbackList.remove(callback);
    }

    /**
     * Posting means the callbacks run on the main thread, whichever thread makes the change.
     */
    private void notifyDataChange(final int tag) {
        AsynchronousHandler.handlerMainThread().post(new Runnable() {
            @Override
            public void run() {
                for (TemplateDataCallback callback : wCallbackList) {
                    callback.dataChange(tag);
                }
            }
        });
    }

    /**
     * Downloads are merged before the post, so listeners see the complete wTplList when
     * initFinished runs.
     */
    private void notifyInitFinished() {
        initState = INITSUCCESS;
        setDownloadTemplate();
        AsynchronousHandler.handlerMainThread().post(new Runnable() {
            @Override
            public void run() {
                for (final TemplateDataCallback callback : wCallbackList) {
                    callback.initFinished();
                }
            }
        });
    }

    // 模版被使用后，需要更新lastUsedTime
    public void useCustomTemplate(int position) {
        if (position >= wCustomTpList.size()) {
            return;
        }

        // 从列表删除
        WMTemplate template = wCustomTpList.remove(position);
        template.setLastUsedTime(System.currentTimeMillis() + "");

        wCustomTpList.add(0, template); // 把用过的模版放到最前面
    }

    // 模版被使用后，需要更新lastUsedTime
    public void useMyTemplate(int position) {
        if (position >= wMyTpList.size()) {
            return;
        }

        // 从列表删除
        WMTemplate template = wMyTpList.remove(position);
        template.setLastUsedTime(System.currentTimeMillis() + "");

        wMyTpList.add(0, template); // 把用过的模版放到最前面
    }


    /**
     * Reads as many bytes as available() reports in a single read, then lets fastjson bind them to
     * WMTemplate. Any exception gives null. The caller closes the stream.
     */
    public static WMTemplate parseTemplateFile(InputStream inputStream) {
        WMTemplate wmTemplate = null;
        ByteArrayOutputStream byteArrayOutputStream =
                new ByteArrayOutputStream(KTMPL_READBUFLENGTH);

        try {
            byte[] readBuffer = new byte[inputStream.available()];
            inputStream.read(readBuffer);

            byteArrayOutputStream.write(readBuffer);
            wmTemplate = JSON.parseObject(byteArrayOutputStream.toByteArray(), WMTemplate.class);

            byteArrayOutputStream.close();
        } catch (Exception e) {
        }

        return wmTemplate;
    }

    /**
     * A null or empty path returns null before any file is opened.
     */
    public static WMTemplate parseTemplateFile(String path) {
        WMTemplate wmTemplate = null;

        if ((path == null) || (path.length() == 0)) {
            return wmTemplate;
        }

        File file = new File(path);

        try {
            FileInputStream fileInput = new FileInputStream(file);

            byte[] readBuffer = new byte[fileInput.available()];

            fileInput.read(readBuffer);
            fileInput.close();
            wmTemplate = JSON.parseObject(readBuffer, WMTemplate.class);

        } catch (Exception e) {
        }

        return wmTemplate;
    }

    /**
     * The map is cleared first, so it holds only folders from this call. A folder without a des
     * file is skipped, and a des that fails to parse adds nothing.
     */
    private void produceTemplates(String rootPath, String fileList[]) {
        InputStream inputStream;
        WMTemplate wmTemplate;

        if (wDownloadTPMap == null) {
            wDownloadTPMap = new HashMap<String, WMTemplate>();
        }

        wDownloadTPMap.clear();

        if (fileList == null) {
            return;
        }

        for (String folderName : fileList) {

            try {
                inputStream = new FileInputStream(new File(rootPath + '/' + folderName + '/' + KFILE_DES));
            } catch (FileNotFoundException e) {
                continue;
            }

            wmTemplate = parseTemplateFile(inputStream);

            if (wmTemplate != null) {
                // Downloaded templates get their folder as path, and the folder name as both key
                // and folderName; delDownloadTemplateData later matches folderName against the
                // shop id.
                wmTemplate.setPath(rootPath + '/' + folderName);
                wmTemplate.folderName = folderName;
                wDownloadTPMap.put(folderName, wmTemplate);
            }

            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Walks the downloaded tags in order and inserts each match at index 0. Tags A then B give [B,
     * A, system templates...]. Ids with no parsed folder are skipped.
     */
    private void setDownloadTemplate() {
        if ((wDownloadTPMap == null) ||
                (wDownloadTPMap.size() == 0)) {
            return;
        }

        List<ShopTemplateData> tagList = wTemplateTagInfo.downloadedTagList();

        for (ShopTemplateData tagData : tagList) {
            WMTemplate wmTemplate = wDownloadTPMap.get(tagData.getId());

            if (wmTemplate != null) {
                wTplList.add(0, wmTemplate);
            }
        }

        wDownloadTPMap.clear();
    }

    /**
     * Starts the asset scan and the tag-info init together. Calls made while init is running or
     * after it succeeded do nothing.
     */
    public void startInit(int language) {

        if ((initState == INITSUCCESS) ||
                (initState == INITTING)) {
            return;
        }

        initState = INITTING;

        if (wScanTemplate == null) {
            wScanTemplate = new ScanLocalTemplate();
        }

        // The two nulls become unused array slots; only element 0 is read.
        wScanTemplate.execute(Integer.valueOf(language), null, null);
        wTemplateTagInfo.init();
    }

    public ArrayList<WMTemplate> templateList() {
        return wTplList;
    }

    public ArrayList<WMTemplate> myTemplaeList() {
        return wMyTpList;
    }

    public ArrayList<WMTemplate> customTemplaeList() {
        return wCustomTpList;
    }

    public TemplateTagInfo getTemplateTagInfo() {
        return wTemplateTagInfo;
    }

    /**
     * The tag-info half of init; it shares the countdown with ScanLocalTemplate.onPostExecute.
     */
    @Override
    public void initFinished() {
        if ((--wInitCount) == 0) {
            notifyInitFinished();
        }
    }

    /**
     * Before init succeeds only the tag list changes and no listener is told.
     */
    public void addDownloadTemplate(ShopTemplateData shopTemplate) {
        wTemplateTagInfo.addTag(shopTemplate);

        if (initState != INITSUCCESS) {
            return;
        }

        addDownloadTemplateData(shopTemplate);
        notifyDataChange(shopTemplate.getCategory());
    }

    public void delDownloadTemplate(ShopTemplateData shopTemplate) {
        wTemplateTagInfo.delTag(shopTemplate);

        if (initState != INITSUCCESS) {
            return;
        }


        delDownloadTemplateData(shopTemplate);
        notifyDataChange(shopTemplate.getCategory());
    }

    /**
     * Reuses produceTemplates with a one-folder list, which clears the map first, so the lookup
     * below finds only this download.
     */
    private void addDownloadTemplateData(ShopTemplateData shopTemplate) {
        File file = new File(KTMPL_FILEFOLER);

        if (file.isDirectory() && file.exists()) {
            produceTemplates(file.getAbsolutePath(), new String[] {shopTemplate.getId() });
            WMTemplate wmTemplate = wDownloadTPMap.get(shopTemplate.getId());

            if (wmTemplate != null) {
                wTplList.add(0, wmTemplate);
            }

            wDownloadTPMap.clear();
        }
    }

    public int getInitState() {
        return initState;
    }


}
