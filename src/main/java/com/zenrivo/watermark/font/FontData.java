package com.zenrivo.watermark.font;

import android.graphics.Typeface;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;

import java.util.ArrayList;

/**
 * The fonts offered for text, taken from the typefaces the system already has. A font is known
 * by its index in getFontList(), which is what TPTextItem.font stores; -1 means none chosen.
 * Index 0 is the system default.
 */
public class FontData {

    public static FontData instance = null;

    public ArrayList<String> fontList = new ArrayList<String>();
    public ArrayList<Typeface> typefaceList = new ArrayList<Typeface>();

    private FontData() {
        add(R.string.editor_font_default, Typeface.DEFAULT);
        add(R.string.editor_font_sans, Typeface.SANS_SERIF);
        add(R.string.editor_font_serif, Typeface.SERIF);
        add(R.string.editor_font_mono, Typeface.MONOSPACE);
        add(R.string.editor_font_bold, Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        add(R.string.editor_font_italic, Typeface.create(Typeface.SERIF, Typeface.ITALIC));
        add(R.string.editor_font_light, Typeface.create("sans-serif-light", Typeface.NORMAL));
        add(R.string.editor_font_condensed, Typeface.create("sans-serif-condensed", Typeface.NORMAL));
    }

    private void add(int nameRes, Typeface typeface) {
        fontList.add(WApplication.get().getString(nameRes));
        typefaceList.add(typeface);
    }

    public static synchronized FontData getInstance() {
        if (instance == null) {
            instance = new FontData();
        }
        return instance;
    }

    /**
     * The display names; position i is font index i.
     */
    public ArrayList<String> getFontList() {
        return fontList;
    }

    /**
     * The typeface of a font index, or null (the paint's default) for -1 or an unknown index.
     */
    public Typeface getTypeface(int index) {
        if (index < 0 || index >= typefaceList.size()) {
            return null;
        }
        return typefaceList.get(index);
    }
}
