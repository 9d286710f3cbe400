package com.zenrivo.watermark.ui.edit.data;

/**
 * A corner point of a text box.
 */
public class Mypiont {
    public float x;
    public float y;
}
