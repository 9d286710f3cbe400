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
 * Text history rows of the add-text panel, each with a delete button. The list object is the
 * caller's own, so removals there show after notifyDataSetChanged.
 */
public class AddTextHistoryAdapter extends BaseAdapter {

    public ArrayList<TipTextBean> list;
    public LayoutInflater inflater;
    public View.OnClickListener deleteListener;

    public AddTextHistoryAdapter(Context context, ArrayList<TipTextBean> list, View.OnClickListener listener) {
        this.list = list;
        this.deleteListener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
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
        public TextView text;
        public View deleteButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HolderView holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_add_text_history, parent, false);
            holder = new HolderView();
            holder.text = (TextView) convertView.findViewById(R.id.tv_history_text);
            holder.deleteButton = convertView.findViewById(R.id.delete_img_btn);
            convertView.setTag(holder);
        } else {
            holder = (HolderView) convertView.getTag();
        }
        holder.text.setText(getItem(position).getText());
        // The listener reads the row back from the tag, which is rewritten on every bind.
        holder.deleteButton.setTag(position);
        holder.deleteButton.setOnClickListener(deleteListener);
        return convertView;
    }
}
