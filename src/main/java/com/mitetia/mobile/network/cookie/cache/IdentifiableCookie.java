/*
 * Wraps an OkHttp cookie so equality and hashing look only at name, domain, path, secure and
 * host-only, ignoring value and expiry; two cookies differing only in value count as one entry in
 * a hash set.
 */
package com.mitetia.mobile.network.cookie.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

class IdentifiableCookie {

    private Cookie cookie;

    IdentifiableCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    /**
     * Wraps each cookie in iteration order into a list presized to the input; an empty collection
     * gives an empty list.
     */
    static List<IdentifiableCookie> decorateAll(Collection<Cookie> cookies) {
        List<IdentifiableCookie> identifiableCookies = new ArrayList<>(cookies.size());
        for (Cookie cookie : cookies) {
            identifiableCookies.add(new IdentifiableCookie(cookie));
        }
        return identifiableCookies;
    }

    Cookie getCookie() {
        return cookie;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof IdentifiableCookie))
            return false;
        IdentifiableCookie otherCookie = (IdentifiableCookie) other;
        return otherCookie.cookie.name().equals(cookie.name()) &&
                otherCookie.cookie.domain().equals(cookie.domain()) &&
                otherCookie.cookie.path().equals(cookie.path()) &&
                otherCookie.cookie.secure() == cookie.secure() &&
                otherCookie.cookie.hostOnly() == cookie.hostOnly();
    }

    @Override
    public int hashCode() {
        // Starts at 17 and folds in each field with multiplier 31, the same fields equals
        // compares, so equal wrappers hash alike; booleans add 0 when true and 1 when false.
        int hash = 17;
        hash = 31 * hash + cookie.name().hashCode();
        hash = 31 * hash + cookie.domain().hashCode();
        hash = 31 * hash + cookie.path().hashCode();
        hash = 31 * hash + (cookie.secure() ? 0 : 1);
        hash = 31 * hash + (cookie.hostOnly() ? 0 : 1);
        return hash;
    }
}
