/*
 * Renders a template text item into a bitmap the size of the element box, and keeps the text's own
 * bounding box in step with the element's transforms. drawText sizes or clears the bitmap, then
 * calls initTextBoundSrc. That method configures the paint, splits the text into lines, picks the
 * font size and shrinks it through measure if needed, and places each line. The background and the
 * lines are then painted from those results. The item accessors are overridable so a subclass can
 * read other fields, and each post* transform remaps textBoundDes.
 */
package com.zenrivo.watermark.ui.edit.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zenrivo.watermark.font.FontData;
import com.zenrivo.watermark.template.TPTextItem;
import com.zenrivo.watermark.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A text item (type 1) drawn into its own ARGB_8888 bitmap, like EltGeo. Colour, font and text
 * are read again on every refresh, so changes to the item show after setNeedRefresh(true). The
 * font size is parentH x fontheight (the whole line height for fontheight -1), lines are
 * fm.bottom - fm.top apart, and text that does not fit the box is shrunk until it does.
 */
public class EltText extends TElement {

    /**
     * Created on the first initPaint and reconfigured on every layout rather than replaced.
     */
    public Paint textPaint;

    public float fontSize;

    /**
     * Also sets the shadow radius in initPaint: 2% of this value, with a floor of 1.
     */
    public float parentH;

    public float parentW;

    /**
     * Text box corners in element coordinates as x,y pairs: left-top, right-top, right-bottom,
     * left-bottom.
     */
    public float[] textBoundSrc;

    /**
     * The same corners mapped through the element matrix, refreshed after every transform.
     */
    public float[] textBoundDes;

    /**
     * Baseline y of the first line; line i is drawn at textBaseline + i * lineHeight.
     */
    public float textBaseline;

    public Paint.FontMetrics fontMetrics;

    public String[] lines;

    /**
     * Left x of each line, set by the alignment.
     */
    public float[] lineX;

    public float lineHeight;

    public EltText(float width, float height, float positionX, float positionY,
                   boolean canClose, boolean canRotate, boolean canScale, boolean canMove,
                   boolean canEdit, float parentH, float parentW, boolean canChangeColor) {
        super(width, height, positionX, positionY, canClose, canRotate, canScale, canMove,
                canEdit, canChangeColor);
        this.parentH = parentH;
        this.parentW = parentW;
    }

    // The item fields this element draws; EltTime reads them from its time item instead.

    protected String itemText() {
        return itemBase.getTextItem().getText();
    }

    protected String itemColor() {
        return itemBase.getTextItem().getColor();
    }

    protected float itemFontHeight() {
        return itemBase.getTextItem().getFontheight();
    }

    protected int itemFont() {
        return itemBase.getTextItem().getFont();
    }

    protected int itemMaxLength() {
        return itemBase.getTextItem().getMaxLength();
    }

    /**
     * Bold, shadow, background, orientation and line limit; null when the item has none.
     */
    protected TPTextItem itemStyle() {
        return itemBase.getTextItem();
    }

    @Override
    public void changeBitmap(float width, float height,
                             float positionX, float positionY, boolean recycle) {
        this.width = width;
        this.height = height;
        this.positionX = positionX;
        this.positionY = positionY;
        // Without recycle the text is redrawn at the new size; with it the bitmap is freed and the
        // next getDrawBitmap makes a new one.
        if (!recycle) {
            drawText(0);
        } else {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
        }
        // The box corners clockwise from top-left, then the centre, as x,y pairs, mapped through
        // the current matrix into destPoints.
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
        // Recomputes the text layout for the new box. On the recycle path this is the only layout
        // done until a new bitmap is made.
        initTextBoundSrc(0);
    }

    public float[] getTextBoundDes() {
        return textBoundDes;
    }

    public float getTextWidth() {
        // Before the first layout, the box width is returned.
        if (textBoundSrc == null) {
            return width;
        }
        return textBoundSrc[2] - textBoundSrc[0];
    }

    @Override
    public void initBitmap() {
        initialized = true;
        drawText(0);
    }

    @Override
    public void refreshBitmap(int index) {
        needRefresh = false;
        drawText(index);
    }

