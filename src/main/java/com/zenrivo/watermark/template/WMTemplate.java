/*
 * A data object for one template, filled by fastjson from a "des" JSON file through its public
 * fields and setters. TemplateData sets path, state and, for downloads, folderName after parsing.
 * The KSTATE constants record where a template came from: TemplateData gives asset templates
 * KSTATE_SYS and skips the database lookup for KSTATE_CUSTOM. Because equals is not overridden,
 * list lookups compare object identity.
 */
package com.zenrivo.watermark.template;

import java.util.List;

public class WMTemplate implements Cloneable {
    public static final int KSTATE_SYS = 0;
    public static final int KSTATE_DOWN = 1;
    public static final int KSTATE_OWN = 2;
    public static final int KSTATE_SELF = 3;
    public static final int KSTATE_CUSTOM = 4;
    public static final int KSTATE_GRAFFITI = 5; // 用于图层
    public List<TPItemBase> items;

    public String name;
    public int language;
    public int tag;
    public String buildTime;
    public int version;
    /**
     * Written by TemplateData as a string of System.currentTimeMillis when a template is reused.
     */
    public String lastUsedTime;
    public String templateId;

    // 模版路径
    public String path;
    /**
     * When a download is deleted, TemplateData deletes "my" templates whose value contains the
     * download's name in parentheses.
     */
    public String orgTpName    = null;  // 模板原名字

    public int state;
    public boolean locked = false;
    /**
     * Set only for downloaded templates, to the folder name, which is also the shop template id.
     */
    public String folderName = null;

    public String getBuildTime() {
        return buildTime;
    }

    public List<TPItemBase> getItems() {
        return items;
    }

    public int getLanguage() {
        return language;
    }

    public String getLastUsedTime() {
        return lastUsedTime;
    }

    public String getName() {
        return name;
    }

    public String getOrgTpName() {
        return orgTpName;
    }

    public String getPath() {
        return path;
    }

    public int getState() {
        return state;
    }

    public int getTag() {
        return tag;
    }

    public int getVersion() {
        return version;
    }

    public void setBuildTime(String buildTime) {
        this.buildTime = buildTime;
    }

    public void setItems(List<TPItemBase> items) {
        this.items = items;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public void setLastUsedTime(String lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrgTpName(String name) {
        this.orgTpName = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
