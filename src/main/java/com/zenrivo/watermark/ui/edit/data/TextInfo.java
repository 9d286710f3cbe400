/*
 * Holds the state of one text layer: the string, its colour and typeface in a centre-aligned
 * Paint, its own matrix, the corner points and touch rectangles around it, and a rendered bitmap.
 * The two constructors differ only in the paint's text size, which is fixed at FONT_SIZE or given
 * by the caller.
 */
package com.zenrivo.watermark.ui.edit.data;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.zenrivo.watermark.bean.EditType;

public class TextInfo extends LayerData {
    public static final int FONT_SIZE = 200;
    public static final int CLICK_RADIU = 10;
    public Bitmap bitmapFont;
    public Paint paint;
    public float fontBaseline;
    public float fontH;
    public float fontSize = 30;
    public float iconH;
    public Mypiont pointLT;
    public Mypiont pointRT;
    public Mypiont pointLB;
    public Mypiont pointRB;
    public RectF clickRect;
    public RectF clickCloseRect;
    public RectF clickRotateRect;
    public Typeface typeface;
    public String textStr;
    public float viewWidth;
    public float viewHeight;
    public float scale = 0.44f;
    public float tempScale = 0.44f;
    public Point tempPoint = new Point();
    public String[] texts;
    public double degree;
    public Matrix matrix;
    public int color;

    public TextInfo(String text, int textColor, Typeface tf1, float viewW, float viewH, float defaultH) {
        editType = EditType.EDIT_TEXT;
        textStr = text;
        viewHeight = viewH;
        viewWidth = viewW;
        iconH = defaultH;
        paint = new Paint();
        typeface = tf1;
        color = textColor;
        matrix = new Matrix();
        clickRect = new RectF();
        // The close and rotate touch areas are the icon square of side iconH padded by 10 on every
        // side, both starting at the origin.
        clickCloseRect = new RectF(-10, -10, iconH + 10, iconH + 10);
        clickRotateRect = new RectF(-10, -10, iconH + 10, iconH + 10);
        paint.setColor(textColor);
        // 初始化字体大小
        paint.setTextSize(FONT_SIZE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(typeface);
        pointLT = new Mypiont();
        pointRT = new Mypiont();
        pointLB = new Mypiont();
        pointRB = new Mypiont();
    }

    public TextInfo(String text, int textColor, Typeface tf1, float viewW, float viewH, float defaultH, int size) {
        editType = EditType.EDIT_TEXT;
        textStr = text;
        viewHeight = viewH;
        viewWidth = viewW;
        iconH = defaultH;
        paint = new Paint();
        typeface = tf1;
        color = textColor;
        matrix = new Matrix();
        clickRect = new RectF();
        clickCloseRect = new RectF(-10, -10, iconH + 10, iconH + 10);
        clickRotateRect = new RectF(-10, -10, iconH + 10, iconH + 10);
        paint.setColor(textColor);
        // 初始化字体大小
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(typeface);
        pointLT = new Mypiont();
        pointRT = new Mypiont();
        pointLB = new Mypiont();
        pointRB = new Mypiont();
    }

    /**
     * Needs bitmapFont set. The integer division happens before widening to float, so an odd
     * height of 101 gives 50; getHalfBitmapWidth below does the same.
     */
    public float getHalfBitmapHeight() {
        return bitmapFont.getHeight() / 2;
    }

    public float getHalfBitmapWidth() {

        return bitmapFont.getWidth() / 2;
    }

}
