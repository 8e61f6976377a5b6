/*
 * In-memory cookie store that can be iterated, bulk-filled and emptied.
 */
package com.mitetia.mobile.network.cookie.cache;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookieCache extends Iterable<Cookie> {

	void addAll(Collection<Cookie> cookies);

	void clear();
}
