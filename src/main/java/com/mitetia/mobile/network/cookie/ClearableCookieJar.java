/*
 * Cookie jar that can also drop every cookie it holds.
 */
package com.mitetia.mobile.network.cookie;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {

    void clear(); // cookie 缓存清理
}
