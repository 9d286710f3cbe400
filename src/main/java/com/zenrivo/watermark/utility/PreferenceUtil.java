/*
 * Keeps the app's flags and choices in the private preferences file "watermark_settings", reached
 * through one shared instance that get() creates on first use. Each getter reads its key with a
 * fixed default. Each setter writes with apply(), so a later read in the same process sees the new
 * value at once while the disk write finishes in the background. The first get() must come after
 * WApplication.wApplication is set, since the constructor calls a method on it.
 */
package com.zenrivo.watermark.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivo.watermark.WApplication;

/**
 * The app's settings and flags, kept in SharedPreferences.
 */
public class PreferenceUtil {

    private static PreferenceUtil instance;
    private final SharedPreferences prefs;

    private PreferenceUtil() {
        prefs = WApplication.wApplication.getSharedPreferences("watermark_settings", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling it first do not each build an instance.
     */
    public static synchronized PreferenceUtil get() {
        if (instance == null) {
            instance = new PreferenceUtil();
        }
        return instance;
    }

    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean isTemplateUnLock() {
        return prefs.getBoolean("templateUnLock", false);
    }

    public void setTemplateUnLock(boolean unlock) {
        put("templateUnLock", unlock);
    }

    public boolean isBatchUnLock() {
        return prefs.getBoolean("batchUnLock", false);
    }

    public void setBatchUnLock(boolean unlock) {
        put("batchUnLock", unlock);
    }

    /**
     * Reads true until Utility.gotoShowGuideMTP clears it as it shows the guide.
     */
    public boolean isNeedShowGuideMTP() {
        return prefs.getBoolean("needShowGuideMTP", true);
    }

    public void setNeedShowGuideMTP(boolean show) {
        put("needShowGuideMTP", show);
    }

    public boolean isNeedShowGuideCustom() {
        return prefs.getBoolean("needShowGuideCustom", true);
    }

    public void setNeedShowGuideCustom(boolean show) {
        put("needShowGuideCustom", show);
    }

    // 0 normal, 1 general, 2 high.
    public int getPhotoDefinition() {
        // An unset value reads as 1.
        return prefs.getInt("photoDefinition", 1);
    }

    public void setPhotoDefinition(int definition) {
        prefs.edit().putInt("photoDefinition", definition).apply();
    }

    public boolean isSaveAsCarmera() {
        return prefs.getBoolean("saveAsCamera", true);
    }

    public void setSaveAsCarmera(boolean saveAsCamera) {
        put("saveAsCamera", saveAsCamera);
    }

    public boolean isRememberLastTemplate() {
        return prefs.getBoolean("rememberLastTemplate", true);
    }

    public void setRememberLastTemplate(boolean remember) {
        put("rememberLastTemplate", remember);
    }

    /**
     * The caller picks the default, which applies only while the key has never been written.
     */
    public boolean isUseTouTiao(boolean defaultValue) {
        return prefs.getBoolean("useTouTiao", defaultValue);
    }

    public void setUseTouTiao(boolean useTouTiao) {
        put("useTouTiao", useTouTiao);
    }
}
