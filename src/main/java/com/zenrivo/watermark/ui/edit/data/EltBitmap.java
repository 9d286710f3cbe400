/*
 * Describes an image element that draws a bitmap loaded through TemplateUtils.getBitmap at the
 * element's width and height truncated to int. changeBitmap updates size and position and recycles
 * the old bitmap without loading a new one, then recomputes the element's corner and center points
 * through its matrix. initBitmap marks the element initialized and loads through the no-argument
 * refreshBitmap.
 */
package com.zenrivo.watermark.ui.edit.data;

import android.graphics.Bitmap;

import com.zenrivo.watermark.ui.edit.helper.TemplateUtils;

/**
 * 图片元素
 */
public class EltBitmap extends TElement {
    /**
     * Source passed to TemplateUtils.getBitmap, except in the asset case handled in refreshBitmap.
     */
    public String path;
    public static final String CUSTOM_TEMPLATE = "__custom_";
    public static final String MY_TEMPLATE = "__mytp_";

    public EltBitmap(float width, float height) {
        super(width, height);
    }

    public EltBitmap(float width, float height, float canvasW,
                     float canvasH, boolean canClose, boolean canRotate,
                     boolean canScale, boolean canMove, boolean canEdit,
                     boolean canChangeColor, String path) {
        super(width, height, canvasW, canvasH, canClose, canRotate,
                canScale, canMove, canEdit, canChangeColor);
        this.path = path;
    }

    public EltBitmap(float width, float height, float canvasW,
                     float canvasH, boolean canClose, boolean canRotate,
                     boolean canScale, boolean canMove, boolean canEdit) {
        super(width, height, canvasW, canvasH, canClose, canRotate,
                canScale, canMove, canEdit);
    }

    /**
     * The recycle argument is not consulted here: the current bitmap is always recycled and left
     * in place until a refresh loads a new one.
     */
    @Override
    public void changeBitmap(float width, float height, float positionX,
                             float positionY, boolean recycle) {
        this.width = width;
        this.height = height;
        this.positionX = positionX;
        this.positionY = positionY;

        if (bitmap != null) {
            bitmap.recycle();
        }
        // Ten floats hold the four corners clockwise from top-left, then the center, as x,y pairs.
        // Width 200 and height 100 give (0,0) (200,0) (200,100) (0,100) (100,50). destPoints
        // maps them through the kept matrix.
        float[] src = new float[10];
        src[0] = 0;
        src[1] = 0;
        src[2] = this.width;
        src[3] = 0;
        src[4] = this.width;
        src[5] = this.height;
        src[6] = 0;
        src[7] = this.height;
        src[8] = this.width / 2;
        src[9] = this.height / 2;

        srcPoints = src;
        destPoints = src.clone();
        matrix.mapPoints(destPoints, srcPoints);
        // Runs after destPoints has been remapped for the new size.
        mapBtnPoints();
    }

    @Override
    public void initBitmap() {
        initialized = true;
        refreshBitmap();

    }

    @Override
    public void refreshBitmap(int index) {
        // The old bitmap is recycled before loading, so it is never reused across refreshes.
        if (bitmap != null) {
            bitmap.recycle();
        }
        if(path!=null && path.startsWith("assetspart") && itemBase.getImgItem().getPath().startsWith("sdabs")) {
            bitmap = TemplateUtils.getBitmap("sdabs://", itemBase,
                    (int) width, (int) height, index);
        } else {
            bitmap = TemplateUtils.getBitmap(path, itemBase,
                    (int) width, (int) height, index);
        }

    }
}
