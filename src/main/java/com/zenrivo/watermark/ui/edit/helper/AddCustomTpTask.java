package com.zenrivo.watermark.ui.edit.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.interfaces.AddCustomInterface;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.template.TPItemBase;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.template.WMTemplate;
import com.zenrivo.watermark.ui.edit.data.EltBitmap;
import com.zenrivo.watermark.utility.PhotoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes a custom template (tag 101, state KSTATE_CUSTOM) from a picture picked in the gallery
 * (request 2003): a copy of the picture, at most PICTURE_MAX_SIDE on its longer side, is kept in
 * the app's files and shown as the one image of a one-area template of the picture's shape. The
 * template is stored with the custom templates and becomes EditModel.wmTemplate, which the
 * editor then adds like any watermark (customTPSuc).
 */
public class AddCustomTpTask extends AsyncTask<Void, Void, Boolean> {

    public static final int PICTURE_MAX_SIDE = 1024;
    public static final String CUSTOM_DIR = "custom_template";
    // share of the photo the new template's box may take
    public static final float INIT_MARGIN = 0.25f;

    public Context context;
    public String imagePath;
    public AddCustomInterface listener;
    public WMTemplate customTemplate;

    public AddCustomTpTask(Context context, String imagePath, AddCustomInterface listener) {
        this.context = context;
        this.imagePath = imagePath;
        this.listener = listener;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        try {
            Bitmap picture = decodePicture(imagePath, PICTURE_MAX_SIDE);
            if (picture == null) {
                return false;
            }
            File file = savePicture(context, CUSTOM_DIR, imagePath, picture);
            float aspect = (float) picture.getWidth() / picture.getHeight();
            picture.recycle();

            // the painting template is the one-picture skeleton
            WMTemplate template = TemplateData.instance().getGraffitiTemplate();
            String now = String.valueOf(System.currentTimeMillis());
            template.setName("custom_" + now);
            template.setState(WMTemplate.KSTATE_CUSTOM);
            template.setTag(101);
            template.setPath(EltBitmap.CUSTOM_TEMPLATE);
            template.setBuildTime(now);
            template.setLastUsedTime(now);
            TPItemBase area = template.getItems().get(0);
            area.setAspectRatio(aspect);
            area.setLeft(INIT_MARGIN);
            area.setRight(INIT_MARGIN);
            area.setTop(INIT_MARGIN);
            area.setBottom(INIT_MARGIN);
            area.getAreaItem().getItems().get(0).getImgItem()
                    .setPath(TemplateUtils.Scheme.SDABS.wrap(file.getAbsolutePath()));

            customTemplate = template;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The picture turned upright and scaled so its longer side is at most maxSide.
     */
    public static Bitmap decodePicture(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int degree = PhotoUtil.readPictureDegree(path);
        if (degree != 0) {
            bitmap = PhotoUtil.rotateBitmap(degree, bitmap);
        }
        float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * Keeps the picture in the app's files under dirName: a PNG when the picked file was one,
     * otherwise a JPEG.
     */
    public static File savePicture(Context context, String dirName, String imagePath, Bitmap picture)
            throws IOException {
        File dir = new File(context.getFilesDir(), dirName);
        dir.mkdirs();
        boolean png = PhotoUtil.isPNG(imagePath);
        File file = new File(dir, System.currentTimeMillis() + (png ? ".png" : ".jpg"));
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (result) {
            TemplateData.instance().addCustomTemplate(customTemplate);
            EditModel.wmTemplate = WMTemplateCloneHelper.cloneWMTemplate(customTemplate);
            EditModel.getInstance(context).getCurEditData().setNeedSave(true);
            listener.customTPSuc();
        } else {
            Toast.makeText(context, R.string.failed_operation, Toast.LENGTH_SHORT).show();
            listener.customTPFail();
        }
    }
}
