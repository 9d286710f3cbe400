/*
 * Builds the short list of apps for the share sheet. It queries activities that accept an image
 * send intent, groups them by package, and picks at most seven in the order of the share_list
 * resource. A "more" entry is added at the end. Created lazily as a singleton.
 */
package com.zenrivo.watermark.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.model.data.AppInfo;
import com.zenrivo.watermark.model.data.ShareListData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SharePhotoModel {

    public Context context;
    public static SharePhotoModel instance;
    /**
     * Package name to its matching activities; a package is removed once its only activity has
     * been picked.
     */
    public HashMap<String, ShareListData> shareDataMap;
    /**
     * Package names in display order; only packages found by the query are shown.
     */
    public ArrayList<String> shareNameList;

    public SharePhotoModel(Context context) {
        this.context = context;
        this.shareNameList = new ArrayList<String>();
        this.shareDataMap = new HashMap<String, ShareListData>();
        String[] array = WApplication.get().getResources().getStringArray(R.array.share_list);
        if (array != null) {
            for (String str : array) {
                shareNameList.add(str);
            }
        }
    }

    /**
     * Only the first call's context is kept.
     */
    public static SharePhotoModel getInstance(Context context) {
        if (instance == null)
            instance = new SharePhotoModel(context);
        return instance;
    }

    /**
     * Returns null if the query returns null; otherwise at most seven apps plus the "more" entry.
     */
    public List<AppInfo> getShareAppList() {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> matches = getShareApps(context);
        if (matches == null) {
            return null;
        }
        // Groups from an earlier visit would otherwise be listed again.
        shareDataMap.clear();
        for (ResolveInfo info : matches) {
            AppInfo appInfo = new AppInfo();
            appInfo.setAppPkgName(info.activityInfo.packageName);
            appInfo.setAppLauncherClassName(info.activityInfo.name);
            appInfo.setAppName(info.loadLabel(pm).toString());
            appInfo.setAppIcon(info.loadIcon(pm));
            if (shareDataMap.containsKey(appInfo.getAppPkgName())) {
                ShareListData item = shareDataMap.get(appInfo.getAppPkgName());
                item.getList().add(appInfo);
                shareDataMap.put(appInfo.getAppPkgName(), item);
            } else {
                ShareListData shareData = new ShareListData();
                ArrayList<AppInfo> list = new ArrayList<AppInfo>();
                list.add(appInfo);
                shareData.setList(list);
                shareDataMap.put(appInfo.getAppPkgName(), shareData);
            }
        }
        List<AppInfo> listDetail = new ArrayList<AppInfo>();
        for (String name : shareNameList) {
            ShareListData item = shareDataMap.get(name);
            // The cap is checked before the missing-package skip, so the list is cut off once
            // seven apps are picked.
            if (listDetail.size() == 7) break;
            if (item == null) continue;
            // For a package with several activities, the one with the longer label among the first
            // two is picked, the first on a tie, and it leaves the group. Example: labels of
            // length 4 and 12 pick the second.
            if (item.getList().size() <= 1) {
                listDetail.add(item.getList().get(0));
                shareDataMap.remove(name);
            } else {
                AppInfo app1 = item.getList().get(0);
                AppInfo app2 = item.getList().get(1);
                if (app1.getAppName().length() >= app2.getAppName().length()) {
                    listDetail.add(app1);
                    item.getList().remove(0);
                } else {
                    listDetail.add(app2);
                    item.getList().remove(1);
                }
            }
        }
        // The "more" entry has only an icon and a label, with no package or class name.
        AppInfo appInfo = new AppInfo();
        appInfo.setAppIcon(context.getResources().getDrawable(R.drawable.share_more_icon));
        appInfo.setAppName(context.getResources().getString(R.string.text_share_more));
        listDetail.add(appInfo);
        return listDetail;
    }

    /**
     * The action depends on LocalImageModel's share list, while the passed context only supplies
     * the PackageManager.
     */
    public List<ResolveInfo> getShareApps(Context context) {
        Intent intent = new Intent();
        // More than one photo to share needs ACTION_SEND_MULTIPLE, so only apps that accept
        // several images are listed.
        if (LocalImageModel.getInstance(this.context).getSharePhotoList().size() <= 1) {
            intent.setAction(Intent.ACTION_SEND);
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");
        PackageManager pManager = context.getPackageManager();
        return pManager.queryIntentActivities(intent, 0);
    }
}
