/*
 * Wraps a photo area whose child items are laid out in one row or column. horizon selects a
 * horizontal layout when true, which is the default.
 */
package com.zenrivo.watermark.template;

public class TPItemLinerlayout
{
    public TPAreaItem areaItem; //联系水印布局
    public boolean horizon = true; //是否横向排列（默认横向）

    public TPAreaItem getAreaItem()
    {
        return areaItem;
    }

    public void setAreaItem(TPAreaItem areaItem)
    {
        this.areaItem = areaItem;
    }

    public boolean isHorizon()
    {
        return horizon;
    }

    public void setHorizon(boolean horizon)
    {
        this.horizon = horizon;
    }
}
