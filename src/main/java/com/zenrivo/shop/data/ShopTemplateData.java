package com.zenrivo.shop.data;

/**
 * One template of the online shop, as the backend lists it (fastjson bean; JSON keys id, name,
 * category, iconUrl, downloadUrl, size, newTp). The id is a decimal number and also the name of
 * the folder the template is unpacked into; category uses the numbers of the templates' tags
 * (1 shopping, 2 food, 3 art, 4 travel). An entry with ad set is one of the shop's own ad
 * placeholders, not a template.
 */
public class ShopTemplateData {
    private String id;
    private String name;
    private int category;
    private String iconUrl;
    private String downloadUrl;
    // Exact size of the zip at downloadUrl, in bytes.
    private long size;
    private boolean newTp;
    private boolean ad;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isNewTp() {
        return newTp;
    }

    public void setNewTp(boolean newTp) {
        this.newTp = newTp;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }
}
