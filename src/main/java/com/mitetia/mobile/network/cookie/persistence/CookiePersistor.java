/*
 * Durable cookie storage: save or remove cookies in bulk, load every stored cookie back, or wipe
 * the store.
 */
package com.mitetia.mobile.network.cookie.persistence;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public interface CookiePersistor {
    void removeAll(Collection<Cookie> cookies);

    List<Cookie> loadAll();

    void clear();

    void saveAll(Collection<Cookie> cookies);
}
