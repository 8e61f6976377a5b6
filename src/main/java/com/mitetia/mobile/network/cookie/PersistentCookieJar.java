/*
 * Keeps cookies in an in-memory cache mirrored to a persistor. The constructor preloads stored
 * cookies, saves go to both, and each lookup prunes expired cookies from both before returning
 * those that match the URL. All three public methods are synchronized on the jar, so the cache and
 * the store change together.
 */
package com.mitetia.mobile.network.cookie;

import com.mitetia.mobile.network.cookie.cache.CookieCache;
import com.mitetia.mobile.network.cookie.persistence.CookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * 持久化的 CookieJar：内存缓存 + 持久化存储（仅保存有过期时间的 cookie）
 */
public class PersistentCookieJar implements ClearableCookieJar {

    private CookieCache cache;
    private CookiePersistor persistor;

    public PersistentCookieJar(CookieCache cache, CookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
        this.cache.addAll(persistor.loadAll());
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cache.addAll(cookies);
        List<Cookie> persistentCookies = new ArrayList<>();
        for (Cookie cookie : cookies) {
            // Session cookies, which have no expiry, stay in memory only and are lost when the
            // process ends.
            if (cookie.persistent()) {
                persistentCookies.add(cookie);
            }
        }
        persistor.saveAll(persistentCookies);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> expiredCookies = new ArrayList<>();
        List<Cookie> validCookies = new ArrayList<>();
        for (Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            // Expired cookies are purged whatever their URL, so any request cleans the whole
            // cache, not only the matching entries.
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                expiredCookies.add(cookie);
                it.remove();
            } else if (cookie.matches(url)) {
                validCookies.add(cookie);
            }
        }
        persistor.removeAll(expiredCookies);
        return validCookies;
    }

    @Override
    public synchronized void clear() {
        cache.clear();
        persistor.clear();
    }
}
