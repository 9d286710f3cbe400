/*
 * Describes one watermark item in a template: its bounds, aspect ratio, rotation, alpha, and flags
 * for scaling, rotating and moving. It also has one slot for each kind of content (text,
 * geographic text, time, weather, image, repeat, photo area, linear layout) plus lists of image
 * items and colors, and type tells which kind the item is. Besides plain accessors, getImgItem and
 * setImgItemPath choose between the single imgItem and the imgItems list, and clearColors drops
 * both lists.
 */
package com.zenrivo.watermark.template;

import java.util.List;

/*
 * 水印项
 */
public class TPItemBase 
{    
    /**
     * Nothing here ties type to the filled content slot; each slot can be set on its own.
     */
    public int type; // 类型，对应TPTextItem，TGeoItem，TTimeItem等
    
    public float left; // 左边
	public float top; // 上边
	public float right; // 右边
	public float bottom; // 下边
	public float aspectRatio; // 宽高比
	public float rotate; // 旋转
	
	public boolean scaleable; // 是否可以缩放
	public boolean rotateable; // 是否可以旋转
	public boolean translateable; // 是否可以移动
	
	/**
	 * alpha starts fully opaque at 1.0, while the position, size and rotation floats start at 0.
	 */
	public float alpha = 1.0f; // 透明度
	public int extendAlignType = 32; // 扩增类型
	public int translateDrt = 0; // 移动方向
	
	public List<TPImageItem> imgItems; //一组图片项
	public List<String> colors; //一组颜色
	
	public TPTextItem textItem; // 文本项
	public TGeoItem geoItem; // 地理文本项
	public TTimeItem timeItem; // 时间项
	public WeatherItem weatherItem; // 天气项
	public TPImageItem imgItem; // 图片项
	public TPRepeatItem rptItem; // 重复项
	public TPAreaItem areaItem; // 拍照区域项
	public TPItemLinerlayout linearLyout; // 水平或垂直排列项
	
	public TPItemBase()
	{
		
	}

    /**
     * Empties and nulls both the colors list and the imgItems list. A list that is already empty
     * is left as it is rather than set to null, so callers must still check for both null and
     * empty.
     */
    public void clearColors()
    {
        if(null != colors && colors.size() > 0)
        {
            colors.clear();
            colors = null;
        }

        if(null != imgItems && imgItems.size() > 0)
        {
            imgItems.clear();
            imgItems = null;
        }
    }
	
	public int getType() 
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public boolean isScaleable() 
	{
		return scaleable;
	}

	public void setScaleable(boolean scaleable) 
	{
		this.scaleable = scaleable;
	}

	public boolean isRotateable() 
	{
		return rotateable;
	}

	public void setRotateable(boolean rotateable) 
	{
		this.rotateable = rotateable;
	}

	public boolean isTranslateable() 
	{
		return translateable;
	}

	public void setTranslateable(boolean translateable) 
	{
		this.translateable = translateable;
	}

	public float getLeft() 
	{
		return left;
	}
	
	public void setLeft(float left) 
	{
		this.left = left;
	}
	
	public float getTop() 
	{
		return top;
	}
	
	public void setTop(float top) 
	{
		this.top = top;
	}

	public float getRight() 
	{
		return right;
	}
	
	public void setRight(float right) 
	{
		this.right = right;
	}

	public float getBottom() 
	{
		return bottom;
	}
	
	public void setBottom(float bottom) 
	{
		this.bottom = bottom;
	}

	public float getAspectRatio() 
	{
		return aspectRatio;
	}

	public void setAspectRatio(float aspectRatio) 
	{
		this.aspectRatio = aspectRatio;
	}
	
	public float getAlpha() 
	{
		return alpha;
	}

	public void setAlpha(float alpha) 
	{
		this.alpha = alpha;
	}

	public float getRotate() 
	{
		return rotate;
	}

	public void setRotate(float rotate) 
	{
		this.rotate = rotate;
	}

	public int getExtendAlignType() 
	{
		return extendAlignType;
	}

	public void setExtendAlignType(int extendAlignType) 
	{
		this.extendAlignType = extendAlignType;
	}

	public int getTranslateDrt() 
	{
		return translateDrt;
	}

	public void setTranslateDrt(int translateDrt) 
	{
		this.translateDrt = translateDrt;
	}

	public List<TPImageItem> getImgItems()
    {
        return imgItems;
    }

    public void setImgItems(List<TPImageItem> imgItems)
    {
        this.imgItems = imgItems;
    }

    public List<String> getColors()
    {
        return colors;
    }

    public void setColors(List<String> colors)
    {
        this.colors = colors;
    }

    public TPTextItem getTextItem() 
	{
		return textItem;
	}

	public void setTextItem(TPTextItem textItem) 
	{
		this.textItem = textItem;
	}

	public TGeoItem getGeoItem() 
	{
		return geoItem;
	}

	public void setGeoItem(TGeoItem geoItem) 
	{
		this.geoItem = geoItem;
	}

	public TTimeItem getTimeItem() 
	{
		return timeItem;
	}

	public void setTimeItem(TTimeItem timeItem) 
	{
		this.timeItem = timeItem;
	}

	public WeatherItem getWeatherItem() 
	{
		return weatherItem;
	}

	public void setWeatherItem(WeatherItem weatherItem) 
	{
		this.weatherItem = weatherItem;
	}

	/**
	 * Falls back to the first entry of imgItems only when imgItem is null and the list has
	 * entries. A set imgItem always wins, so after setImgItem a non-empty list is ignored here.
	 */
	public TPImageItem getImgItem() 
	{
        if( null == imgItem && null != imgItems && imgItems.size() > 0 )
        {
            return imgItems.get(0);
        }
        else
        {
            return imgItem;
        }
	}

	public void setImgItem(TPImageItem imgItem) 
	{
		this.imgItem = imgItem;
	}

    /**
     * Writes path into imgItems when idx is below the list size, otherwise into imgItem. For
     * example, with three images and idx 2 the third entry changes, while idx 3 sends the path to
     * imgItem instead.
     */
    public void setImgItemPath(String path, int idx)
    {
        if(null != imgItems && imgItems.size() != 0 && imgItems.size() > idx )
        {
            // With a single image, any idx below 1, negative ones included, updates entry 0; a
            // longer list uses idx directly.
            if(imgItems.size() == 1)
            {
                //只有一组图片时直接更改第一项
                imgItems.get(0).setPath(path);
            }
            else
            {
                imgItems.get(idx).setPath(path);
            }
        }
        else
        {
            imgItem.setPath(path);
        }
    }

	public TPRepeatItem getRptItem() 
	{
		return rptItem;
	}

	public void setRptItem(TPRepeatItem rptItem) 
	{
		this.rptItem = rptItem;
	}

	public TPAreaItem getAreaItem() 
	{
		return areaItem;
	}

	public void setAreaItem(TPAreaItem areaItem) 
	{
		this.areaItem = areaItem;
	}

    public TPItemLinerlayout getLinearLyout()
    {
        return linearLyout;
    }

    public void setLinearLyout(TPItemLinerlayout linearLyout)
    {
        this.linearLyout = linearLyout;
    }
}
