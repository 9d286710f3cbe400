package com.zenrivo.watermark.data.bean;

/**
 * Online switches sent by the server (JSON {"show_toutiao_ad": boolean}).
 */
public class OnlineConfigInfo {
    private boolean show_toutiao_ad = true;

    public boolean isShow_toutiao_ad() {
        return show_toutiao_ad;
    }

    public void setShow_toutiao_ad(boolean show_toutiao_ad) {
        this.show_toutiao_ad = show_toutiao_ad;
    }
}
