/*
 * Renders the weather element into its own bitmap; initBitmap and refreshBitmap both just mark
 * their flag and call drawWeather. Each redraw reuses the bitmap when its size still matches and
 * otherwise replaces it, keeps one textPaint across redraws, and decodes the icon anew, recycling
 * it once drawn.
 */
package com.zenrivo.watermark.ui.edit.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.template.WeatherItem;

/**
 * A weather item (type 5): the weather icon (weatherId, a drawable) followed by the temperature
 * text (tmp), both as tall as the element. The gap between them is space x height. What does not
 * fit the width is shrunk; the pair is placed by extendAlignType (1 left, 2 right, else centred).
 */
public class EltWeather extends TElement {

    /**
     * Share of the element's height used as text size: a height of 100 gives a 60 px font before
     * fitting.
     */
    public static final float TEXT_HEIGHT = 0.6f;

    public Paint textPaint;

    public EltWeather(float width, float height, float positionX, float positionY,
                      boolean canClose, boolean canRotate, boolean canScale, boolean canMove,
                      boolean canEdit, boolean canChangeColor) {
        super(width, height, positionX, positionY, canClose, canRotate, canScale, canMove,
                canEdit, canChangeColor);
    }

    @Override
    public void initBitmap() {
        initialized = true;
        drawWeather();
    }

    @Override
    public void refreshBitmap(int index) {
        needRefresh = false;
        drawWeather();
    }

    private void drawWeather() {
        // Clamped to 1 because Bitmap.createBitmap rejects a zero width or height.
        int w = Math.max(1, (int) width);
        int h = Math.max(1, (int) height);
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != w || bitmap.getHeight() != h) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } else {
            // Clearing to transparent keeps the previous drawing from showing through the reused
            // bitmap.
            bitmap.eraseColor(0);
        }
        WeatherItem item = itemBase.getWeatherItem();
        if (textPaint == null) {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        // A missing colour falls back to white.
        textPaint.setColor(item.getColor() == null ? Color.WHITE : Color.parseColor(item.getColor()));

        Bitmap icon = item.weatherId == 0 ? null
                : BitmapFactory.decodeResource(WApplication.get().getResources(), item.weatherId);
        String tmp = item.tmp == null ? "" : item.tmp;

        float iconH = height;
        // Keeps the icon's own aspect at full element height.
        float iconW = icon == null ? 0 : iconH * icon.getWidth() / icon.getHeight();
        // The gap only exists when both icon and text are present.
        float gap = icon == null || tmp.length() == 0 ? 0 : item.getSpace() * height;
        float textSize = height * TEXT_HEIGHT;
        textPaint.setTextSize(textSize);
        float textW = textPaint.measureText(tmp);
        float total = iconW + gap + textW;
        // Everything shrinks by one factor; e.g. width 200 and total 250 give scale 0.8, so an 80
        // px icon becomes 64 px.
        float scale = total > width && total > 0 ? width / total : 1;
        iconW *= scale;
        iconH *= scale;
        gap *= scale;
        total *= scale;
        textPaint.setTextSize(textSize * scale);

        float x;
        switch (itemBase.getExtendAlignType()) {
            case 1:
                x = 0;
                break;
            case 2:
                // After fitting, total never exceeds width, so x stays at or above 0.
                x = width - total;
                break;
            default:
                x = (width - total) / 2;
                break;
        }
        Canvas canvas = new Canvas(bitmap);
        if (icon != null) {
            // A shrunk icon is centred vertically.
            float top = (height - iconH) / 2;
            canvas.drawBitmap(icon, null, new RectF(x, top, x + iconW, top + iconH),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            icon.recycle();
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Placing the midpoint of ascent and descent at height/2 centres the text vertically.
        float baseline = height / 2 - (fm.ascent + fm.descent) / 2;
        canvas.drawText(tmp, x + iconW + gap, baseline, textPaint);
    }
}
