/*
 * Shows the picker's current selection as a horizontal row of square thumbnails, with a count
 * measured against LocalImageModel.batchCount. The constructor inflates the layout and fills the
 * row once. refreshUi rebuilds the row from the model's selection list. Each thumbnail carries its
 * PhotosBean as a tag, so onClick can hand it back to the model for removal.
 */
package com.zenrivo.watermark.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.bean.PhotosBean;
import com.zenrivo.watermark.model.LocalImageModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The strip of selected photos under the picker's grid, with the count against the selection
 * limit. Tapping a thumbnail deselects that photo.
 */
public class PhotoSelectSimpleUi extends LinearLayout implements View.OnClickListener {

    public LinearLayout thumbContainer;
    public TextView countText;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;
    public int thumbSize;

    public PhotoSelectSimpleUi(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.photo_select_simple_ui, this);
        thumbContainer = (LinearLayout) findViewById(R.id.ll_selected_photos);
        countText = (TextView) findViewById(R.id.tv_selected_count);
        imageLoader = WApplication.imageLoader;
        displayOptions = WApplication.get().photoThumbOpts;
        // 56 dp converted to pixels, used as both the width and the height of every thumbnail.
        thumbSize = WApplication.dip2px(56);
        // Filled here once, so the strip already shows the selection before any change is
        // reported.
        refreshUi();
    }

    /**
     * Re-reads the selection from the model.
     */
    public void refreshUi() {
        LocalImageModel model = LocalImageModel.getInstance(getContext());
        ArrayList<PhotosBean> selected = model.getSelectList();
        // A null selection list counts as empty, so with a limit of 9 the text reads "0/9" and no
        // thumbnails are added.
        int count = selected == null ? 0 : selected.size();
        countText.setText(count + "/" + model.batchCount);
        // Each call discards the old thumbnails and adds one per selected photo, so repeated
        // refreshes never stack duplicates.
        thumbContainer.removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView thumb = new ImageView(getContext());
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LayoutParams params = new LayoutParams(thumbSize, thumbSize);
            params.rightMargin = WApplication.dip2px(4);
            thumb.setTag(selected.get(i));
            thumb.setOnClickListener(this);
            thumbContainer.addView(thumb, params);
            imageLoader.displayImage("file://" + selected.get(i).getFilePath(), thumb, displayOptions);
        }
    }

    @Override
    public void onClick(View v) {
        // The model clears the photo's mark and reports the change, which refreshes this strip.
        LocalImageModel.getInstance(getContext()).removeSelectedItem((PhotosBean) v.getTag());
    }
}
