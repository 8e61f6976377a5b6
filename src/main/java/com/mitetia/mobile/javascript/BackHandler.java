/*
 * Makes the web view run history.back() in its page; params and callback are ignored, so no reply
 * is sent.
 */
package com.mitetia.mobile.javascript;

import com.mitetia.mobile.view.FsWebView;

public class BackHandler extends AbstractJavascriptHandler {

    private FsWebView webView;

    public BackHandler(FsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void handle(String params, AbstractCallback callback) {
        webView.loadUrl("javascript:window.history.back();");
    }
}
