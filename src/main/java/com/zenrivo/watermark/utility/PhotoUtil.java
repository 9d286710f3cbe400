/*
 * Collects photo helpers used around import and export. getImageAbsolutePath maps file, document
 * and content URIs to a file path, querying the media DATA column through getDataColumn when
 * needed. savePhotosToCameraFile copies results into the save folder on the user thread, then
 * scans them and registers them with LocalImageModel on the main thread. The decoding helpers pair
 * a decode that reads only the bounds with calculateInSampleSize. rotateBitmap and enlargerPhoto
 * replace a bitmap with a new one and recycle the input whenever a new bitmap was made.
 */
package com.zenrivo.watermark.utility;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.model.LocalImageModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Photo and bitmap helpers.
 */
public class PhotoUtil {

    // Photos whose shorter side is below this are enlarged to it.
    private static final int MIN_PHOTO_SIDE = 640;

    /**
     * File path of a picked image (file, media or document URI), or null.
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file URI already holds the path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Document ids here look like "primary:DCIM/a.jpg"; only the primary volume maps
                // to a path, which gives the external storage folder plus "/DCIM/a.jpg".
                String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(authority)) {
                String[] split = docId.split(":");
                // Media ids look like "image:1234"; only images are looked up, by _ID in the
                // external image table.
                if (split.length > 1 && "image".equals(split[0])) {
                    return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media._ID + " = ?", new String[]{split[1]});
                }
                return null;
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Any other content URI is queried directly for its DATA column.
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Only the DATA column is requested, so index 0 is the path; a null cursor, an empty
            // result or any query exception gives null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Copies the finished photos into the save folder, adds them to the gallery and to the saved
     * photos list. The copying runs on the user thread.
     */
    public static void savePhotosToCameraFile(final ArrayList<String> paths) {
        if (paths == null) {
            return;
        }
        // The list is copied before posting, so later changes by the caller do not affect the
        // background loop.
        final ArrayList<String> sources = new ArrayList<String>(paths);
        AsynchronousHandler.handlerUserThread().post(new Runnable() {
            @Override
            public void run() {
                String saveDir = WApplication.getSavePhotoPH();
                final ArrayList<String> saved = new ArrayList<String>();
                for (String path : sources) {
                    if (path == null) {
                        continue;
                    }
                    File src = new File(path);
                    // The copy keeps the file name, so a file of the same name already in the save
                    // folder is overwritten.
                    File dst = new File(saveDir, src.getName());
                    // A photo already in the save folder is reported as it is, rather than being
                    // copied onto itself.
                    if (src.getParent() != null && src.getParent().equals(dst.getParent())) {
                        saved.add(path);
                    } else if (copyFile(src, dst)) {
                        saved.add(dst.getAbsolutePath());
                    }
                }
                // Only files that were placed successfully are scanned and added to the model, and
                // copies that failed are left out.
                FileUtil.updateGallery(saved);
                AsynchronousHandler.handlerMainThread().post(new Runnable() {
                    @Override
                    public void run() {
                        LocalImageModel model = LocalImageModel.getInstance(WApplication.wApplication);
                        // If the model's lists have not been loaded yet, nothing is added.
                        if (model.getAllList() == null || model.getTUKUList() == null) {
                            return;
                        }
                        for (String path : saved) {
                            model.addSavePhotoNoSelected(path);
                        }
                    }
                });
            }
        });
    }

    private static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            // Streams are copied in 8 KB chunks, so large photos are never held in memory whole.
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
            return true;
        } catch (IOException e) {
            // Any read or write error gives false.
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static Bitmap getScaledBitmap(Bitmap bmp, int width, int height) {
        return BitmapUtils.getScaledBitmap(bmp, width, height);
    }

    public static Bitmap decodeSampledBitmapFromRes(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and returns no bitmap, so the sample size is
        // chosen before any pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    // The largest power of two that keeps both sides at or above the requested size.
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // For example, a 4000x3000 image with a request of 1000x750 has halves of 2000x1500; size
        // 1 passes and becomes 2, 1000 and 750 still pass and it becomes 4, then 500 is below 1000
        // and the loop stops at 4, which decodes to 1000x750.
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // An image already within the requested size gets 1 and is decoded at full size.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static boolean isPNG(String path) {
        // Decided by the extension alone, ignoring case.
        return path != null && path.toLowerCase().endsWith(".png");
    }

    // EXIF rotation in degrees: 0, 90, 180 or 270.
    public static int readPictureDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Flip and transpose orientations fall into the default case and count as 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // A file that cannot be read gives 0; a file with no orientation tag also ends at 0
            // through the default value.
            return 0;
        }
    }

    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Filtering smooths the rotated pixels; createBitmap can hand back the same instance when
        // the matrix changes nothing, which is why the input is recycled only when a different
        // bitmap comes back.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            // After this call the input must not be used unless it was the one returned.
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Enlarges a photo whose shorter side is below MIN_PHOTO_SIDE to that size, so watermarks
     * keep a readable size. The result is mutable.
     */
    public static Bitmap enlargerPhoto(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int shortSide = Math.min(w, h);
        // A zero side cannot be scaled, so such a bitmap only goes through the step that makes it
        // mutable.
        if (shortSide >= MIN_PHOTO_SIDE || shortSide == 0) {
            // Drawing onto a bitmap through Canvas needs a mutable one, so an immutable input is
            // copied as ARGB_8888.
            return bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // For example, a 480x320 photo gets a scale of 640/320 = 2 and becomes 960x640.
        float scale = (float) MIN_PHOTO_SIDE / shortSide;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(w * scale), Math.round(h * scale), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        // createScaledBitmap may return an immutable bitmap, so it is copied in the same way as
        // the unscaled case above.
        return scaled.isMutable() ? scaled : scaled.copy(Bitmap.Config.ARGB_8888, true);
    }
}
