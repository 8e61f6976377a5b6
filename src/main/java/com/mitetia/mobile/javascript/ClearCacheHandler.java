/*
 * Clears the storage cache through StorageUtils using the handler's context, then replies with the
 * plain string OK, ignoring params.
 */
package com.mitetia.mobile.javascript;

import android.content.Context;

import com.mitetia.mobile.util.StorageUtils;

public class ClearCacheHandler extends AbstractJavascriptHandler {

    public ClearCacheHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(String params, AbstractCallback callback) {
        StorageUtils.clearCache(context);
        callback.call("OK");
    }
}
