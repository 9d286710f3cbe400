// Stand-in for the InMobi SDK's utilities (com.inmobi.commons.core.utilities.Utils).
package com.inmobi.commons.core.utilities;

import java.util.Locale;

public class Utils {
    /**
     * A byte count in readable form, for example 1536 gives "1.50 KB".
     */
    public static String convertSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.ENGLISH, "%.2f KB", bytes / 1024f);
        }
        return String.format(Locale.ENGLISH, "%.2f MB", bytes / (1024f * 1024f));
    }
}
