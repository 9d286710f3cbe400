package com.zenrivo.watermark;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.happybee.push.Push;
import com.kmfrog.dabase.data.DataCallback;
import com.zenrivo.watermark.activity.PhotoEditActivity;
import com.zenrivo.watermark.bean.PhotosBean;
import com.zenrivo.watermark.data.bean.UpgradeInfo;
import com.zenrivo.watermark.font.FontData;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.model.SharePhotoModel;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.ui.edit.helper.ChangePhotoHelper;
import com.zenrivo.watermark.utility.DownLoadUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests. Surefire runs each test class in a JVM of its own, so the app's
 * singletons start fresh for each class; freshDevice() starts them fresh for each test.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** The device's image index: rows added through ContentResolver.insert, answered by date_modified. */
    public static class MediaRows extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Collections.sort(rows, new Comparator<ContentValues>() {
                @Override
                public int compare(ContentValues a, ContentValues b) {
                    return a.getAsLong("date_modified").compareTo(b.getAsLong("date_modified"));
                }
            });
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "mime_type", "date_modified"});
            for (ContentValues v : rows) {
                cursor.addRow(new Object[]{v.get("_data"), v.get("mime_type"), v.get("date_modified")});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            for (ContentValues v : rows) {
                if (v.getAsString("_data").equals(args[0])) {
                    rows.remove(v);
                    return 1;
                }
            }
            return 0;
        }

        /** The scan that startActivity asks for a file:// capture target (apps of target SDK below 30). */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + rows.size()));
            return out;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** The user grants the permissions that the app asks for or uses. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Permissions granted, the app's singletons and the editor's shared choices as at its start,
     * and an empty image index on the device.
     */
    public static void freshDevice() {
        grantPermissions();
        LocalImageModel.instance = null;
        LocalImageModel.wAddress = null;
        LocalImageModel.wCoordinate = null;
        EditModel.instance = null;
        EditModel.isBatchEditAll = false;
        EditModel.wTemplateLayer = null;
        EditModel.isEraser = false;
        ChangePhotoHelper.instance = null;
        TemplateData.wTemplateData = null;
        FontData.instance = null;
        SharePhotoModel.instance = null;
        DownLoadUtil.instance = null;
        Robolectric.buildContentProvider(MediaRows.class).create("media");
    }

    /**
     * Runs the main looper, letting background threads work and the looper's clock move on as
     * the real one does, until the condition holds (10 s at most).
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Starts the backend replacement of stubs/ on a free loopback port and points the app at it. */
    public static BackendServer startBackend() throws IOException {
        BackendServer server = new BackendServer(0, new File("stubs/data"));
        server.start();
        UriHelper.setBaseUrl(server.getBaseUrl());
        return server;
    }

    /** Waits for the answer to an upgrade check asked now; one asked just before has had its answer by then, as a rule. */
    public static void upgradeAnswered() throws Exception {
        final boolean[] answered = new boolean[1];
        UriHelper.upgrade(new DataCallback<UpgradeInfo>() {
            @Override
            public void onSuccess(UpgradeInfo info) {
                answered[0] = true;
            }
        });
        waitFor("upgrade answer", () -> answered[0]);
    }

    /** Writes a JPEG photo of one colour. */
    public static File writePhoto(File file, int width, int height, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A file on the device's external storage. */
    public static File root(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** A file in the app's folder of saved photos. */
    public static File saved(String name) {
        return new File(WApplication.getSavePhotoPH(), name);
    }

    private static Calendar noon(int daysAgo, int minutesEarlier) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 30);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.add(Calendar.MINUTE, -minutesEarlier);
        return c;
    }

    /** The date header of that day. */
    public static String day(int daysAgo) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(noon(daysAgo, 0).getTime());
    }

    /** A JPEG taken at that time; indexed ones get their row in the image index as a device's scanner gives them. */
    public static String photo(File file, int daysAgo, int minutesEarlier, boolean indexed) throws Exception {
        writePhoto(file, 40, 30, 0xff3366cc);
        file.setLastModified(noon(daysAgo, minutesEarlier).getTimeInMillis());
        if (indexed) {
            index(file);
        }
        return file.getAbsolutePath();
    }

    public static void index(File file) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("mime_type", "image/jpeg");
        values.put("date_modified", file.lastModified() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The app's photo scan, run to its end. */
    public static LocalImageModel scanPhotos() throws Exception {
        final LocalImageModel model = LocalImageModel.getInstance(RuntimeEnvironment.getApplication());
        model.scanImage();
        waitFor("photo scan", () -> model.getScanImageState() == LocalImageModel.SCAN_PHOTO_SUCCESS);
        return model;
    }

    /** The photos indexed (the first newest) and scanned, then all selected in the picker's way. */
    public static LocalImageModel selectPhotos(File... photos) throws Exception {
        for (int i = 0; i < photos.length; i++) {
            photos[i].setLastModified(1500000000000L - i * 1000L);
            index(photos[i]);
        }
        LocalImageModel model = scanPhotos();
        for (PhotosBean p : new ArrayList<>(model.getAllList())) {
            if (!p.isAd()) {
                model.addSelectedItem(p);
            }
        }
        assertEquals(photos.length, model.getSelectList().size());
        return model;
    }

    /** The photos selected, then the editor, once it has bound the first one's canvas. */
    public static ActivityController<PhotoEditActivity> openEditor(File... photos) throws Exception {
        selectPhotos(photos).initHistory();
        final ActivityController<PhotoEditActivity> controller = Robolectric.buildActivity(PhotoEditActivity.class).setup();
        waitFor("canvas bound", () -> controller.get().canvasView != null);
        return controller;
    }

    public static List<String> paths(List<PhotosBean> beans) {
        List<String> paths = new ArrayList<>();
        for (PhotosBean bean : beans) {
            paths.add(bean.getFilePath());
        }
        return paths;
    }

    /** Whether the activity has started that screen, going through what it started since last asked. */
    public static boolean started(Activity activity, Class<? extends Activity> screen) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** The push registration's device-token broadcast, or null. */
    public static Intent deviceTokenBroadcast() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Push.ACTION_DEVICE_TOKEN.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
