/*
 * Reads device identifiers for API calls; getDeviceId is the Android ID sent with status reports.
 */
package org.dorderio.moonvpn.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息.
 */
public class DeviceInfo {
    public static String getDeviceId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getImsi(Context ctx) {
        // Any failure, such as a missing phone permission, and a null ID both give an empty
        // string.
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceName() {
        // Manufacturer and model are joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
