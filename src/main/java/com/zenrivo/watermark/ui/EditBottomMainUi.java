/*
 * A bottom toolbar of three icons that turns taps into messages for a Handler supplied by the
 * caller. The two-argument constructor inflates the layout and registers this view as the click
 * listener of each icon. onClick then sends a different empty message code for each icon.
 */
package com.zenrivo.watermark.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenrivo.watermark.R;

public class EditBottomMainUi extends RelativeLayout implements View.OnClickListener {

    public ImageView watermarkIcon;
    public ImageView textIcon;
    public ImageView paintIcon;

    public Handler mHandler;

    /**
     * This constructor inflates nothing, so the icon fields stay null and no clicks are wired.
     */
    public EditBottomMainUi(Context context) {
        super(context);
    }

    public EditBottomMainUi(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_edit_main, this);
        watermarkIcon = (ImageView) findViewById(R.id.img_bottom_main_watermark);
        textIcon = (ImageView) findViewById(R.id.img_bottom_main_text);
        paintIcon = (ImageView) findViewById(R.id.img_bottom_main_paint);
        watermarkIcon.setOnClickListener(this);
        textIcon.setOnClickListener(this);
        paintIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case sends only a message code with no arguments. A handler must be set through
        // setwHandler before any tap, because it is used directly here.
        switch (v.getId()) {
            case R.id.img_bottom_main_watermark:
                mHandler.sendEmptyMessage(4001);
                break;
            case R.id.img_bottom_main_text:
                mHandler.sendEmptyMessage(4004);
                break;
            case R.id.img_bottom_main_paint:
                mHandler.sendEmptyMessage(4003);
                break;
        }
    }

    public void setwHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }
}
