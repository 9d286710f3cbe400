/*
 * Reads the downloaded-template list kept by TemplateData's tag info, returning it as is or as a
 * list of its ids; DownLoadUtil seeds its downloadedIds from getIds.
 */
package com.zenrivo.watermark.utility;

import com.zenrivo.shop.data.ShopTemplateData;
import com.zenrivo.watermark.template.TemplateData;

import java.util.ArrayList;
import java.util.List;

public class DownLoadedTemplateManager {
	public List<ShopTemplateData> getAll(){
		return TemplateData.instance().getTemplateTagInfo().downloadedTagList();
	}
	public List<String> getIds(){
		// A new list is built on each call, so callers may change it without touching
		// TemplateData's list.
		List<String> downloadedIds = new ArrayList<String>();
		List<ShopTemplateData> list = TemplateData.instance().getTemplateTagInfo().downloadedTagList();
		for (ShopTemplateData shopTemplateData : list) {
			downloadedIds.add(shopTemplateData.getId());
		}
		return downloadedIds;
	}
	public void deleteTemplate(String string) {
		
	}
	public void saveTemplate(ShopTemplateData templateInfo) {
		
	}
	
}
