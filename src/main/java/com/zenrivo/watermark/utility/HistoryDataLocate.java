/*
 * Keeps a newest-first list of typed places in memory and stores it as a JSON array in the private
 * "watermark_history" preferences. Its static helpers load, store and addFirst are shared with
 * HistoryDataText, which uses them under its own key. init must run before add or
 * setHistoryToFirst, because maxCount starts at 0, which would trim the list down to nothing.
 */
package com.zenrivo.watermark.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.zenrivo.watermark.WApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The places the user typed, newest first, at most maxCount. Written out by save().
 */
public class HistoryDataLocate {

    private static final String KEY = "locate";

    private final ArrayList<String> list = new ArrayList<String>();
    private int maxCount;

    static SharedPreferences prefs() {
        return WApplication.wApplication.getSharedPreferences("watermark_history", Context.MODE_PRIVATE);
    }

    static void load(String key, ArrayList<String> into) {
        // A missing key leaves the list untouched, and JSON that cannot be parsed is ignored, so a
        // damaged entry reads as an empty history.
        String json = prefs().getString(key, null);
        if (json == null) {
            return;
        }
        try {
            List<String> stored = JSON.parseArray(json, String.class);
            if (stored != null) {
                into.addAll(stored);
            }
        } catch (Exception e) {
        }
    }

    static void store(String key, ArrayList<String> list) {
        // apply writes in the background, so the call returns before the value reaches disk.
        prefs().edit().putString(key, JSON.toJSONString(list)).apply();
    }

    // Moves text to the front without duplicates and drops entries past maxCount.
    static void addFirst(ArrayList<String> list, String text, int maxCount) {
        // For example, ["b","a","c"] with the text "c" and a maxCount of 2 first becomes
        // ["c","b","a"], then is trimmed to ["c","b"].
        list.remove(text);
        list.add(0, text);
        while (list.size() > maxCount) {
            list.remove(list.size() - 1);
        }
    }

    public void init(int maxCount) {
        this.maxCount = maxCount;
        list.clear();
        load(KEY, list);
    }

    // The live list.
    public ArrayList<String> getHistoryListData() {
        return list;
    }

    public void setHistoryToFirst(int index) {
        if (index >= 0 && index < list.size()) {
            // Indexes out of range are ignored, and the change stays in memory until save is
            // called.
            addFirst(list, list.get(index), maxCount);
        }
    }

    public void add(String text) {
        addFirst(list, text, maxCount);
    }

    public void save() {
        store(KEY, list);
    }
}
