/*
 * Holds one image entry of a watermark item, its path and whether it may be edited; editable is
 * false until set.
 */
package com.zenrivo.watermark.template;

/*
 * 图片项
 */
public class TPImageItem
{
    public String path; // 图片路径
    public boolean editable; // 是否可编辑

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }
}
