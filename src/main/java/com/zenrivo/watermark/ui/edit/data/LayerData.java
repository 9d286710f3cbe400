package com.zenrivo.watermark.ui.edit.data;

import com.zenrivo.watermark.bean.EditType;

/**
 * Common base of the layer models: the kind of edit a layer belongs to.
 */
public class LayerData {
    public EditType editType;
}
