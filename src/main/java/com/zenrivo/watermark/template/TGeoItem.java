/*
 * Holds the settings of a geographic text watermark item: whether it shows latitude/longitude or
 * an address, plus color, font, candidate text, pixel font height, maximum length and bold. The
 * getters and setters only read and write the public fields and check nothing.
 */
package com.zenrivo.watermark.template;

/*
 * 地理文本项
 */
public class TGeoItem 
{    
	// 地理文本项类型
	public class GetInfoType
	{
		/**
		 * geoType defaults to this value. setGeoType accepts any int, so values other than these
		 * two constants are stored as given.
		 */
		public static final int KGEOTYPE_LATLONG = 0;
		public static final int KGEOTYPE_ADDRESS = 1;
	}
	
	public int geoType = GetInfoType.KGEOTYPE_LATLONG; // 地理文本项类型，0：经纬度，1：地址
	public String color; // 字体颜色
	public int font; // 字体样式
	public String text; // 候选文本
	public float fontHeight; // 像素单位
	public int maxLength; // 最大长度，即占多少个宽度为fontheight的字符位置
	public boolean bold = false; // 是否加粗
	
	public int getGeoType() 
	{
		return geoType;
	}

	public void setGeoType(int geoType) 
	{
		this.geoType = geoType;
	}

	public String getColor() 
	{
		return color;
	}

	public void setColor(String color) 
	{
		this.color = color;
	}

	public int getFont() 
	{
		return font;
	}

	public void setFont(int font) 
	{
		this.font = font;
	}
	
	public String getText() 
	{
		return text;
	}

	public void setText(String text) 
	{
		this.text = text;
	}

	public float getFontHeight() 
	{
		return fontHeight;
	}

	public void setFontHeight(float fontHeight) 
	{
		this.fontHeight = fontHeight;
	}

	public int getMaxLength() 
	{
		return maxLength;
	}

	public void setMaxLength(int maxLength) 
	{
		this.maxLength = maxLength;
	}

	public boolean isBold() 
	{
		return bold;
	}

	public void setBold(boolean bold) 
	{
		this.bold = bold;
	}
}
