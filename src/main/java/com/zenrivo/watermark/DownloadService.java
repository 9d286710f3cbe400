package com.zenrivo.watermark;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Downloads the upgrade APK through the system DownloadManager. The ids are kept so that
 * DownloadReceiver installs only these downloads.
 */
public class DownloadService extends IntentService {

    public static final String EXTRA_URL = "url";

    public static List<Long> downloadIdList = Collections.synchronizedList(new ArrayList<Long>());

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = (intent == null) ? null : intent.getStringExtra(EXTRA_URL);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType("application/vnd.android.package-archive");
        request.setTitle(getString(R.string.app_name));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // A public folder, so that the package installer can read the file DownloadReceiver opens.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                "watermark_" + System.currentTimeMillis() + ".apk");

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        downloadIdList.add(manager.enqueue(request));
    }
}
