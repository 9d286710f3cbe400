package com.zenrivo.watermark.bean;

/**
 * The editor's modes; the last three are also the layer types.
 */
public enum EditType {
    EDIT_MAIN,
    EDIT_TEXT,
    EDIT_WATERMARK,
    EDIT_PAINT
}
