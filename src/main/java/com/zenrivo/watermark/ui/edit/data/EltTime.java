package com.zenrivo.watermark.ui.edit.data;

import com.zenrivo.watermark.template.TPTextItem;

/**
 * A time item (type 3). It is drawn like a text item from its time item's text, colour, font,
 * fontHeight and maxLength. The text is filled once by TemplateLayerConstructor through
 * EltTimeHelper, so an edited time stays as the user left it.
 */
public class EltTime extends EltText {

    public EltTime(float width, float height, float positionX, float positionY,
                   boolean canClose, boolean canRotate, boolean canScale, boolean canMove,
                   boolean canEdit, float parentH, boolean canChangeColor) {
        super(width, height, positionX, positionY, canClose, canRotate, canScale, canMove,
                canEdit, parentH, 0, canChangeColor);
    }

    @Override
    protected String itemText() {
        return itemBase.getTimeItem().getText();
    }

    @Override
    protected String itemColor() {
        return itemBase.getTimeItem().getColor();
    }

    @Override
    protected float itemFontHeight() {
        return itemBase.getTimeItem().getFontHeight();
    }

    @Override
    protected int itemFont() {
        return itemBase.getTimeItem().getFont();
    }

    @Override
    protected int itemMaxLength() {
        return itemBase.getTimeItem().getMaxLength();
    }

    @Override
    protected TPTextItem itemStyle() {
        return null;
    }
}
