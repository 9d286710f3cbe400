package com.zenrivo.watermark;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;
import com.zenrivo.watermark.font.FontData;
import com.zenrivo.watermark.model.data.LocalImageInfo;
import com.zenrivo.watermark.template.TemplateData;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application: shared context, screen width, storage folders, image loader, live activities
 * and the analytics helper.
 */
public class WApplication extends Application {

    /**
     * Mirrors screen names and (category, action[, label][, value]) events to the analytics
     * service.
     */
    public static class AnalyticsHelper {
        private final Context context;

        AnalyticsHelper(Context context) {
            this.context = context;
        }

        public void sendScreenName(String name) {
            // Screens that do not name themselves report null; there is nothing to send then.
            if (name == null) {
                return;
            }
            MobclickAgent.onEvent(context, "screen", name);
        }

        public void onEvent(String category, String action) {
            MobclickAgent.onEvent(context, category, action);
        }

        public void onEvent(String category, String action, int value) {
            onEvent(category, action, null, value);
        }

        public void onEvent(String category, String action, String label) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(action, label);
            MobclickAgent.onEvent(context, category, map);
        }

        public void onEvent(String category, String action, String label, int value) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(action, label == null ? String.valueOf(value) : label);
            if (label != null) {
                map.put("value", String.valueOf(value));
            }
            MobclickAgent.onEvent(context, category, map);
        }
    }

    private static final String CHANNEL = "official";

    public static WApplication wApplication;
    public static int WIDTH;
    public static ImageLoader imageLoader;

    public DisplayImageOptions photoSmallDisplayOptsDownloaded;
    public DisplayImageOptions photoDisplayOptsShop;
    // Thumbnails of local photos in the grids and strips.
    public DisplayImageOptions photoThumbOpts;

    private AnalyticsHelper analyticsHelper;
    private boolean templateAndFontStarted = false;
    // Weak references, because some screens add themselves and never call finishActivity.
    private final ArrayList<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    @Override
    public void onCreate() {
        super.onCreate();
        wApplication = this;
        WIDTH = getResources().getDisplayMetrics().widthPixels;
        analyticsHelper = new AnalyticsHelper(this);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        imageLoader = ImageLoader.getInstance();
        photoSmallDisplayOptsDownloaded = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        photoDisplayOptsShop = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        photoThumbOpts = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public static WApplication get() {
        return wApplication;
    }

    public static int dip2px(float dp) {
        float density = wApplication.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public AnalyticsHelper getAnalyticsHelper() {
        return analyticsHelper;
    }

    // Loads the templates and the fonts once per process.
    public void initTemplateDataAndFontData() {
        if (templateAndFontStarted) {
            return;
        }
        templateAndFontStarted = true;
        TemplateData.instance().startInit(1);
        FontData.getInstance();
    }

    public void addActivity(Activity activity) {
        activities.add(new WeakReference<Activity>(activity));
    }

    public void finishActivity(Activity activity) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a == null || a == activity) {
                activities.remove(i);
            }
        }
        // Callers do this from onDestroy, where the activity is already going away.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.finish();
        }
    }

    public void AppExit() {
        for (WeakReference<Activity> ref : activities) {
            Activity a = ref.get();
            if (a != null && !a.isFinishing()) {
                a.finish();
            }
        }
        activities.clear();
    }

    private static String folder(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    // Graffiti pictures drawn by the user.
    public static String getGraffitiFile() {
        return folder(new File(wApplication.getFilesDir(), "graffiti"));
    }

    // Finished photos saved "as camera"; readers find them by the folder name "aishuiyin".
    public static String getSavePhotoPH() {
        return folder(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), LocalImageInfo.SAVE_PHOTO_NAME));
    }

    // Finished photos kept only for sharing; emptied at start-up. Public, so that the apps
    // shared to can read the file:// URIs; hidden from the media scanner by the leading dot.
    public static String getSharePhotoFile() {
        return folder(new File(Environment.getExternalStorageDirectory(), ".aishuiyin_share"));
    }

    // Thumbnails of "my templates", written as <root>/<name>/big.
    public static String getMyTemplateThumb() {
        return folder(new File(wApplication.getFilesDir(), "mytemplate_thumb"));
    }

    private static PackageInfo packageInfo() {
        try {
            return wApplication.getPackageManager().getPackageInfo(wApplication.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String versionName() {
        PackageInfo info = packageInfo();
        return info == null ? "" : info.versionName;
    }

    public static String getChannel() {
        return CHANNEL;
    }
}
