/*
 * Bottom bar for paint mode; it inflates its layout and posts message 4008 to the handler when the
 * add button is tapped.
 */
package com.zenrivo.watermark.ui.edit;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenrivo.watermark.R;

public class EditMainPaintBottom extends RelativeLayout implements
		View.OnClickListener {
	public ImageView addButton;
	/**
	 * Must be set through setwHandler before the add button is tapped, because onClick uses it
	 * directly.
	 */
	public Handler handler;

	public EditMainPaintBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.eidt_main_paint_layout, this);
		addButton = (ImageView) this.findViewById(R.id.add_btn);
		addButton.setOnClickListener(this);
	}

	/**
	 * Inflates nothing, so addButton stays null and no click listener is attached.
	 */
	public EditMainPaintBottom(Context context) {
		super(context);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.add_btn) {
			handler.sendEmptyMessage(4008);
		}
	}

	public void setwHandler(Handler h) {
		this.handler = h;
	}
}
