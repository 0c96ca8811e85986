/*
 * Static helpers that read the app's version code, read the first lines of the tunnel log kept in
 * the files directory, and format floats to two decimals.
 */
package org.dorderio.moonvpn.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * 程序信息，各种工具方法.
 */
public class AppInfo {
    /** The tunnel engine's output, in the files dir. */
    public static final String ERROR_LOG = "openvpn.log";

    /**
     * Falls back to 0 when the package lookup fails, so 0 means "unknown" rather than a real
     * version.
     */
    public static int getVersionCode(Context ctx) {
        int version = 0;
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    public static String readErrorLog(Context ctx) {
        try {
            String logFilePath = ctx.getFilesDir().getAbsolutePath() + File.separator + ERROR_LOG;
            File logFile = new File(logFilePath);
            if (logFile.exists()) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(logFile));
                String line;
                int lineCount = 0;
                while ((line = br.readLine()) != null) {
                    if (!line.contains("keep alive"))
                        sb.append(line).append("\n");
                    
                    // skipped lines count toward the limit too
                    if (++lineCount > 200)
                        break;
                }
                br.close();

                return sb.toString();
            } else {
                return "no error log";
            }
        } catch (Exception e) {
            // Any failure becomes the return value, so callers get a string instead of an
            // exception. That string is the exception's message, which may be null.
            return e.getMessage();
        }
    }

    private final static DecimalFormat shortDecimalFormat = new DecimalFormat("0.##"); //$NON-NLS-1$
    private final static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00"); //$NON-NLS-1$

    /**
     * Null gives an empty string. Locale.ENGLISH keeps the decimal point a period on every device,
     * e.g. 3.14159f gives "3.14".
     */
    public synchronized static String formatFloat(Float f) {
        if (f == null)
            return "";
        return String.format(Locale.ENGLISH, "%.2f", f);
    }
}
