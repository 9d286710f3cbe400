// Stand-in for the InMobi SDK's logger (com.inmobi.commons.core.utilities.Logger), writing to logcat.
package com.inmobi.commons.core.utilities;

import android.util.Log;

public class Logger {
    public enum InternalLogLevel {
        INTERNAL
    }

    public static void log(InternalLogLevel level, String tag, String message) {
        Log.d(tag, message);
    }
}
