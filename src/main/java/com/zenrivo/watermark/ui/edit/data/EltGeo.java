/*
 * Draws the text of a geo item into an ARGB_8888 bitmap the size of the element, with a paint
 * whose size is parentH times the item's font height. It keeps textBoundSrc, the text bounds in
 * element space, and textBoundDes, the same points mapped through the element's matrix; every
 * transform override remaps textBoundDes after calling super. Text longer than the item's maximum,
 * counted in UTF-8 bytes, is cut and given "..." both when drawing and when measuring bounds.
 * changeBitmap with recycle set frees the bitmap but still updates points and bounds.
 */
package com.zenrivo.watermark.ui.edit.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zenrivo.watermark.utility.Utility;

public class EltGeo extends TElement {

    public Paint textPaint;

    public float fontSize;

    /**
     * Scale for the font: fontSize = parentH * fontHeight, so parentH 400 with font height 0.05
     * gives 20; only one constructor sets it, and the others leave it 0 until assigned.
     */
    public float parentH;

    public float[] textBoundSrc;

    public float[] textBoundDes;

    /**
     * First line's y: -ascent - 6 + (height - fontSize) / 2, so ascent -28, height 60 and fontSize
     * 32 give 22 + 14 = 36.
     */
    public float textBaseline;

    public Paint.FontMetrics fontMetrics;

    public EltGeo(float width, float height) {
        super(width, height);
    }

    public EltGeo(float width, float height, float canvasW,
                  float canvasH, boolean canClose, boolean canRotate,
                  boolean canScale, boolean canMove, boolean canEdit,
                  float parentH, boolean canChangeColor) {
        super(width, height, canvasW, canvasH, canClose, canRotate,
                canScale, canMove, canEdit, canChangeColor);
        this.parentH = parentH;

    }

    public EltGeo(float width, float height, float canvasW,
                  float canvasH, boolean canClose, boolean canRotate,
                  boolean canScale, boolean canMove, boolean canEdit) {
        super(width, height, canvasW, canvasH, canClose, canRotate,
                canScale, canMove, canEdit);
    }

