package com.zenrivo.watermark.bean;

import java.util.ArrayList;

/**
 * The undo list of one template layer.
 */
public class TemplateUndoList {
    private ArrayList<TemplateUndoBean> list;

    public ArrayList<TemplateUndoBean> getList() {
        return list;
    }

    public void setList(ArrayList<TemplateUndoBean> list) {
        this.list = list;
    }
}
