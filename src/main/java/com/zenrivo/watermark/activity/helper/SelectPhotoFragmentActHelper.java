package com.zenrivo.watermark.activity.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.utility.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a photo with the camera app (request 2001) into a new file of the public "Camera"
 * folder, and reports that file when the result comes back.
 */
public final class SelectPhotoFragmentActHelper {

    public static final int REQUEST_CAMERA = 2001;

    /**
     * The file the camera app was asked to write, kept until the result arrives.
     */
    public static String cameraPhotoPath;

    private SelectPhotoFragmentActHelper() {
    }

    public static void callCameraApp(Activity activity) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        cameraPhotoPath = new File(dir, name).getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPhotoPath)));
        try {
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            cameraPhotoPath = null;
            Toast.makeText(activity, R.string.scr_no_camera_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The captured photo's path, or null when the camera wrote nothing.
     */
    public static String getCameraTempFile(Activity activity) {
        return FileUtil.fileEmpty(cameraPhotoPath) ? null : cameraPhotoPath;
    }

    /**
     * The path to hand to the media scanner; the same file.
     */
    public static String getCameraPhotoPath() {
        return cameraPhotoPath;
    }
}