    @Override
    public void changeBitmap(float width, float height,
                             float positionX, float positionY, boolean recycle) {
        this.width = width;
        this.height = height;
        this.positionX = positionX;
        this.positionY = positionY;
        if (!recycle) {
            // A live bitmap of exactly the new truncated size is erased and reused; any other size
            // gets a new bitmap.
            if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() == (int) this.width
                    && bitmap.getHeight() == (int) this.height) {
                // A live bitmap of the new size is cleared to transparent instead of being
                // reallocated.
                bitmap.eraseColor(0);
            } else {
                // Bitmap.createBitmap rejects a zero size, so width and height must be at least 1
                // after truncation.
                bitmap = Bitmap.createBitmap((int) this.width,
                        (int) this.height, Bitmap.Config.ARGB_8888);
            }
            initPaint();

            fontSize = (parentH * itemBase.getGeoItem()
                    .getFontHeight());
            textPaint.setTextSize(fontSize);

            Canvas canvas = new Canvas(bitmap);
            fontMetrics = textPaint.getFontMetrics();
            textBaseline = (-fontMetrics.ascent - 6) + (height - fontSize)
                    / 2;

            drawText(canvas, itemBase.getGeoItem().text, textBaseline);
            initTextBoundSrc(0);
        } else {
            if (bitmap != null) {
                bitmap.recycle();
            }
            // With recycle set the element has no bitmap, but points and text bounds are still
            // recomputed below.
            bitmap = null;
        }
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
        mapBtnPoints();
        // Runs in both branches, so textBoundDes exists and matches the matrix even when the
        // bitmap was freed.
        initTextBoundSrc(0);
    }


    public float[] getTextBoundDes() {
        return textBoundDes;
    }

    /**
     * Needs initTextBoundSrc to have filled textBoundSrc first.
     */
    public float getTextWidth() {
        return textBoundSrc[2] - textBoundSrc[0];
    }

    /**
     * Same drawing path as refreshBitmap but sets initialized, leaves needRefresh unchanged and
     * measures bounds with index 0.
     */
    @Override
    public void initBitmap() {
        initialized = true;
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.eraseColor(0);
        } else {
            bitmap = Bitmap.createBitmap((int) width, (int) height,
                    Bitmap.Config.ARGB_8888);
        }
        initPaint();

        Canvas canvas = new Canvas(bitmap);
        fontMetrics = textPaint.getFontMetrics();
        textBaseline = (-fontMetrics.ascent - 6) + (height - fontSize) / 2;

        drawText(canvas, itemBase.getGeoItem().text, textBaseline);
        initTextBoundSrc(0);
    }

    /**
     * The paint is built once with anti-aliasing, color and bold from the item; later calls only
     * refresh the size, so color or bold changes on the item do not reach an existing paint.
     */
    private void initPaint() {
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);

            // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
            textPaint.setColor(Color.parseColor(itemBase.getGeoItem().getColor()));
            fontSize = (parentH * itemBase.getGeoItem().getFontHeight());
            textPaint.setTextSize(fontSize);
            textPaint.setFakeBoldText(itemBase.getGeoItem().isBold());
        } else {
            fontSize = (parentH * itemBase.getGeoItem().getFontHeight());
            textPaint.setTextSize(fontSize);
        }

    }

    @Override
    public void initPostTranslate(float distX, float distY) {
        super.initPostTranslate(distX, distY);
        // textBoundDes must already exist, so initTextBoundSrc has to run before any transform.
        matrix.mapPoints(textBoundDes, textBoundSrc);
    }

    public void initTextBoundSrc(int index) {
        // Bounds can be requested before any drawing, so the paint and baseline are created on
        // demand.
        if (textPaint == null) {
            initPaint();
            fontMetrics = textPaint.getFontMetrics();
            textBaseline = (-fontMetrics.ascent - 6) + (height - fontSize) / 2;
        }

        String text = itemBase.getGeoItem().text;
        try {
            int len = itemBase.getGeoItem().text.getBytes("UTF-8").length;
            // The limit is in UTF-8 bytes, not characters: a CJK character takes 3 bytes, so four
            // of them already reach a limit of 12.
            if (len > itemBase.getGeoItem().getMaxLength()) {
                String sub = Utility.substring(
                        itemBase.getGeoItem().text,
                        itemBase.getGeoItem().getMaxLength());
                text = sub + "...";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        textBoundSrc = Utility.getGeoTextBoundDes(text, textPaint, fontSize,
                width, height, textBaseline, itemBase.getExtendAlignType());
        // The clone gives the destination array the same length as the source before the matrix
        // maps it.
        textBoundDes = textBoundSrc.clone();
        matrix.mapPoints(textBoundDes, textBoundSrc);
    }

    @Override
    public void postRotate(float rotate, float px, float py) {
        super.postRotate(rotate, px, py);
        // Keeps the text bounds in step with the matrix after the rotation applied by super.
        matrix.mapPoints(textBoundDes, textBoundSrc);
    }

    @Override
    public void postScale(float scaleX, float scaleY, float px, float py) {
        super.postScale(scaleX, scaleY, px, py);
        matrix.mapPoints(textBoundDes, textBoundSrc);
    }

    @Override
    public void postTranslate(float dx, float dy) {
        super.postTranslate(dx, dy);
        matrix.mapPoints(textBoundDes, textBoundSrc);
    }

    @Override
    public void recycle() {
        // Also drops itemBase, so the element cannot be redrawn afterwards; recycleBitmapOnly
        // keeps itemBase and clears initialized so the element can be drawn again.
        itemBase = null;
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    @Override
    public void recycleBitmapOnly() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        initialized = false;
    }

    @Override
    public void refreshBitmap(int index) {
        // Cleared before drawing; a live bitmap is erased without a size check, so it keeps its
        // old dimensions.
        needRefresh = false;
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.eraseColor(0);
        } else {
            bitmap = Bitmap.createBitmap((int) width, (int) height,
                    Bitmap.Config.ARGB_8888);
        }
        initPaint();
        Canvas canvas = new Canvas(bitmap);
        fontMetrics = textPaint.getFontMetrics();
        textBaseline = (-fontMetrics.ascent - 6) + (height - fontSize) / 2;
        drawText(canvas, itemBase.getGeoItem().text, textBaseline);
        initTextBoundSrc(index);
    }

    /**
     * The text passed in is cut the same way as in initTextBoundSrc, so the drawn lines and the
     * measured bounds use the same string.
     */
    private void drawText(Canvas canvas, String text, float baseline) {
        try {
            int len = text.getBytes("UTF-8").length;
            if (len > itemBase.getGeoItem().getMaxLength()) {
                text = Utility.substring(text, itemBase.getGeoItem().getMaxLength());
                text = text + "...";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each further line is drawn -ascent - 6 lower, so with ascent -28 and baseline 32 the lines
        // sit at y 32, 54, 76.
        String lines[] = Utility.getSplitString(text);
        for (int i = 0, len = lines.length; i < len; i++) {
            // Alignment values other than the three listed leave every line at x 0.
            float posX = 0;
            // align type: 1 left, 32 centered, 2 right
            if (itemBase.getExtendAlignType() == 1) {
                // Left alignment keeps a 4 pixel inset, while right alignment sits flush with the
                // edge.
                posX = 4;
            } else if (itemBase.getExtendAlignType() == 32) {
                posX = (bitmap.getWidth() - textPaint.measureText(lines[i])) / 2;
            } else if (itemBase.getExtendAlignType() == 2) {
                posX = bitmap.getWidth() - textPaint.measureText(lines[i]);
            }
            canvas.drawText(lines[i],
                    posX,
                    baseline + i * (-fontMetrics.ascent - 6), textPaint);
        }
    }


}
