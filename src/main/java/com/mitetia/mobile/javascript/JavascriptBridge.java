/*
 * Lets page script call native features through one exposed object. The page posts a JSON message
 * carrying taskId and method, and postMessage parses it. handleMessageFromJs then picks the
 * handler registered under that method name and runs it on the UI thread with a callback tied to
 * the taskId. callbackJs later delivers the answer by evaluating FXAPP.onSuccess in the page. The
 * handler map is filled only in the constructor.
 */
package com.mitetia.mobile.javascript;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.mitetia.mobile.view.FsWebView;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 前端调用原生方法桥梁
 */

public class JavascriptBridge {

    Activity context;
    FsWebView webView;
    /**
     * Fallback used when a message carries no method name.
     */
    JavascriptHandler handler;

    // 按方法名区分不同调用
    Map<String, JavascriptHandler> handlers;

    public JavascriptBridge(Activity activity, FsWebView webView, JavascriptHandler handler) {
        this.context = activity;
        this.webView = webView;
        this.handler = handler;

        handlers = new HashMap<>();
        webView.getSettings().setJavaScriptEnabled(true);
        // 将Java对象映射到JS对象
        // 参数1：该类的实例
        // 参数2：暴露给JS时的对象名
        webView.addJavascriptInterface(JavascriptBridge.this, "fsapp");

        registerHandler("back", new BackHandler(this.webView));
        registerHandler("getCacheSize", new GetCacheSizeHandler(context));
        registerHandler("clearCache", new ClearCacheHandler(context));
        registerHandler("getVersion", new GetVersionHandler(context));
        registerHandler("checkUpdate", new CheckUpdateHandler(context));
        registerHandler("scanQRCode", new QRCodeHandler(context));
        registerHandler("capture", new CaptureHandler(context, webView));
        registerHandler("downloadImg", new DownloadImgHandler(context));
    }

    private void registerHandler(String name, JavascriptHandler handler) {
        handlers.put(name, handler);
    }

    /**
     * 给接口传值
     *
     * @param id      请求的tid
     * @param message 返回给前端的值
     */
    public void callbackJs(Integer id, String message) {
        // message is inserted unescaped, so it must already be a valid script expression. For
        // example, id 3 with {flag:"ok"} becomes javascript:FXAPP.onSuccess(3,{flag:"ok"});.
        final String js = String.format("javascript:FXAPP.onSuccess(%d,%s);", id, message);
        // WebView calls must run on the UI thread, while callers such as network callbacks may be
        // on other threads.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(js);
            }
        });
    }

    /**
     * WebView invokes this on a background thread, so the handler work is passed to the UI thread
     * later.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        try {
            JSONObject object = new JSONObject(message);
            Integer taskId = object.getInt("taskId");
            String method = object.getString("method");
            // The whole raw message, not just its arguments, becomes the handler's params.
            handleMessageFromJs(taskId, method, message);
        } catch (Exception e) {
            Logger.e(e, "调用接口出错!");
            context.runOnUiThread(() -> Toast.makeText(context, "调用接口出错！", Toast.LENGTH_LONG).show());
        }
    }

    private void handleMessageFromJs(Integer taskId, String method, String message) {
        AbstractCallback callback = new CommonCallback(JavascriptBridge.this, taskId);
        JavascriptHandler selectedHandler;

        if (method != null) {
            selectedHandler = handlers.get(method);
        } else {
            selectedHandler = handler;
        }

        // An unknown method is logged and dropped, so the page's callback never fires.
        if (selectedHandler == null) {
            Logger.w("No handler for js invoke");
            return;
        }
        context.runOnUiThread(new HandlerRunnable(selectedHandler, callback, message));
    }

    class HandlerRunnable implements Runnable {

        private JavascriptHandler handler;
        private AbstractCallback callback;
        private String params;

        public HandlerRunnable(JavascriptHandler handler, AbstractCallback callback, String params) {
            this.handler = handler;
            this.callback = callback;
            this.params = params;
        }

        /**
         * Any exception a handler throws, such as a JSON error, ends here with a toast, and no
         * result goes back to the page.
         */
        @Override
        public void run() {
            try {
                handler.handle(params, callback);
            } catch (Exception e) {
                Logger.e(e, "调用接口出错!");
                Toast.makeText(context, "调用接口出错！", Toast.LENGTH_LONG).show();
            }
        }
    }
}
