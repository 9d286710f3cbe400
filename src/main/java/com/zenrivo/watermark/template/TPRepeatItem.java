/*
 * Describes a repeated watermark pattern made of child items and an optional photo area. The
 * repeat counts across and down both default to -1.
 */
package com.zenrivo.watermark.template;

import java.util.List;

/*
 * 重复项，里面定义了子项目，子项目可能包括各种文本项，图片项等等
 */
public class TPRepeatItem
{
    // 重复项重复类型
	public class RepeatType
	{
		/**
		 * The values 1 and 2 are single bits, and KRT_ALL, which is 3, equals their bitwise OR.
		 */
		public static final int KRT_HORIZON = 1;
		public static final int KRT_VERTICAL = 2;
        public static final int KRT_ALL = 3;
	}
	
	public int wTimes = -1; // 横向重复次数，-1表示无限
	public int hTimes = -1; // 纵向重复次数，-1表示无限
	
	public List<TPItemBase> items; // 子项目
	public TPAreaItem areaItem; // 拍照区域项

	public int getwTimes() 
	{
		return wTimes;
	}

	public void setwTimes(int wTimes) 
	{
		this.wTimes = wTimes;
	}

	public int gethTimes() 
	{
		return hTimes;
	}

	public void sethTimes(int hTimes) 
	{
		this.hTimes = hTimes;
	}

	public List<TPItemBase> getItems() 
	{
		return items;
	}

	public void setItems(List<TPItemBase> items) 
	{
		this.items = items;
	}
	
	public TPAreaItem getAreaItem() 
	{
		return areaItem;
	}

	public void setAreaItem(TPAreaItem areaItem) 
	{
		this.areaItem = areaItem;
	}
}
