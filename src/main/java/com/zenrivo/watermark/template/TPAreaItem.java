/*
 * Holds the child watermark items of a photo area; the list is stored as passed and stays null
 * until set.
 */
package com.zenrivo.watermark.template;

import java.util.List;

/*
 * 拍照区域项，可约定在这个区域拍图片
 */
public class TPAreaItem
{
    public List<TPItemBase> items; // 子项目

	public List<TPItemBase> getItems()
    {
        return items;
    }

    public void setItems(List<TPItemBase> items)
    {
        this.items = items;
    }
}
