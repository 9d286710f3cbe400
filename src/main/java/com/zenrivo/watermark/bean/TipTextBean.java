package com.zenrivo.watermark.bean;

/**
 * One row of a text or location list. Types: 1 text history, 2 current coordinate/address,
 * 3 location history, 4 "location failed, tap to retry".
 */
public class TipTextBean {
    private String text;
    private int type;
    private int historyIndex;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getHistoryIndex() {
        return historyIndex;
    }

    public void setHistoryIndex(int historyIndex) {
        this.historyIndex = historyIndex;
    }
}
