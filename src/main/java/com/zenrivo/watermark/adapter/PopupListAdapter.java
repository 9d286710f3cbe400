/*
 * Supplies the picker's folder popup with one text row per folder name, reusing recycled rows and
 * rewriting only their label on each bind.
 */
package com.zenrivo.watermark.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenrivo.watermark.R;

import java.util.List;

/**
 * Folder names of the picker's category popup. It may start with a null list.
 */
public class PopupListAdapter extends BaseAdapter {

    public List<String> stringList;
    public LayoutInflater inflater;

    public PopupListAdapter(Context context, List<String> list) {
        this.stringList = list;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Only swaps the reference; the popup shows the new names once the caller notifies the adapter
     * of the change.
     */
    public void setStringList(List<String> list) {
        this.stringList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows and getItem never reads
        // the null.
        return stringList == null ? 0 : stringList.size();
    }

    @Override
    public String getItem(int position) {
        return stringList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The label view is looked up on every bind, since these rows carry no holder in their
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_popup_folder, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_folder_name)).setText(getItem(position));
        return convertView;
    }
}
