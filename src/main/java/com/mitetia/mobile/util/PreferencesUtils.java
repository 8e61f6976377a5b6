/*
 * Process-wide wrapper over the SharedPreferences file named preferences. init must run before
 * getInstance, which otherwise returns null, and each later init replaces the instance.
 */
package com.mitetia.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用偏好设置
 */
public class PreferencesUtils {

    private static PreferencesUtils instance;

    private final SharedPreferences preferences;

    private PreferencesUtils(Context context) {
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // The application context is used so that the static field never holds an Activity.
        instance = new PreferencesUtils(context.getApplicationContext());
    }

    public static PreferencesUtils getInstance() {
        return instance;
    }

    public String getString(String key) {
        // A missing key reads as the empty string, so an absent key and a stored empty string look
        // the same.
        return preferences.getString(key, "");
    }

    public int getInt(String key) {
        // A missing key reads as 0, the same as a stored 0.
        return preferences.getInt(key, 0);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
