/*
 * Draws each photo's visible watermark layers onto a decoded copy of the photo, writes the results
 * to disk, and then turns the edited layer stack into saved custom templates with thumbnails. As
 * an AsyncTask, onPreExecute shows a progress dialog, and doInBackground frees cached bitmaps and
 * renders the photo at editIndex before the others. It collects the output paths in
 * LocalImageModel's share list, runs applyAll, and scales the current photo's layers back to the
 * source size read in the constructor. onPostExecute then reports to the OnApply listener with
 * code 0. Around each draw or merge, a layer is switched with switchTemplateLayer and restored
 * with undoSwitchTemplateLayer, so these calls must stay paired.
 */
package com.zenrivo.watermark.ui.edit.helper;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.AsyncTask;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.bean.PhotosBean;
import com.zenrivo.watermark.bean.TemplateUndoBean;
import com.zenrivo.watermark.bean.TemplateUndoList;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.template.WMTemplate;
import com.zenrivo.watermark.ui.edit.data.EditData;
import com.zenrivo.watermark.ui.edit.data.EltBitmap;
import com.zenrivo.watermark.ui.edit.data.EltGroup;
import com.zenrivo.watermark.ui.edit.data.TElement;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;
import com.zenrivo.watermark.utility.FileUtil;
import com.zenrivo.watermark.utility.PhotoUtil;
import com.zenrivo.watermark.utility.PreferenceUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CombinePhotoTask extends AsyncTask<Void, Void, Boolean> {

    public Context context;
    public ArrayList<PhotosBean> photos;
    public ProgressDialog progressDialog;

    /**
     * Decode quality used by decodePhoto: 2 decodes at full size, 1 limits the shorter side to
     * 1248 pixels, and any other value limits it to 640.
     */
    public int photoDefinition = 0;
    /**
     * Chooses the output folder in savePhotoFile, whether paths are also passed to
     * addSavePhotoNoSelected, and whether onPostExecute logs the save event.
     */
    public boolean saveAsCamera;

    public OnApply applyListener;

    /**
     * Index of the selected photo: it is rendered first and is the only photo whose cached bitmap
     * is kept during the run.
     */
    public int editIndex;
    /**
     * Size of the selected source image, captured before rendering rescales its layers, so
     * doInBackground can scale them back afterwards.
     */
    public float srcImgWidth;
    public float srcImgHeight;

    public CombinePhotoTask(Context context, ArrayList<PhotosBean> photos, int nowSelectedPhoto, OnApply l) {
        this.photos = photos;
        this.context = context;
        this.applyListener = l;

        this.editIndex = nowSelectedPhoto;

        saveAsCamera = PreferenceUtil.get().isSaveAsCarmera();

        photoDefinition = PreferenceUtil.get().getPhotoDefinition();
        final EditModel eModel = EditModel.getInstance(context);
        srcImgHeight = eModel.getEditData(editIndex).getSrcImgHeight();
        srcImgWidth = eModel.getEditData(editIndex).getSrcImgWidth();
    }

    /**
     * Renders the template on a 700x700 background and writes it as a PNG named "big" inside a
     * folder named after the template under the thumbnail directory.
     */
    private void saveThumbnail(WMTemplate wMTemplate) {
        // The decoded resource is copied to a mutable ARGB_8888 bitmap because a Canvas can only
        // draw into a mutable bitmap.
        Bitmap photo = PhotoUtil.decodeSampledBitmapFromRes(context.getResources(), R.drawable.my_tp_bg, 700, 700).copy(Bitmap.Config.ARGB_8888, true);
        photo = PhotoUtil.getScaledBitmap(photo, 700, 700);
        Canvas cs = new Canvas(photo);

        TemplateLayerConstructor tw = TemplateLayerConstructor.getInstance();
        TemplateLayer wTemplateLayer = tw.newAndInitTemplateLayer(wMTemplate, 700, 700, false);

        Paint paint = new Paint();

        // The first item's alpha is applied to the whole layer; for example, an alpha of 0.5 gives
        // (int) 127.5 = 127.
        paint.setAlpha((int) (255 * (wTemplateLayer.getwMTemplate().getItems().get(0).getAlpha())));

        drawGroups(cs, wTemplateLayer.getEltGrouplist(), paint);

        // Once drawn, the temporary layer drops its template and recycles every group and element
        // bitmap to free native memory.
        wTemplateLayer.setwMTemplate(null);
        for (EltGroup elementGroupA : wTemplateLayer.getEltGrouplist()) {
            elementGroupA.recycle();
            if (elementGroupA.getGroupList() != null) {
                for (TElement elementA : elementGroupA.getGroupList()) {
                    elementA.recycle();
                }
            }
        }
        wTemplateLayer.setEltGrouplist(null);

        String path = WApplication.getMyTemplateThumb() + "/" + wMTemplate.getName();

        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();

        path += "/big";

        try {
            FileOutputStream out = new FileOutputStream(path);
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The thumbnail bitmap is recycled after writing, whether or not the write succeeded.
        if (photo != null) {
            photo.recycle();
        }
    }

    /**
     * Turns on anti-aliasing and bitmap filtering for the canvas, then draws each non-null group's
     * bitmap through its matrix, using the shared paint so the caller's alpha applies to every
     * group.
     */
    private void drawGroups(Canvas canvas, ArrayList<EltGroup> groups, Paint paint) {
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        for (EltGroup g : groups) {
            if (g == null) {
                continue;
            }
            canvas.drawBitmap(g.getDrawBitmap(), g.getwMatrix(), paint);
        }
    }

    /**
     * Decodes the photo at index, draws its visible layers on it, and saves it; returns the file
     * path, or null when decoding fails, the index is out of range, or the write fails.
     */
    @SuppressLint("SimpleDateFormat")
    private String renderEditedPhoto(int index) {

        // Other photos drop their cached bitmap before the full file is decoded, which keeps
        // memory low; the selected photo's bitmap is left alone.
        if (index != editIndex)
            photos.get(index).recycle();

        Bitmap photo = decodePhoto(photos.get(index).getFilePath());

        if (photo == null) {
            return null;
        }
        float photoWidth = photo.getWidth();
        float photoHeight = photo.getHeight();

        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint();

        ArrayList<TemplateLayer> wTemplateLayerList = EditModel
                .getInstance(context).getEditData(index).getLayerDataList();

        // First pass: every visible layer is rescaled to the decoded photo size before drawing, so
        // layer positions match the output bitmap rather than the preview.
        for (TemplateLayer wTemplateLayer : wTemplateLayerList) {
            if (!wTemplateLayer.isVisiable())
                continue;

            TemplateLayerConstructor.getInstance()
                    .changePhotoRefreshTPData(wTemplateLayer, photoWidth,
                            photoHeight, true);
        }
        for (TemplateLayer wTemplateLayer : wTemplateLayerList) {
            if (!wTemplateLayer.isVisiable())
                continue;

            WMTemplate wMTemplate = wTemplateLayer.getwMTemplate();
            // The undo list returned here is what restores the live layer at the
            // undoSwitchTemplateLayer call below; without it the editor's layer would stay in its
            // switched state.
            ArrayList<TemplateUndoBean> undoList = TemplateLayerConstructor
                    .getInstance().switchTemplateLayer(wTemplateLayer);

            // A throwaway layer is built at the photo size just for drawing; the loop clears and
            // recycles it once it has been drawn.
            TemplateLayer tp = TemplateLayerConstructor.getInstance()
                    .newAndInitTemplateLayer(wMTemplate, photoWidth, photoHeight,
                            false);

            paint.setAlpha((int) (255 * (wTemplateLayer.getwMTemplate()
                    .getItems().get(0).getAlpha())));
            drawGroups(canvas, tp.getEltGrouplist(), paint);

            TemplateLayerConstructor.getInstance().undoSwitchTemplateLayer(
                    wTemplateLayer, undoList);

            tp.setwMTemplate(null);

            for (EltGroup elementGroup : tp.getEltGrouplist()) {
                elementGroup.recycle();
                if (elementGroup.getGroupList() != null) {
                    for (TElement element : elementGroup.getGroupList()) {
                        element.recycle();
                    }
                }
            }

            tp.setEltGrouplist(null);
        }
        String path = null;
        if (photos != null && index < photos.size()) {
            path = savePhotoFile(photo, index, PhotoUtil.isPNG(photos.get(index).getFilePath()));
        } else {
            path = null;
        }
        return path;
    }

    /**
     * Reads the stored rotation, decodes at the size chosen by photoDefinition, turns 90 or 270
     * degree photos upright, and returns a mutable ARGB_8888 bitmap passed through enlargerPhoto.
     */
    private Bitmap decodePhoto(String path) {

        Bitmap result = null;

        int photoDegree = 0;
        photoDegree = PhotoUtil.readPictureDegree(path);

        if (photoDefinition == 2) {
            result = BitmapFactory.decodeFile(path);

            if (result == null)
                return null;

            if (photoDegree == 90 || photoDegree == 270)
                result = PhotoUtil.rotateBitmap(photoDegree, result);
            // The full-size branch copies the bitmap to mutable ARGB_8888 before enlargerPhoto, so
            // the caller can draw on it.
            result = PhotoUtil.enlargerPhoto(result.copy(Bitmap.Config.ARGB_8888, true));
            return result;
        }

        int defHeight = 640;

        if (photoDefinition == 1)
            defHeight = 1248;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and decodes no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;

        // aspect is width divided by height. For example, a 3000x4000 photo with a 640 cap
        // gives a target of 640 by 640/0.75 = 853.3, which becomes 853 when cast.
        float aspect = (float) actualWidth / (float) actualHeight;
        float dstWidth;
        float dstHeight;

        // limit the shorter side to the chosen definition
        if (actualHeight > actualWidth) {
            if (actualWidth > defHeight) {
                dstWidth = defHeight;
                dstHeight = defHeight / aspect;
            } else {
                // Portrait photos whose width is already within the limit keep their own size.
                dstHeight = actualHeight;
                dstWidth = actualWidth;
            }
        } else {
            // Landscape and square photos land here, with height as the shorter side; for example,
            // a 4000x3000 photo with a limit of 640 gives 640 high and 640 * 1.333 = 853.3 wide.
            if (actualHeight > defHeight) {
                dstHeight = defHeight;
                dstWidth = defHeight * aspect;
            } else {
                dstHeight = actualHeight;
                dstWidth = actualWidth;
            }
        }

        // inSampleSize subsamples coarsely during decoding, then getScaledBitmap brings the result
        // to the exact target size.
        options.inSampleSize = PhotoUtil.calculateInSampleSize(options,
                (int) dstWidth, (int) dstHeight);
        options.inJustDecodeBounds = false;
        result = BitmapFactory.decodeFile(path, options);
        result = PhotoUtil.getScaledBitmap(result, (int) dstWidth,
                (int) dstHeight);

        // A missing bitmap makes decodePhoto return null, and renderEditedPhoto then returns null
        // without saving.
        if (result == null)
            return null;

        if (photoDegree == 90 || photoDegree == 270)
            result = PhotoUtil.rotateBitmap(photoDegree, result);

        // The copy makes the bitmap mutable so renderEditedPhoto can draw on it.
        result = result.copy(Bitmap.Config.ARGB_8888, true);
        result = PhotoUtil.enlargerPhoto(result);

        return result;
    }

    /**
     * Names the file as a yyyyMMddHHmmss timestamp followed by the index, so photos saved in the
     * same second stay distinct, and picks .png or .jpg to match the source. Returns the full
     * path, or null when writing throws.
     */
    @SuppressLint("SimpleDateFormat")
    private String savePhotoFile(Bitmap src, int index, boolean isPNG) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String s = null;
        if (saveAsCamera)
            s = WApplication.getSavePhotoPH() + "/" + format.format(new Date()) + index;
        else
            s = WApplication.getSharePhotoFile() + "/" + format.format(new Date()) + index;

        if (isPNG)
            s = s + ".png";
        else
            s = s + ".jpg";

        try {
            FileOutputStream out = new FileOutputStream(s);
            if (isPNG) {
                src.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else
                src.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // src is recycled only after a successful write; when the write throws, it returns before
        // reaching this point.
        if (src != null) {
            src.recycle();
        }

        return s;
    }

    /**
     * In batch edit-all mode, one template is built from photo 0 with its layers rescaled to that
     * photo; otherwise each photo gets its own template.
     */
    private void applyAll() {
        if (EditModel.isBatchEditAll) {
            createMyTemplate(0, true);
        } else {
            for (int i = 0; i < photos.size(); i++) {
                createMyTemplate(i, false);
            }
        }
    }

    /**
     * Merges the layers of one photo's edit data into a single custom template, then registers it
     * and writes its thumbnail. It returns early when there is no data, the index is out of range,
     * nothing needs saving, or there are no layers.
     */
    private void createMyTemplate(int editIndex, boolean batchEditAll) {

        final EditData data = EditModel.getInstance(context).getEditData(
                editIndex);

        if (data == null)
            return;

        if (photos == null) {
            return;
        }
        if (editIndex >= photos.size()) {
            return;
        }

        if (!data.isNeedSave())
            return;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the bounds are read here; batch mode uses them to rescale the layers.
        BitmapFactory.decodeFile(photos.get(editIndex).getFilePath(), options);
        ArrayList<TemplateLayer> wtl = data.getDrawTemplateManger().templateList;
        WMTemplate newTemplate = null;
        if (wtl == null || wtl.size() == 0) {
            return;
        }
        int layerIndex = 0;
        ArrayList<TemplateUndoList> lists = new ArrayList<TemplateUndoList>();
        for (TemplateLayer wt : wtl) {
            int wtTag = wt.getwMTemplate().getTag();
            String wtName = "";
            // Tag 100 marks a user-made template and is reported as "own" instead of by name.
            if (wtTag == 100) {
                wtName = "own";
            } else
                wtName = wt.getwMTemplate().getName();

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("wmarktype", String.valueOf(wtTag));
            map.put("wmarkflag", wtName);
            MobclickAgent.onEvent(WApplication.wApplication, "element", map);
            WApplication.get().getAnalyticsHelper().onEvent("element", "wmarktype", wtTag);
            WApplication.get().getAnalyticsHelper().onEvent("element", "wmarkflag", wtName);

            if (batchEditAll) {
                // When the bounds could not be read, outWidth and outHeight stay 0, so the layers
                // are rescaled to 700x700 instead.
                if (options.outWidth != 0 && options.outHeight != 0) {
                    TemplateLayerConstructor.getInstance()
                            .changePhotoRefreshTPData(wt, options.outWidth,
                                    options.outHeight, true);
                } else {
                    TemplateLayerConstructor.getInstance()
                            .changePhotoRefreshTPData(wt, 700, 700, true);
                }
            }

            ArrayList<TemplateUndoBean> undoList = TemplateLayerConstructor
                    .switchTemplateLayer(wt);
            TemplateUndoList tul = new TemplateUndoList();
            tul.setList(undoList);
            lists.add(tul);

            WMTemplate layerTemplate = null;
            // The first layer's clone becomes the new template, and the clones of later layers
            // only add their items to it.
            if (layerIndex == 0) {
                layerTemplate = wtl.get(0).getwMTemplate();
                newTemplate = WMTemplateCloneHelper.cloneWMTemplate(layerTemplate);
            } else {
                layerTemplate = wt.getwMTemplate();
                WMTemplate layerCopy = WMTemplateCloneHelper.cloneWMTemplate(layerTemplate);
                newTemplate.getItems().addAll(layerCopy.getItems());
            }
            // Each layer adds its source to the OrgTpName chain: a regular template adds
            // ";(name)", while a user-made one adds ";" plus its own chain.
            if (layerTemplate.getState() != WMTemplate.KSTATE_OWN) {
                newTemplate.setOrgTpName(newTemplate.getOrgTpName() + ";("
                        + layerTemplate.getName() + ")");
            } else {
                newTemplate.setOrgTpName(newTemplate.getOrgTpName() + ";"
                        + layerTemplate.getOrgTpName());
            }
            layerIndex++;
        }
        String tempName = String.valueOf(System.currentTimeMillis());
        int errCount = 0;
        // 查询是否有重复的模板名称
        String path = FileUtil.getMyTemplateThumbPaht(WApplication.wApplication);
        // Keeps appending the running counter until the name is free: if "T" is taken it tries
        // "T0", then "T01", then "T012".
        while (true) {
            if (FileUtil.fileExist(path, tempName)) {
                tempName = tempName + errCount;
                errCount++;
            } else {
                break;
            }
        }
        newTemplate.setName(tempName);
        newTemplate.setPath(EltBitmap.MY_TEMPLATE);
        newTemplate.setBuildTime(String.valueOf(System.currentTimeMillis()));
        newTemplate
                .setLastUsedTime(String.valueOf(System.currentTimeMillis()));
        // 设置模板Tag
        newTemplate.setTag(100);
        newTemplate.setState(WMTemplate.KSTATE_OWN);
        TemplateData.instance().addMyTemplate(newTemplate);
        saveThumbnail(newTemplate);

        // Restores each layer with the undo list saved at the same position in lists, which is
        // index-aligned with wtl.
        int wtlSub = 0;
        for (TemplateLayer wt : wtl) {
            TemplateLayerConstructor.undoSwitchTemplateLayer(wt,
                    lists.get(wtlSub).getList());
            wtlSub++;
        }

        return;
    }

    /**
     * Returns true after rendering, saving, and building templates; any exception on the way makes
     * it return false, and the listener then gets onApplyErr.
     */
    @Override
    public Boolean doInBackground(Void... arg0) {
        try {
            if (photos != null) {
                int i = 0;
                for (PhotosBean p : photos) {
                    if (i != editIndex) {
                        p.recycle();
                    }
                    i++;
                }
            }
            int size = photos.size();
            for (int j = 0; j < size; j++) {
                // Every photo's edit data drops its bitmaps before rendering, which frees memory
                // for full-size decoding.
                EditModel.getInstance(context).getEditData(j).recycleBitmapOnly();
            }

            // A fresh list replaces the old one, so it holds only this run's outputs: the selected
            // photo first, then the others in ascending order.
            LocalImageModel.getInstance(context).setSharePhotoList(
                    new ArrayList<String>());

            if (photos == null) {
                return false;
            }

            String s = null;
            if (editIndex < photos.size()) {

                s = renderEditedPhoto(editIndex);
                if (saveAsCamera)
                    LocalImageModel.getInstance(context)
                            .addSavePhotoNoSelected(s);

                LocalImageModel.getInstance(context).getSharePhotoList()
                        .add(s);
            }
            if (size > 1) {
                for (int i = 0; i < size; i++) {
                    if (i != editIndex) {
                        if (photos == null) {
                            return false;
                        }
                        if (i < photos.size()) {

                            s = renderEditedPhoto(i);
                            if (saveAsCamera)
                                LocalImageModel.getInstance(context)
                                        .addSavePhotoNoSelected(s);

                            LocalImageModel.getInstance(context)
                                    .getSharePhotoList().add(s);
                        }
                    }

                }
            }
            // analy as a mytemplate
            applyAll();
            // Rendering rescaled the selected photo's layers to the decoded size, so they are
            // refreshed back to the source size captured in the constructor; the editor view
            // depends on this.
            ArrayList<TemplateLayer> wTemplateLayerList = EditModel
                    .getInstance(context).getEditData(editIndex).getLayerDataList();
            for (TemplateLayer wTemplateLayer : wTemplateLayerList) {
                TemplateLayerConstructor.getInstance()
                        .changePhotoRefreshTPData(wTemplateLayer, srcImgWidth,
                                srcImgHeight, true);
            }

            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Runs on the UI thread: it dismisses the dialog shown by onPreExecute and reports code 0 to
     * the listener.
     */
    @Override
    public void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (applyListener != null) {
            if (result) {
                applyListener.onApplyComplete(0);
            } else {
                applyListener.onApplyErr(0);
            }
        }

        // let the save operation can count the data
        if (saveAsCamera) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("save", "save");
            MobclickAgent.onEvent(context, "edit", map);
            WApplication.get().getAnalyticsHelper().onEvent("edit", "save");
        }

    }

    /**
     * progressDialog is only assigned here, and onPostExecute dismisses it without a null check.
     */
    @Override
    public void onPreExecute() {
        final String msg = context.getString(R.string.combine_photo);
        progressDialog = ProgressDialog.show(context, "", msg);
    }

}
