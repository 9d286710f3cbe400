/*
 * Wraps one list of AppInfo, which is null until setList is called and is stored as given, not
 * copied.
 */
package com.zenrivo.watermark.model.data;

import java.util.ArrayList;

/**
 * All share targets of one package.
 */
public class ShareListData {
    private ArrayList<AppInfo> list;

    public ArrayList<AppInfo> getList() {
        return list;
    }

    public void setList(ArrayList<AppInfo> list) {
        this.list = list;
    }
}
