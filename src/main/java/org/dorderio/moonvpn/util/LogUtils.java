/*
 * Thin wrappers that send debug messages to Logcat under two fixed tags.
 */
package org.dorderio.moonvpn.util;

import android.util.Log;

public class LogUtils {
    public static void logDebug(String msg) {
        Log.d("moonvpn", msg);
    }

    public static void logDroidSsl(String msg) {
        Log.d("droidssl", msg);
    }
}
