package com.zenrivo.watermark.ui.edit.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import com.zenrivo.watermark.interfaces.AvatarCreateInterface;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.template.TPItemBase;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.ui.edit.data.TElement;

import java.io.File;

/**
 * Replaces the picture of the editable image element the user tapped (EditModel.element) with a
 * picture picked in the gallery (request 2004). The picture is cut to the element's shape, kept
 * in the app's files and written into the element's image item as an absolute (sdabs) path, for
 * every colour variant. The edited template is remembered like other element edits.
 */
public class AvatarBitmapCreateTask extends AsyncTask<Void, Void, Boolean> {

    public static final int PICTURE_MAX_SIDE = 1024;
    public static final String AVATAR_DIR = "avatar";

    public Context context;
    public String imagePath;
    public AvatarCreateInterface listener;
    public TElement element;

    public AvatarBitmapCreateTask(Context context, String imagePath, AvatarCreateInterface listener) {
        this.context = context;
        this.imagePath = imagePath;
        this.listener = listener;
        this.element = EditModel.element;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        try {
            if (element == null || element.getItemBaseTP() == null) {
                return false;
            }
            Bitmap picture = AddCustomTpTask.decodePicture(imagePath, PICTURE_MAX_SIDE);
            if (picture == null) {
                return false;
            }
            float aspect = element.getwWidth() / element.getwHeight();
            int w = picture.getWidth();
            int h = Math.round(w / aspect);
            if (h > picture.getHeight()) {
                h = picture.getHeight();
                w = Math.round(h * aspect);
            }
            Bitmap cut = ThumbnailUtils.extractThumbnail(picture, Math.max(1, w), Math.max(1, h));
            if (cut != picture) {
                picture.recycle();
            }
            File file = AddCustomTpTask.savePicture(context, AVATAR_DIR, imagePath, cut);
            cut.recycle();

            String path = TemplateUtils.Scheme.SDABS.wrap(file.getAbsolutePath());
            TPItemBase item = element.getItemBaseTP();
            int variants = item.getImgItems() == null ? 1 : Math.max(1, item.getImgItems().size());
            for (int i = 0; i < variants; i++) {
                item.setImgItemPath(path, i);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (result) {
            element.setNeedRefresh(true);
            TemplateData.instance().addHistoryTemplate(EditModel.wmTemplate);
        }
        EditModel.element = null;
        listener.avatarFinish(result);
    }
}
