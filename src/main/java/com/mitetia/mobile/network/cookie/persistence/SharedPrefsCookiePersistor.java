/*
 * Persists each cookie as one entry in the SharedPreferences file CookiePersistence. The key is
 * scheme, domain, path and name, and the value is that URL, a bar, then the cookie's Set-Cookie
 * text. Loading splits at the first bar and reparses the cookie against that URL. Writes use
 * apply, so they reach disk asynchronously.
 */
package com.mitetia.mobile.network.cookie.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * 把 cookie 以 Set-Cookie 文本保存在 SharedPreferences 中
 */
public class SharedPrefsCookiePersistor implements CookiePersistor {

    private SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    @Override
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Object value : preferences.getAll().values()) {
            String[] parts = ((String) value).split("\\|", 2);
            Cookie cookie = Cookie.parse(HttpUrl.parse(parts[0]), parts[1]);
            // Cookie.parse returns null for text it rejects for that URL, and such entries are
            // skipped rather than failing the load.
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.putString(createCookieKey(cookie), urlOf(cookie) + "|" + cookie);
        }
        editor.apply();
    }

    @Override
    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(createCookieKey(cookie));
        }
        editor.apply();
    }

    @Override
    public void clear() {
        preferences.edit().clear().apply();
    }

    private static String urlOf(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path();
    }

    private static String createCookieKey(Cookie cookie) {
        // Two cookies share a key only when scheme, domain, path and name all match, so a later
        // save of such a cookie overwrites the earlier entry.
        return urlOf(cookie) + "|" + cookie.name();
    }
}
