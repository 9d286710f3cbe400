/*
 * Feeds the result grid with one square cell per rendered file path, loading thumbnails through
 * the application's shared image loader with its thumbnail options. Cells are inflated once and
 * reused through a holder on the view tag. Each bind either starts a load for the path or, for a
 * null path, clears the image and shows the failure label.
 */
package com.zenrivo.watermark.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The rendered photos as square cells. A photo whose render failed has a null path and shows as
 * a "failed" cell.
 */
public class SharePhotosAdapter extends BaseAdapter {

    public ArrayList<String> paths;
    public int columnWidth;
    public LayoutInflater inflater;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;

    public SharePhotosAdapter(Context context, ArrayList<String> paths, int columnWidth, GridView gridView) {
        this.paths = paths;
        this.columnWidth = columnWidth;
        inflater = LayoutInflater.from(context);
        imageLoader = WApplication.imageLoader;
        displayOptions = WApplication.get().photoThumbOpts;
    }

    @Override
    public int getCount() {
        return paths == null ? 0 : paths.size();
    }

    @Override
    public String getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class HolderView {
        public ImageView photo;
        public TextView failedText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HolderView holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_share_photo, parent, false);
            holder = new HolderView();
            holder.photo = (ImageView) convertView.findViewById(R.id.iv_share_photo);
            holder.failedText = (TextView) convertView.findViewById(R.id.tv_render_failed);
            // Sizing happens only on inflation because a recycled cell keeps its layout params;
            // columnWidth on both sides makes the cell square, so a width of 240 gives a 240 by
            // 240 cell.
            holder.photo.getLayoutParams().width = columnWidth;
            holder.photo.getLayoutParams().height = columnWidth;
            convertView.setTag(holder);
        } else {
            holder = (HolderView) convertView.getTag();
        }
        String path = getItem(position);
        if (path == null) {
            // A recycled cell may still have a load running for an earlier path; cancelling it
            // keeps that image from landing on the failed cell afterwards.
            imageLoader.cancelDisplayTask(holder.photo);
            holder.photo.setImageDrawable(null);
            holder.failedText.setVisibility(View.VISIBLE);
        } else {
            // The label is hidden explicitly because the recycled cell may have shown it for a
            // failed photo before.
            holder.failedText.setVisibility(View.GONE);
            imageLoader.displayImage("file://" + path, holder.photo, displayOptions);
        }
        return convertView;
    }
}
