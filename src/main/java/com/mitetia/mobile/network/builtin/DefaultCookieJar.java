/*
 * Holds one process-wide cookie jar that keeps cookies in an in-memory cache backed by shared
 * preferences.
 */
package com.mitetia.mobile.network.builtin;

import android.content.Context;

import com.mitetia.mobile.network.cookie.PersistentCookieJar;
import com.mitetia.mobile.network.cookie.cache.SetCookieCache;
import com.mitetia.mobile.network.cookie.persistence.SharedPrefsCookiePersistor;

import okhttp3.CookieJar;

public class DefaultCookieJar {

    private static CookieJar cookieJar;

    /**
     * Returns null until init has run; each init call swaps in a brand-new jar.
     */
    public static CookieJar getInstance() {
        return cookieJar;
    }

    public static void init(Context context) {
        cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
    }
}
