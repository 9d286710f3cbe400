/*
 * Binds TipTextBean rows as a type label over the text, with the label's string and colour chosen
 * from the bean's type. The list is held by reference and can be swapped with setList.
 */
package com.zenrivo.watermark.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.bean.TipTextBean;

import java.util.ArrayList;

/**
 * Suggestion rows of the watermark text and location editors. Type 2 is a current value
 * (coordinate, address or time), type 3 a history entry and type 4 the "retry location" row.
 */
public class HistoryAdapter extends BaseAdapter {

    public ArrayList<TipTextBean> list;
    public LayoutInflater inflater;

    public HistoryAdapter(Context context, ArrayList<TipTextBean> list) {
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged before the rows show the
     * new list.
     */
    public void setList(ArrayList<TipTextBean> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list shows no rows instead of failing.
        return list == null ? 0 : list.size();
    }

    @Override
    public TipTextBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class HolderView {
        public TextView typeText;
        public TextView text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HolderView holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_tip_history, parent, false);
            holder = new HolderView();
            holder.typeText = (TextView) convertView.findViewById(R.id.tv_tip_type);
            holder.text = (TextView) convertView.findViewById(R.id.tv_tip_text);
            convertView.setTag(holder);
        } else {
            holder = (HolderView) convertView.getTag();
        }
        TipTextBean item = getItem(position);
        holder.text.setText(item.getText());
        // Types 2 and 4 get their own label; type 3 and any other value fall to the history label.
        switch (item.getType()) {
            case 2:
                holder.typeText.setText(R.string.scr_tip_current);
                // setTextColor takes a colour value, not a resource id, so these are fully opaque
                // ARGB ints written inline.
                holder.typeText.setTextColor(0xFF1E88E5);
                break;
            case 4:
                holder.typeText.setText(R.string.scr_tip_retry);
                holder.typeText.setTextColor(0xFFE53935);
                break;
            default:
                // Also the branch for type 3, so a history row and an unknown type look the same.
                holder.typeText.setText(R.string.scr_tip_history);
                holder.typeText.setTextColor(0xFF757575);
                break;
        }
        return convertView;
    }
}
