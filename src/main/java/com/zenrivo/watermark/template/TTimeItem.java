/*
 * Holds the settings of a date/time watermark item: the order of the date fields and a display
 * language for each of year, month and day. It also holds color, font, candidate text, two
 * separators, pixel font height and maximum length. The accessors only read and write the public
 * fields.
 */
package com.zenrivo.watermark.template;

/*
 * 时间项
 */
public class TTimeItem 
{
	// 时间项顺序
	public class TimeOrder
	{
		/**
		 * The numeric values do not follow declaration order: KORDER_YRN is 1 and KORDER_RYN is 2.
		 * Code must therefore compare against the constants, not their positions.
		 */
		public static final int KORDER_NYR = 0;
		public static final int KORDER_RYN = 2;
		public static final int KORDER_YRN = 1;
		public static final int KORDER_Y = 3;
	}
	
	// 语言类型
	public class TimeLanguage
	{
		/**
		 * The same four values serve yearLan, monthLan and dayLan alike.
		 */
		public static final int KTIMELAN_NMB = 0;
		public static final int KTIMELAN_ENG_SIMPLE = 1;
		public static final int KTIMELAN_ENG_FULL = 2;
		public static final int KTIMELAN_CH = 3;
	}
	
	public int order = TimeOrder.KORDER_NYR; // 时间项编排顺序
	
	public int yearLan = TimeLanguage.KTIMELAN_NMB; // 年份语言，0：数字形式；1：简写；2：全写；3：中文
	public int monthLan = TimeLanguage.KTIMELAN_NMB; // 月份语言，0：数字形式；1：简写；2：全写；3：中文
	public int dayLan = TimeLanguage.KTIMELAN_NMB; // 日期语言，0：数字形式；1：简写；2：全写；3：中文
	
	public String color; // 字体颜色
	public int font; // 字体样式
	public String text; // 候选文本
    public String separator1; //分隔符1，对应内容为顺序(年月日)时的分隔符
	/**
	 * The field is named Seprator2 with a capital S, and its accessors are getSeprator2 and
	 * setSeprator2. setSeprator2 assigns it without "this" because its parameter name differs in
	 * case and so does not shadow the field.
	 */
	public String Seprator2; //分隔符2，对应内容为星期(周几)时的分隔
	public float fontHeight; // 像素单位
	public int maxLength; // 最大长度，即占多少个宽度为fontHeight的字符位置
	    
	public int getOrder() 
	{
		return order;
	}

	public void setOrder(int order) 
	{
		this.order = order;
	}

	public int getYearLan() 
	{
		return yearLan;
	}

	public void setYearLan(int yearLan) 
	{
		this.yearLan = yearLan;
	}

	public int getMonthLan() 
	{
		return monthLan;
	}

	public void setMonthLan(int monthLan) 
	{
		this.monthLan = monthLan;
	}

	public int getDayLan() 
	{
		return dayLan;
	}

	public void setDayLan(int dayLan) 
	{
		this.dayLan = dayLan;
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
	
    public String getSeparator1()
    {
        return separator1;
    }

    public void setSeparator1(String separator1)
    {
        this.separator1 = separator1;
    }

    public String getSeprator2()
    {
        return Seprator2;
    }

    public void setSeprator2(String seprator2)
    {
        Seprator2 = seprator2;
    }
}
