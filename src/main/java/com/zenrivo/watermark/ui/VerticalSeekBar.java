/*
 * Reuses SeekBar's horizontal measuring, layout and drawing by swapping width and height on the
 * way in and rotating the canvas by -90 degrees before drawing. Touches are handled here rather
 * than by SeekBar. The y position is turned into progress, and the listener kept in changeListener
 * gets start and stop calls around each drag.
 */
package com.zenrivo.watermark.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: the bottom is 0 and the top is max. It is drawn rotated, so touches
 * are mapped here and setProgressAndThumb also moves the thumb.
 */
public class VerticalSeekBar extends SeekBar {

    public OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Kept so onTouchEvent can call onStartTrackingTouch and onStopTrackingTouch; progress
        // changes still reach the listener through the superclass.
        changeListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes height as width and width as height, so the superclass lays its track out along
        // the tall side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measured with swapped specs, so its result is swapped back. For example,
        // a 400 by 40 horizontal measurement becomes 40 wide and 400 tall.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating alone would draw above the view. Translating by -height first maps the bar's
        // start (x 0) to the view's bottom and its end (x h) to the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    public void setProgressAndThumb(int progress) {
        setProgress(progress);
        // The rotated bar only places its thumb on a size change.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                setPressed(true);
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromY(event.getY());
                setPressed(false);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
        }
        // Every touch is consumed while the bar is enabled, so the gesture is not also handled
        // elsewhere.
        return true;
    }

    private void setProgressFromY(float y) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return;
        }
        // The top padding edge gives 1 and the bottom edge gives 0, clamped to that range. With
        // top padding 10, inner height 200 and max 100, a touch at y 60 gives 1 - 50/200 = 0.75,
        // which is progress 75.
        float fraction = 1f - (y - getPaddingTop()) / height;
        fraction = Math.max(0f, Math.min(1f, fraction));
        setProgressAndThumb(Math.round(fraction * getMax()));
    }
}
