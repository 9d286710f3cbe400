package com.zenrivo.watermark.ui.edit.helper;

/**
 * Completion callback of the editor's background work. Types: 0 photos combined, 1 painting
 * added (with its file path), 2 text added or changed, 3 watermark added.
 */
public interface OnApply {
    void onApplyComplete(int type);

    void onApplyComplete(int type, String path);

    void onApplyErr(int type);
}