    private int textColor(int index) {
        // A multi-colour area gives its palette to every child; the panel index picks from it.
        if (colors.size() > 1 && index >= 0 && index < colors.size()) {
            return colors.get(index);
        }
        String color = itemColor();
        // With no item colour the text is white. A string that Color.parseColor cannot read throws
        // IllegalArgumentException.
        return color == null ? Color.WHITE : Color.parseColor(color);
    }

    private void initPaint(int index) {
        if (textPaint == null) {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        textPaint.setColor(textColor(index));
        int font = itemFont();
        // -1 gives a null typeface, which is the paint's default; FontData also returns null for
        // an index out of range.
        textPaint.setTypeface(font == -1 ? null : FontData.getInstance().getTypeface(font));
        TPTextItem style = itemStyle();
        textPaint.setFakeBoldText(style != null && style.isBold());
        if (style != null && style.getShadowColor() != null) {
            // The shadow is offset 1 px right and 1 px down. For example, parentH 500 gives a
            // radius of 10.
            textPaint.setShadowLayer(Math.max(1, parentH * 0.02f), 1, 1, Color.parseColor(style.getShadowColor()));
        } else {
            // Cleared explicitly because the paint is reused and may still carry an earlier
            // shadow.
            textPaint.clearShadowLayer();
        }
    }

    /**
     * The text as drawn: cut to maxLength UTF-8 bytes with "..." as EltGeo does; 0 or -1 means no
     * limit.
     */
    private String shownText() {
        String text = itemText();
        if (text == null) {
            return "";
        }
        int max = itemMaxLength();
        try {
            // Length is counted in UTF-8 bytes. With max 6, three 3-byte characters (9 bytes) are
            // cut, but six ASCII letters are not.
            if (max > 0 && text.getBytes("UTF-8").length > max) {
                text = Utility.substring(text, max) + "...";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    private static String[] splitChars(String text) {
        ArrayList<String> chars = new ArrayList<String>();
        int i = 0;
        while (i < text.length()) {
            // Steps by code point, so a surrogate pair stays on one line in vertical text.
            // Newlines are dropped because each character already gets its own line.
            int n = Character.charCount(text.codePointAt(i));
            String c = text.substring(i, i + n);
            if (!"\n".equals(c)) {
                chars.add(c);
            }
            i += n;
        }
        return chars.toArray(new String[chars.size()]);
    }

    /**
     * Lays the lines out in the box and stores their bounds, mapped through the element matrix.
     * index is the colour-panel index.
     */
    public void initTextBoundSrc(int index) {
        initPaint(index);
        TPTextItem style = itemStyle();
        boolean vertical = style != null
                && style.getTextOrientation() == TPTextItem.TextOrientation.KORIEN_VERTICAL;
        String text = shownText();
        lines = vertical ? splitChars(text) : Utility.getSplitString(text);
        // An empty result still gives one empty line, so count is never 0 and the divisions below
        // stay defined.
        if (lines == null || lines.length == 0) {
            lines = new String[]{""};
        }
        // A maxLines of 0 or less means no limit; extra lines are dropped, not merged.
        if (style != null && style.maxLines > 0 && lines.length > style.maxLines) {
            lines = Arrays.copyOf(lines, style.maxLines);
        }
        int count = lines.length;

        float fontheight = itemFontHeight();
        if (fontheight < 0) {
            // Measures at size 100 to get line height per unit of size, then fills the box. If
            // bottom - top is 117 at size 100, a 234 px box with 2 lines gets 234 / 2 / 1.17 =
            // 100.
            textPaint.setTextSize(100);
            Paint.FontMetrics m = textPaint.getFontMetrics();
            fontSize = height / count / ((m.bottom - m.top) / 100);
        } else {
            fontSize = parentH * fontheight;
        }
        float widest = measure();
        float scale = 1;
        // Takes the tighter of the width and height ratios and never enlarges. Widest 300 in a
        // width of 200 gives 0.667; if the lines also overflow the height, the smaller ratio wins.
        if (widest > width && widest > 0) {
            scale = width / widest;
        }
        if (lineHeight * count > height && lineHeight > 0) {
            scale = Math.min(scale, height / (lineHeight * count));
        }
        if (scale < 1) {
            fontSize = fontSize * scale;
            // Measured again so that fontMetrics and lineHeight match the shrunk size.
            measure();
        }

        // Centres the block vertically. Subtracting fontMetrics.top, which is negative, puts the
        // first baseline one ascent below the block's top.
        float top = (height - lineHeight * count) / 2;
        textBaseline = top - fontMetrics.top;
        // left starts at width and right at 0, so the min and max taken over the lines give the
        // text's widest extent.
        float left = width;
        float right = 0;
        lineX = new float[count];
        int align = itemBase.getExtendAlignType();
        for (int i = 0; i < count; i++) {
            float w = textPaint.measureText(lines[i]);
            // align type: 1 left, 2 right, anything else centred
            if (vertical || (align != 1 && align != 2)) {
                // Vertical text is always centred, whatever the align type.
                lineX[i] = (width - w) / 2;
            } else if (align == 1) {
                lineX[i] = 0;
            } else {
                lineX[i] = width - w;
            }
            left = Math.min(left, lineX[i]);
            right = Math.max(right, lineX[i] + w);
        }
        if (right < left) {
            right = left;
        }
        float bottom = top + lineHeight * count;
        textBoundSrc = new float[]{left, top, right, top, right, bottom, left, bottom};
        textBoundDes = textBoundSrc.clone();
        matrix.mapPoints(textBoundDes, textBoundSrc);
    }

    /**
     * Applies fontSize to the paint and refreshes fontMetrics and lineHeight as side effects,
     * which callers rely on even when they ignore the returned width.
     */
    private float measure() {
        textPaint.setTextSize(fontSize);
        fontMetrics = textPaint.getFontMetrics();
        lineHeight = fontMetrics.bottom - fontMetrics.top;
        float widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, textPaint.measureText(line));
        }
        return widest;
    }

    private void drawText(int index) {
        int w = Math.max(1, (int) width);
        int h = Math.max(1, (int) height);
        // Reuses the bitmap when its size matches the box and only erases it to transparent.
        // Otherwise the old bitmap is recycled and a new one is made. Sizes below 1 are raised to
        // 1 because createBitmap rejects zero.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != w || bitmap.getHeight() != h) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } else {
            bitmap.eraseColor(0);
        }
        // Layout runs after the bitmap exists and before drawing, so current text, colour and font
        // changes in the item are picked up.
        initTextBoundSrc(index);

        Canvas canvas = new Canvas(bitmap);
        TPTextItem style = itemStyle();
        if (style != null && style.isBackground() && style.getBgColor() != null) {
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(Color.parseColor(style.getBgColor()));
            // bgAlpha is a percentage. For example, 50 gives 50 * 255 / 100 = 127 in integer
            // arithmetic.
            bg.setAlpha(style.getBgAlpha() * 255 / 100);
            // bgPadding is counted in font heights
            float pad = style.getBgPadding() * fontSize;
            // The rectangle is the text bound grown by pad on every side. For example, bgPadding
            // 0.2 at fontSize 40 gives 8 px.
            canvas.drawRect(textBoundSrc[0] - pad, textBoundSrc[1] - pad,
                    textBoundSrc[2] + pad, textBoundSrc[5] + pad, bg);
        }
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], lineX[i], textBaseline + i * lineHeight, textPaint);
        }
    }

    @Override
    public void initPostTranslate(float distX, float distY) {
        super.initPostTranslate(distX, distY);
        // The base class moves the matrix first, and the text bound is then remapped so
        // textBoundDes does not keep the previous position.
        mapTextBound();
    }

    @Override
    public void postRotate(float rotate, float px, float py) {
        super.postRotate(rotate, px, py);
        mapTextBound();
    }

    @Override
    public void postScale(float scaleX, float scaleY, float px, float py) {
        super.postScale(scaleX, scaleY, px, py);
        mapTextBound();
    }

    @Override
    public void postTranslate(float dx, float dy) {
        super.postTranslate(dx, dy);
        mapTextBound();
    }

    private void mapTextBound() {
        // Null before the first layout, when there is nothing to map.
        if (textBoundSrc != null) {
            matrix.mapPoints(textBoundDes, textBoundSrc);
        }
    }
}
