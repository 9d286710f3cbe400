/*
 * Serves a fixed palette of round colour swatches from the COLORS strings, building each swatch
 * drawable when a row is bound. A position indexes the same array in getItem and getColorString,
 * so both return the same string for a picked swatch.
 */
package com.zenrivo.watermark.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;

/**
 * A fixed row of colour swatches. The colour strings are in the "#rrggbb" form that
 * Color.parseColor reads.
 */
public class ColorListAdapter extends BaseAdapter {

    public static final String[] COLORS = {"#ffffff", "#000000", "#9e9e9e", "#f44336", "#ff9800",
            "#ffeb3b", "#4caf50", "#00bcd4", "#2196f3", "#3f51b5", "#9c27b0", "#e91e63", "#795548"};

    public LayoutInflater inflater;

    public ColorListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Same value as getItem; a position outside the array throws ArrayIndexOutOfBoundsException.
     */
    public String getColorString(int position) {
        return COLORS[position];
    }

    @Override
    public int getCount() {
        return COLORS.length;
    }

    @Override
    public String getItem(int position) {
        return COLORS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, because every bind below replaces its whole
        // background.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_color_swatch, parent, false);
        }
        // A round swatch with a grey ring, so white and black both stand out.
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        // Color.parseColor throws IllegalArgumentException on a malformed string, so every COLORS
        // entry must keep the "#rrggbb" form.
        swatch.setColor(Color.parseColor(COLORS[position]));
        swatch.setStroke(WApplication.dip2px(1.5f), Color.GRAY);
        // A new drawable on each bind means a recycled cell never keeps the previous position's
        // colour.
        convertView.findViewById(R.id.v_color).setBackgroundDrawable(swatch);
        return convertView;
    }
}
