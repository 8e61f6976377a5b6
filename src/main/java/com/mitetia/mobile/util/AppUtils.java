/*
 * Reads the app's own package entry through PackageManager, taking the version name and code from
 * its PackageInfo and boolean switches from the application's manifest meta-data, and orders two
 * dotted version names segment by segment. Both lookups query the running package by its own name
 * and rethrow NameNotFoundException as an unchecked IllegalStateException.
 */
package com.mitetia.mobile.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用信息：版本号取自包信息，开关取自 AndroidManifest.xml 的 meta-data
 */
public class AppUtils {

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    /**
     * 逐段比较版本名（如 1.10 新于 1.9）：两段都是数字时按数值比较，否则按文本比较
     */
    public static int compareVersionName(String versionName1, String versionName2) {
        // The split takes a regular expression, so the dot is escaped to split on literal dots:
        // "1.10" gives ["1", "10"].
        String[] parts1 = versionName1.split("\\.");
        String[] parts2 = versionName2.split("\\.");
        for (int i = 0; i < parts1.length && i < parts2.length; i++) {
            // Numeric segments compare by value, so "1.10" against "1.9" compares 10 with 9 and is
            // positive. A plain text compare would put "10" before "9". Mixed segments such as
            // "1b" fall back to String.compareTo.
            int result = parts1[i].matches("\\d+") && parts2[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(parts1[i]), Long.parseLong(parts2[i]))
                    : parts1[i].compareTo(parts2[i]);
            if (result != 0) {
                return result;
            }
        }
        // When all shared segments are equal, the name with more segments is newer: "1.0.1"
        // against "1.0" gives 1, and "1.0" against "1.0.0" gives -1, not 0. The sign is what
        // matters, not the size.
        return parts1.length - parts2.length;
    }

    public static boolean isLogEnable(Context context) {
        return getMetaDataFlag(context, "log_enable");
    }

    public static boolean isWebCacheEnable(Context context) {
        return getMetaDataFlag(context, "web_cache_enable");
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app always queries its own package, so the lookup is expected to succeed and the
            // checked exception is not passed on to callers.
            throw new IllegalStateException(e);
        }
    }

    private static boolean getMetaDataFlag(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest with no meta-data at all gives a null bundle, so null is checked first. A
            // missing key reads as false through Bundle.getBoolean's default.
            return info.metaData != null && info.metaData.getBoolean(name);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
