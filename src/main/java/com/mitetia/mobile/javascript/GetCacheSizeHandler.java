/*
 * Replies with the cache size from StorageUtils, quoted inside an object literal, ignoring params.
 */
package com.mitetia.mobile.javascript;

import android.content.Context;

import com.mitetia.mobile.util.StorageUtils;

public class GetCacheSizeHandler extends AbstractJavascriptHandler {

    public GetCacheSizeHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(String params, AbstractCallback callback) {
        String size = String.valueOf(StorageUtils.getCacheSize(context));
        // For example, a size of 2048 is sent as {size:"2048"}.
        callback.call("{size:\"" + size + "\"}");
    }
}
