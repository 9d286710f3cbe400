/*
 * Shows one thumbnail per photo being edited and frames the one at currentPage. The constructor
 * attaches the click listener to the given HorizontalListView itself, so that view must be the one
 * this adapter is set on. A click only posts a message to the editor's handler. When the editor
 * changes page, it calls refreshIndicator, which moves the frame by rebinding the rows.
 */
package com.zenrivo.watermark.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.bean.PhotosBean;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Thumbnail strip of the photos being edited, with the current page framed. A tap asks the
 * editor to switch pages with message 3003 (arg1 = position).
 */
public class IndicatorListAdapter extends BaseAdapter {

    public ArrayList<PhotosBean> photos;
    public Handler wHandler;
    public LayoutInflater inflater;
    public ImageLoader imageLoader;
    public DisplayImageOptions displayOptions;
    /**
     * Starts at 0, so the first thumbnail is framed before any refreshIndicator call.
     */
    public int currentPage = 0;

    public IndicatorListAdapter(Context context, ArrayList<PhotosBean> photos, Handler handler,
            HorizontalListView listView) {
        this.photos = photos;
        this.wHandler = handler;
        inflater = LayoutInflater.from(context);
        imageLoader = WApplication.imageLoader;
        displayOptions = WApplication.get().photoThumbOpts;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Message message = new Message();
                message.what = 3003;
                // The click position equals the index into photos, since getView binds rows in
                // list order.
                message.arg1 = position;
                // Queued on the handler's looper, so the page switch runs after this click
                // callback returns.
                wHandler.sendMessage(message);
            }
        });
    }

    /**
     * Frames the thumbnail of the page now shown.
     */
    public void refreshIndicator(int currentPage) {
        this.currentPage = currentPage;
        // Rebinding the visible rows both clears the frame on the old page and draws it on the new
        // one.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    @Override
    public PhotosBean getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_indicator, parent, false);
        }
        // Looked up on every bind, because no view holder is kept in the row's tag.
        ImageView thumb = (ImageView) convertView.findViewById(R.id.iv_indicator);
        // Non-current rows get an explicit transparent background, because a recycled row may
        // still carry the frame from an earlier position.
        convertView.setBackgroundColor(position == currentPage ? 0xFFFF5722 : 0x00000000);
        imageLoader.displayImage("file://" + getItem(position).getFilePath(), thumb, displayOptions);
        return convertView;
    }
}
