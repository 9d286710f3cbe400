package com.zenrivo.watermark.ui.edit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.model.EditModel;

/**
 * The editor's batch toggle. When on (EditModel.isBatchEditAll), a watermark added or deleted on
 * the photo on screen is added to or deleted from every selected photo.
 */
public class BatchBtn extends TextView implements View.OnClickListener {

    public static final int COLOR_ON = 0xFF2E7D32;
    public static final int COLOR_OFF = 0xFF616161;

    public BatchBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padH = WApplication.dip2px(10);
        int padV = WApplication.dip2px(6);
        setPadding(padH, padV, padH, padV);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setOnClickListener(this);
        refreshLook();
    }

    @Override
    public void onClick(View v) {
        EditModel.isBatchEditAll = !EditModel.isBatchEditAll;
        refreshLook();
    }

    public void refreshLook() {
        boolean on = EditModel.isBatchEditAll;
        setSelected(on);
        setText(on ? R.string.editor_batch_on : R.string.editor_batch_off);
        setBackgroundColor(on ? COLOR_ON : COLOR_OFF);
    }
}
