/*
 * Holds cookies as IdentifiableCookie wrappers in a HashSet, so duplicates follow the wrapper's
 * equals and hashCode. The iterator unwraps each cookie and passes remove through to the set. It
 * has no locking of its own.
 */
package com.mitetia.mobile.network.cookie.cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import okhttp3.Cookie;

/**
 * 以 cookie 的标识（名称、域、路径等）去重的内存缓存，新的 cookie 替换旧的
 */
public class SetCookieCache implements CookieCache {

    private Set<IdentifiableCookie> cookies = new HashSet<>();

    @Override
    public void addAll(Collection<Cookie> newCookies) {
        for (IdentifiableCookie cookie : IdentifiableCookie.decorateAll(newCookies)) {
            // HashSet.add keeps the existing element when an equal one is present, so the old
            // entry is removed first to let the newer cookie's value and expiry win.
            cookies.remove(cookie);
            cookies.add(cookie);
        }
    }

    @Override
    public void clear() {
        cookies.clear();
    }

    @Override
    public Iterator<Cookie> iterator() {
        final Iterator<IdentifiableCookie> iterator = cookies.iterator();
        return new Iterator<Cookie>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Cookie next() {
                return iterator.next().getCookie();
            }

            @Override
            public void remove() {
                iterator.remove();
            }
        };
    }
}
