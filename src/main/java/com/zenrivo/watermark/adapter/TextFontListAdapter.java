package com.zenrivo.watermark.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.font.FontData;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.util.ArrayList;

/**
 * The font names of FontData, each shown in its own typeface, with the current one marked. A
 * list position is the font index itself.
 */
public class TextFontListAdapter extends BaseAdapter {

    public ArrayList<String> fonts;
    public LayoutInflater inflater;
    public int curPosition = -1;

    public TextFontListAdapter(Context context, ArrayList<String> fonts, HorizontalListView listView) {
        this.fonts = fonts;
        inflater = LayoutInflater.from(context);
    }

    public int getTypefaceIndex(int position) {
        return position;
    }

    /**
     * The position of a font index, or -1 (nothing marked) for no font.
     */
    public int getPosition(int font) {
        return font >= 0 && font < getCount() ? font : -1;
    }

    public void setCurFont(int position) {
        curPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fonts == null ? 0 : fonts.size();
    }

    @Override
    public String getItem(int position) {
        return fonts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_text_font, parent, false);
        }
        TextView sample = (TextView) convertView.findViewById(R.id.tv_font_sample);
        sample.setText(getItem(position));
        sample.setTypeface(FontData.getInstance().getTypeface(getTypefaceIndex(position)));
        convertView.setBackgroundColor(position == curPosition ? 0xFF1E88E5 : 0x00000000);
        return convertView;
    }
}
