package com.zenrivo.watermark.ui.edit.helper;

import android.graphics.BitmapFactory;

import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.bean.PhotosBean;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.ui.edit.data.EditData;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;
import com.zenrivo.watermark.utility.AsynchronousHandler;
import com.zenrivo.watermark.utility.PhotoUtil;

import java.util.ArrayList;

/**
 * Prepares the EditData of the photos for the editor's pager. Once the canvas is measured every
 * photo gets its fitted size (the photo scaled to fit the canvas); when a page is selected the
 * old photo's layer bitmaps are freed and the new photo is made current. Each photo keeps its own
 * layers throughout. Listeners hear readyToShow(page) on the main thread when a page can be
 * bound to its canvas.
 */
public class ChangePhotoHelper {

    public interface ReadyToShowCallback {
        void readyToShow(int index);
    }

    public static ChangePhotoHelper instance = null;

    public ArrayList<ReadyToShowCallback> listeners = new ArrayList<ReadyToShowCallback>();
    public boolean hasInitCanvasSize = false;
    public int canvasWidth;
    public int canvasHeight;

    public static synchronized ChangePhotoHelper getInstance() {
        if (instance == null) {
            instance = new ChangePhotoHelper();
        }
        return instance;
    }

    /**
     * A new editor screen registers with fresh EditData, so the canvas is measured again.
     */
    public void enqueueListener(ReadyToShowCallback callback) {
        hasInitCanvasSize = false;
        listeners.add(callback);
    }

    public void dequeueListener(ReadyToShowCallback callback) {
        listeners.remove(callback);
    }

    public boolean isHasInitCanvasSize() {
        return hasInitCanvasSize;
    }

    /**
     * Reads every photo's size off the main thread, then shows the current page.
     */
    public void initCanvasSize(int canvasW, int canvasH, final int curPagePos) {
        if (canvasW <= 0 || canvasH <= 0) {
            return;
        }
        hasInitCanvasSize = true;
        canvasWidth = canvasW;
        canvasHeight = canvasH;
        final EditModel model = EditModel.getInstance(WApplication.get());
        final ArrayList<PhotosBean> photos = LocalImageModel.getInstance(WApplication.get()).getSelectList();
        model.setCurEditIndex(curPagePos);
        AsynchronousHandler.handlerUserThread().post(new Runnable() {
            @Override
            public void run() {
                final ArrayList<int[]> sizes = new ArrayList<int[]>();
                for (int i = 0; photos != null && i < photos.size(); i++) {
                    sizes.add(fitSize(photos.get(i).getFilePath()));
                }
                AsynchronousHandler.handlerMainThread().post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < sizes.size(); i++) {
                            EditData data = model.getEditData(i);
                            if (data == null) {
                                continue;
                            }
                            data.setCanvasWidth(canvasWidth);
                            data.setCanvasHeight(canvasHeight);
                            data.setSrcImgWidth(sizes.get(i)[0]);
                            data.setSrcImgHeight(sizes.get(i)[1]);
                            data.setCanvasAndImgSize();
                            data.hasInit = true;
                        }
                        // the pager may have moved on while the sizes were read
                        notifyReady(model.curEditIndex);
                    }
                });
            }
        });
    }

    /**
     * The photo, turned upright, scaled to fit the canvas; the whole canvas when it cannot be
     * read.
     */
    private int[] fitSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float w = options.outWidth;
        float h = options.outHeight;
        if (w <= 0 || h <= 0) {
            return new int[]{canvasWidth, canvasHeight};
        }
        int degree = PhotoUtil.readPictureDegree(path);
        if (degree == 90 || degree == 270) {
            float t = w;
            w = h;
            h = t;
        }
        float scale = Math.min(canvasWidth / w, canvasHeight / h);
        return new int[]{Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale))};
    }

    public void selectedItem(int oldPos, final int newPos) {
        EditModel model = EditModel.getInstance(WApplication.get());
        EditData old = model.getEditData(oldPos);
        if (old != null && old.hasInit && oldPos != newPos) {
            old.recycleBitmapOnly();
        }
        model.setCurEditIndex(newPos);
        EditData data = model.getEditData(newPos);
        if (data == null || !data.hasInit) {
            // not measured yet: initCanvasSize reports the page when it is
            return;
        }
        data.setCanvasAndImgSize();
        // rendering (CombinePhotoTask) leaves the layers of photos off screen at their output size
        for (TemplateLayer layer : data.getLayerDataList()) {
            TemplateLayerConstructor.getInstance().changePhotoRefreshTPData(layer,
                    data.getSrcImgWidth(), data.getSrcImgHeight(), true);
        }
        data.changePhoto();
        // posted, so the pager has taken the new page as current when it arrives
        AsynchronousHandler.handlerMainThread().post(new Runnable() {
            @Override
            public void run() {
                notifyReady(newPos);
            }
        });
    }

    private void notifyReady(int index) {
        for (ReadyToShowCallback callback : new ArrayList<ReadyToShowCallback>(listeners)) {
            callback.readyToShow(index);
        }
    }
}
