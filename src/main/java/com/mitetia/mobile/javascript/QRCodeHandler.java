/*
 * Starts the scanning activity from the handler's context, which must be an Activity, and gets its
 * result through RxActivityResult. On RESULT_OK it escapes the scanned text and replies with it as
 * the text field; any other result code sends no reply.
 */
package com.mitetia.mobile.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.zxing.client.android.CaptureActivity;

import org.json.JSONObject;

import rx_activity_result2.RxActivityResult;

public class QRCodeHandler extends AbstractJavascriptHandler {

    public QRCodeHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(String message, final AbstractCallback callback) {
        // The callback is stored because onCompleteActivityResult runs later and replies through
        // it.
        this.callback = callback;

        Intent intent = new Intent(context, CaptureActivity.class);
        RxActivityResult.on((Activity) context)
                .startIntent(intent)
                .subscribe(result -> onCompleteActivityResult(result.resultCode(), result.data()));
    }

    public void onCompleteActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String text = data.getExtras().getString("text");
            // 转义为安全的JS字符串内容（去掉两端引号）
            String quoted = JSONObject.quote(text);
            text = quoted.substring(1, quoted.length() - 1);

            StringBuffer js = new StringBuffer();
            js.append("{text:\"");
            js.append(text);
            js.append("\"}");
            callback.call(js.toString());
        }
    }
}
