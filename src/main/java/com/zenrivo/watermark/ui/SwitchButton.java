package com.zenrivo.watermark.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.zenrivo.watermark.WApplication;

/**
 * An on/off toggle drawn as a rounded track with a round thumb: blue with the thumb on the right
 * when checked, grey with the thumb on the left when not. A tap toggles it, and setChecked tells
 * the OnCheckedChangeListener, as for any CompoundButton.
 */
public class SwitchButton extends CompoundButton {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF track = new RectF();
    public int switchWidth;
    public int switchHeight;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        switchWidth = WApplication.dip2px(48);
        switchHeight = WApplication.dip2px(28);
        setClickable(true);
        setFocusable(true);
        setButtonDrawable(null);
        setBackgroundDrawable(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(switchWidth, widthMeasureSpec), resolveSize(switchHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float radius = h / 2;
        track.set(0, 0, w, h);
        paint.setColor(isChecked() ? 0xFF1E88E5 : 0xFFBDBDBD);
        canvas.drawRoundRect(track, radius, radius, paint);
        float inset = h * 0.1f;
        float cx = isChecked() ? w - radius : radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, radius, radius - inset, paint);
    }
}
