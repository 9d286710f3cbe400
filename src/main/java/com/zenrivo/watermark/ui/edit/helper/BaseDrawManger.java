package com.zenrivo.watermark.ui.edit.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.MotionEvent;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.ui.edit.data.EltGroup;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;

import java.util.ArrayList;

/**
 * State shared by the three layer managers of one photo (watermark, text, painting): their own
 * layers (templateList), the photo's list of all layers in paint order (layerDataList, shared
 * with EditData and CanvasView), the focused layer, the handler for messages to the editor, the
 * sizes and the control button bitmaps.
 * <p>
 * Layers are drawn into a bitmap the size of the fitted photo, so canvasWidth and canvasHeight
 * are that size. CanvasView draws the bitmap centred in the view, at templateLayerOffX/Y, and
 * touches are moved into layer space by subtracting the same offset.
 */
public abstract class BaseDrawManger {

    public ArrayList<TemplateLayer> templateList;
    public ArrayList<TemplateLayer> layerDataList;
    public TemplateLayer curTemplateLayer;
    public Handler wHandler;

    public float templateLayerOffX = 0;
    public float templateLayerOffY = 0;
    public int canvasWidth;
    public int canvasHeight;

    public boolean isCloseDown = false;
    public boolean isElementDown = false;

    public boolean isBitmapInit = false;
    public Bitmap closeBtnBitmap;
    public Bitmap colorBtnBitmap;
    public Bitmap scaleBtnBitmap;

    public abstract boolean getFouceOnTemplate(TemplateLayer layer, float event_x, float event_y);

    public abstract void drawTemplate(TemplateLayer layer, Bitmap canvasBitmap, boolean showFrameLine);

    public abstract boolean dispatchTouchEvent(MotionEvent event);

    public abstract void addTemplateLayer(TemplateLayer ltl, boolean needSave);

    public abstract void addTemplateLayerNoFource(TemplateLayer ltl);

    public abstract void deleteTemplateLayer(TemplateLayer ltl);

    public abstract void deleteTemplateLayerNoBatch(TemplateLayer ltl);

    public abstract void deleteTemplateLayerUseByBatch(String wName);

    public abstract void deleteTemplateLayerUseByEditModel(TemplateLayer ltl);

    /**
     * Only the watermark manager removes all its layers at once.
     */
    public void deleteAllTP() {
    }

    public void deleteAllTPNoBatch() {
    }

    /**
     * Loads the close, colour and rotate/scale button pictures.
     */
    public void initBitmap() {
        closeBtnBitmap = BitmapFactory.decodeResource(WApplication.get().getResources(), R.drawable.editor_layer_close);
        colorBtnBitmap = BitmapFactory.decodeResource(WApplication.get().getResources(), R.drawable.editor_layer_color);
        scaleBtnBitmap = BitmapFactory.decodeResource(WApplication.get().getResources(), R.drawable.editor_layer_scale);
        isBitmapInit = true;
    }

    public void finishEditTemplate() {
        if (curTemplateLayer != null) {
            curTemplateLayer.setEditing(false);
            curTemplateLayer = null;
        }
    }

    /**
     * The pager shows this photo again: nothing stays focused from before.
     */
    public void changePhoto() {
        finishEditTemplate();
    }

    public void setCanvasAndImgSize(int canvasW, int canvasH, int imgW, int imgH) {
        canvasWidth = imgW;
        canvasHeight = imgH;
        templateLayerOffX = (canvasW - imgW) / 2f;
        templateLayerOffY = (canvasH - imgH) / 2f;
    }

    /**
     * Frees the element bitmaps of this manager's layers while the photo is off screen; they are
     * drawn again on the next draw. The small button pictures are kept.
     */
    public void recycleBitmapOnly() {
        if (templateList == null) {
            return;
        }
        for (TemplateLayer layer : templateList) {
            if (layer.getEltGrouplist() == null) {
                continue;
            }
            for (EltGroup group : layer.getEltGrouplist()) {
                if (group != null) {
                    group.recycleBitmapOnly();
                }
            }
        }
    }

    /**
     * Frees everything when the editor closes.
     */
    public void recycle() {
        curTemplateLayer = null;
        if (templateList != null) {
            for (TemplateLayer layer : templateList) {
                layer.recycle();
            }
            templateList.clear();
        }
        if (closeBtnBitmap != null) {
            closeBtnBitmap.recycle();
        }
        if (colorBtnBitmap != null) {
            colorBtnBitmap.recycle();
        }
        if (scaleBtnBitmap != null) {
            scaleBtnBitmap.recycle();
        }
        closeBtnBitmap = null;
        colorBtnBitmap = null;
        scaleBtnBitmap = null;
        isBitmapInit = false;
        wHandler = null;
    }
}
