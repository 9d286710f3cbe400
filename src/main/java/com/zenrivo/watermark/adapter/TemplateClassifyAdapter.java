package com.zenrivo.watermark.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenrivo.watermark.R;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Classification tabs of the watermark bar: custom (tag 101), mine (100) and the categories 1 to
 * 4. Callers pass no list, so the tabs are built here.
 */
public class TemplateClassifyAdapter extends BaseAdapter {

    public static class Data {
        public int tag;
        public int labelRes;
        public int iconRes;

        public Data(int tag, int labelRes, int iconRes) {
            this.tag = tag;
            this.labelRes = labelRes;
            this.iconRes = iconRes;
        }
    }

    public List<Data> list;
    public LayoutInflater inflater;
    public int selectedIndex = 2;

    public TemplateClassifyAdapter(Context context, List<Data> list, Handler handler, HorizontalListView listView) {
        inflater = LayoutInflater.from(context);
        if (list == null) {
            list = new ArrayList<Data>();
            list.add(new Data(101, R.string.scr_classify_custom, 0));
            list.add(new Data(100, R.string.scr_classify_mine, 0));
            list.add(new Data(1, R.string.template_classfy_1, R.drawable.icon_shopping));
            list.add(new Data(2, R.string.template_classfy_2, R.drawable.icon_food));
            list.add(new Data(3, R.string.template_classfy_3, R.drawable.icon_art));
            list.add(new Data(4, R.string.template_classfy_4, R.drawable.icon_travel));
        }
        this.list = list;
    }

    public List<Data> getList() {
        return list;
    }

    /**
     * Marks the tab being chosen, at the start of a classification change.
     */
    public void selectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Marks the tab again once its templates are listed.
     */
    public void selectedItem(int index) {
        selectedIndex(index);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Data getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_template_classify, parent, false);
        }
        TextView label = (TextView) convertView.findViewById(R.id.tv_classify);
        Data data = getItem(position);
        label.setText(data.labelRes);
        label.setCompoundDrawablesWithIntrinsicBounds(data.iconRes, 0, 0, 0);
        boolean selected = position == selectedIndex;
        label.setTextColor(selected ? 0xFFFFFFFF : 0xFFB0B0B0);
        convertView.setBackgroundColor(selected ? 0xFF1E88E5 : 0x00000000);
        return convertView;
    }
}
