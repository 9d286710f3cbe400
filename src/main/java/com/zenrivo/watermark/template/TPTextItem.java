/*
 * Holds the styling and layout settings of a text watermark item: color, font, candidate text,
 * shadow, orientation, length and line limits, font height, spacing, editability, boldness, and an
 * optional background rectangle with color, opacity and padding. The class only stores values. The
 * setters do not check the ranges given in the field comments, so any int or float passes through.
 */
package com.zenrivo.watermark.template;

/*
 * 文本项
 */
public class TPTextItem
{
	/**
	 * textOrientation defaults to KORIEN_HORIZON. lineOrientation is a separate int that defaults
	 * to 0 and has no constants defined here.
	 */
	public class TextOrientation
	{
		public static final int KORIEN_HORIZON = 1;
		public static final int KORIEN_VERTICAL = 2;
	}
	
	public String color; // 字体颜色
	public int font; // 字体样式
	public String text; // 候选文本
	
	public String shadowColor; // 阴影颜色, null表示无阴影
	public int textOrientation = TextOrientation.KORIEN_HORIZON; // 文字方向
	public int maxLength = -1; // 最大长度，-1表示无限长，即占多少个宽度为fontheight的字符位置
	public int minLength = 0; // 最小长度，只在minLength > (n-1)*space + m*fontheight... 时起作用
	public int lineOrientation = 0; // 对齐方式
	
	public int maxLines = 0; // 最大显示行数，对于竖向对齐来说，0是一行，-1的话按可分配的最大空间显示，超出不显示
	/**
	 * fontheight starts at 0 rather than at the -1 full-line value, so it has to be set
	 * explicitly.
	 */
	public float fontheight; // 像素单位,-1为占满整行
	public float space = 0; // 像素单位
	public boolean eidtable = true; // 是否可编辑
	public boolean bold = false; // 是否加粗
	
	/**
	 * background is a flag kept apart from bgColor, so background can be true while bgColor is
	 * still null.
	 */
	public boolean background = false; // 是否有矩形背景
	public String bgColor = null;   //背景颜色 null表示没有设置
	/**
	 * Defaults to 100, the fully opaque end of the 0-100 range.
	 */
	public int bgAlpha = 100;   //不透明度 0-100
	public float bgPadding = 0;   //扩充wfactor倍的fontheight值就如的和宽、高

	public boolean isBackground() 
	{
		return background;
	}

	public void setBackground(boolean background) 
	{
		this.background = background;
	}
	
	public String getBgColor()
    {
        return bgColor;
    }

    public void setBgColor(String bgColor)
    {
        this.bgColor = bgColor;
    }

    public int getBgAlpha()
    {
        return bgAlpha;
    }

    public void setBgAlpha(int bgAlpha)
    {
        this.bgAlpha = bgAlpha;
    }

    public float getBgPadding()
    {
        return bgPadding;
    }

    public void setBgPadding(float bgPadding)
    {
        this.bgPadding = bgPadding;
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
	
	public String getShadowColor() 
	{
		return shadowColor;
	}
	
	public void setShadowColor(String shadowColor) 
	{
		this.shadowColor = shadowColor;
	}
	
	public String getText() 
	{
		return text;
	}

	public void setText(String text) 
	{
		this.text = text;
	}

	public int getTextOrientation() 
	{
		return textOrientation;
	}

	public void setTextOrientation(int textOrientation) 
	{
		this.textOrientation = textOrientation;
	}
	
	public int getLineOrientation() 
	{
		return lineOrientation;
	}

	public void setLineOrientation(int lineOrientation) 
	{
		this.lineOrientation = lineOrientation;
	}

	public float getFontheight() 
	{
		return fontheight;
	}

	public void setFontheight(float fontheight) 
	{
		this.fontheight = fontheight;
	}

	public float getSpace() 
	{
		return space;
	}

	public void setSpace(float space) 
	{
		this.space = space;
	}

	public boolean isEidtable() 
	{
		return eidtable;
	}

	public void setEidtable(boolean eidtable) 
	{
		this.eidtable = eidtable;
	}

	public boolean isBold() 
	{
		return bold;
	}

	public void setBold(boolean bold) 
	{
		this.bold = bold;
	}
	
	public int getMaxLength() 
	{
		return maxLength;
	}

	public void setMaxLength(int maxLength) 
	{
		this.maxLength = maxLength;
	}

	public int getMinLength() 
	{
		return minLength;
	}

	public void setMinLength(int minLength) 
	{
		this.minLength = minLength;
	}
}
