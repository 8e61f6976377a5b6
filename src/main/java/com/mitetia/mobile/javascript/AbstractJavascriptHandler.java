/*
 * Base for handlers that get a parameter string and a callback, where subclasses supply handle and
 * may use the helpers here. The success and error helpers send their reply through the callback
 * field, so a subclass must assign that field before calling them.
 */
package com.mitetia.mobile.javascript;

import android.content.Context;
import android.widget.Toast;

import com.mitetia.mobile.util.MainThreadExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抽象类
 * 实现handle方法中几个通用的辅助方法
 */

public abstract class AbstractJavascriptHandler implements JavascriptHandler {

    protected Context context;
    private Toast toast;

    protected AbstractCallback callback;

    public AbstractJavascriptHandler() {
    }

    public AbstractJavascriptHandler(Context context) {
        this.context = context;
    }

    protected JSONObject getParm(String params) throws JSONException {
        return new JSONObject(params);
    }

    @Override
    public abstract void handle(String params, AbstractCallback callback) throws Exception;

    /**
     * The data is inserted unquoted, so it must already be literal text; for example, success("1")
     * sends {flag:"ok",data:1}.
     */
    protected void success(String data) {
        callback.call("{flag:\"ok\",data:" + data + "}");
    }

    protected void error(String errMsg) {
        callback.call("{flag:\"error\",errMsg:\"" + errMsg + "\"}");
    }

    /**
     * Runs on the main thread and keeps a single Toast, changing its text rather than creating a
     * new one on every call.
     */
    protected void toast(final String message) {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                } else {
                    toast.setText(message);
                }
                toast.show();
            }
        });
    }
}
