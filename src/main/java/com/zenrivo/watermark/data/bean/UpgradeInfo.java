package com.zenrivo.watermark.data.bean;

/**
 * The newest published version (JSON {"versionCode", "versionName", "description", "url"}).
 */
public class UpgradeInfo {
    private int versionCode;
    private String versionName;
    private String description;
    // Download URL of the APK.
    private String url;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
