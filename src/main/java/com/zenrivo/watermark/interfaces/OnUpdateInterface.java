package com.zenrivo.watermark.interfaces;

import java.util.ArrayList;

/**
 * Result of ScanLoadGraffitiFilesTask: the saved paintings, newest first.
 */
public interface OnUpdateInterface {
    void onUpdate(ArrayList<String> paths, int index);
}
