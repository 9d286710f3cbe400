package com.zenrivo.watermark.ui.edit.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zenrivo.watermark.template.TPAreaItem;
import com.zenrivo.watermark.template.TPImageItem;
import com.zenrivo.watermark.template.TPItemBase;
import com.zenrivo.watermark.template.WMTemplate;

import java.util.List;

/**
 * Deep copies of templates, made by a fastjson round trip over the fields (the same library
 * parses the template files), so every list in the copy is a mutable ArrayList and nothing is
 * shared with the source.
 * <p>
 * Picture paths relative to the source template's folder are written into the copy with that
 * folder (see TemplateUtils.Scheme), so the pictures are still found when the copy's items are
 * merged into another template, as CombinePhotoTask does for "my templates".
 */
public final class WMTemplateCloneHelper {

    private static final SerializeConfig SERIALIZE_CONFIG = new SerializeConfig(true);
    private static final ParserConfig PARSER_CONFIG = new ParserConfig(true);

    private WMTemplateCloneHelper() {
    }

    public static WMTemplate cloneWMTemplate(WMTemplate src) {
        if (src == null) {
            return null;
        }
        String json = JSON.toJSONString(src, SERIALIZE_CONFIG,
                SerializerFeature.DisableCircularReferenceDetect);
        WMTemplate copy = JSON.parseObject(json, WMTemplate.class, PARSER_CONFIG,
                JSON.DEFAULT_PARSER_FEATURE, new Feature[0]);
        String root = pictureRoot(src);
        if (root != null) {
            qualifyItems(copy.getItems(), root);
        }
        return copy;
    }

    /**
     * The folder relative picture paths are read from, as TemplateLayerConstructor chooses it.
     */
    private static String pictureRoot(WMTemplate template) {
        if (template.getPath() == null) {
            return null;
        }
        switch (template.getState()) {
            case WMTemplate.KSTATE_SYS:
                return TemplateUtils.Scheme.ASSETPART.wrap(template.getPath());
            case WMTemplate.KSTATE_DOWN:
                return TemplateUtils.Scheme.SDPART.wrap(template.getPath());
            default:
                return null;
        }
    }

    private static void qualifyItems(List<TPItemBase> items, String root) {
        if (items == null) {
            return;
        }
        for (TPItemBase item : items) {
            if (item == null) {
                continue;
            }
            qualify(item.imgItem, root);
            if (item.imgItems != null) {
                for (TPImageItem img : item.imgItems) {
                    qualify(img, root);
                }
            }
            qualifyArea(item.areaItem, root);
            if (item.linearLyout != null) {
                qualifyArea(item.linearLyout.areaItem, root);
            }
            if (item.rptItem != null) {
                qualifyItems(item.rptItem.items, root);
                qualifyArea(item.rptItem.areaItem, root);
            }
        }
    }

    private static void qualifyArea(TPAreaItem area, String root) {
        if (area != null) {
            qualifyItems(area.items, root);
        }
    }

    private static void qualify(TPImageItem img, String root) {
        if (img == null || img.path == null || img.path.length() == 0
                || img.path.startsWith("/") || TemplateUtils.Scheme.ofUri(img.path) != null) {
            return;
        }
        TemplateUtils.Scheme scheme = TemplateUtils.Scheme.ofUri(root);
        img.path = scheme.wrap(scheme.crop(root) + "/" + img.path);
    }
}
