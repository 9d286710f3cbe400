/*
 * Bottom bar for text editing. Three buttons switch between hiding both pickers, showing the font
 * list and showing the colour list. Each picker writes the chosen value into the static EditModel
 * before posting a message to the handler: font choices set textTypeFace and post 6001, and colour
 * choices set textColor and post 6000. The receiver therefore reads the value from EditModel, not
 * from the message. setCurFont moves the font list's highlight to a given font.
 */
package com.zenrivo.watermark.ui.edit;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.adapter.ColorListAdapter;
import com.zenrivo.watermark.adapter.TextFontListAdapter;
import com.zenrivo.watermark.font.FontData;
import com.zenrivo.watermark.model.EditModel;
import com.meetme.android.horizontallistview.HorizontalListView;

public class TextEditBottom extends RelativeLayout implements
		View.OnClickListener {
	public HorizontalListView colorListView;
	public HorizontalListView fontListView;
	public ImageButton textOneButton, textTwoButton, textThreeButton;
	public ColorListAdapter colorAdapter;
	public TextFontListAdapter fontAdapter;
	/**
	 * Must be set through setwHandler before the first button or either list is tapped; every path
	 * except the second and third buttons posts to it.
	 */
	public Handler handler;

	public TextEditBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.bottom_edit_text, this);
		textOneButton = (ImageButton) this.findViewById(R.id.idc_text_one);
		textTwoButton = (ImageButton) this.findViewById(R.id.idc_text_two);
		textThreeButton = (ImageButton) this.findViewById(R.id.idc_text_three);
		textOneButton.setOnClickListener(this);
		textTwoButton.setOnClickListener(this);
		textThreeButton.setOnClickListener(this);
		colorListView = (HorizontalListView) this.findViewById(R.id.lv_text_colors);
		colorAdapter = new ColorListAdapter(context);
		colorListView.setAdapter(colorAdapter);

		fontListView = (HorizontalListView) this.findViewById(R.id.lv_text_font);
		fontAdapter = new TextFontListAdapter(context, FontData.getInstance().getFontList(), fontListView);
		fontListView.setAdapter(fontAdapter);
		fontListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter maps the list position to the stored typeface index, which is
				// written before the message is sent so the handler reads the new value.
				EditModel.textTypeFace = fontAdapter.getTypefaceIndex(position);
				handler.sendEmptyMessage(6001);
			}
		});

		colorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EditModel.textColor = colorAdapter.getColorString(position);
				handler.sendEmptyMessage(6000);
			}
		});
	}

	/**
	 * Inflates nothing, so every view and adapter field stays null.
	 */
	public TextEditBottom(Context context) {
		super(context);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// The first button posts 4005 and hides both pickers; each of the other two shows one
		// picker and hides the other.
		case R.id.idc_text_one:
			handler.sendEmptyMessage(4005);
			fontListView.setVisibility(View.GONE);
			colorListView.setVisibility(View.GONE);
			break;
		case R.id.idc_text_two:
			colorListView.setVisibility(View.GONE);
			fontListView.setVisibility(View.VISIBLE);
			break;
		case R.id.idc_text_three:
			fontListView.setVisibility(View.GONE);
			colorListView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}

	/**
	 * Takes a font value, not a list position; the adapter's getPosition converts it before the
	 * highlight is set.
	 */
	public void setCurFont(int font) {
		fontAdapter.setCurFont(fontAdapter.getPosition(font));
	}

	public void setwHandler(Handler h) {
		this.handler = h;
	}

}
