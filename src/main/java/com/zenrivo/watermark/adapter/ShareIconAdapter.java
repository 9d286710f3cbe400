/*
 * Fills the share grid with one cell per target app, showing the icon and name its AppInfo holds;
 * cell views are inflated once and reused through a holder kept on the view tag.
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
import com.zenrivo.watermark.model.data.AppInfo;

import java.util.ArrayList;

/**
 * Share targets: each app's icon and name, the last entry being "more".
 */
public class ShareIconAdapter extends BaseAdapter {

    public ArrayList<AppInfo> apps;
    public LayoutInflater inflater;

    public ShareIconAdapter(Context context, ArrayList<AppInfo> apps, GridView gridView) {
        this.apps = apps;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null app list gives an empty grid rather than a failure.
        return apps == null ? 0 : apps.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the cell's two child views so a recycled cell is rebound without searching its layout
     * again.
     */
    public class HolderView {
        public ImageView icon;
        public TextView name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HolderView holder;
        // Only a new cell inflates the layout and stores its holder; a recycled one already
        // carries its holder in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_share_icon, parent, false);
            holder = new HolderView();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_share_icon);
            holder.name = (TextView) convertView.findViewById(R.id.tv_share_name);
            convertView.setTag(holder);
        } else {
            holder = (HolderView) convertView.getTag();
        }
        // Both the icon and the name are set on every bind, so a recycled cell never keeps the
        // previous app's icon or name.
        AppInfo app = getItem(position);
        holder.icon.setImageDrawable(app.getAppIcon());
        holder.name.setText(app.getAppName());
        return convertView;
    }
}
