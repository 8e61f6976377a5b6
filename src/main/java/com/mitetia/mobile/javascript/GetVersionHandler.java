/*
 * Replies with the app version name and version code joined by a dot, ignoring params.
 */
package com.mitetia.mobile.javascript;

import android.content.Context;

import com.mitetia.mobile.util.AppUtils;

public class GetVersionHandler extends AbstractJavascriptHandler {

    public GetVersionHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(String params, AbstractCallback callback) {
        String versionName = AppUtils.getVersionName(context);
        int version = AppUtils.getVersionCode(context);
        // For example, name 1.2 with code 5 gives 1.2.5, which is sent as {version:"1.2.5"}.
        String ver = versionName + "." + version;

        callback.call("{version:\"" + ver + "\"}");
    }
}
