/*
 * Takes a photo for the web page and returns it as Base64 text. handle keeps the callback and asks
 * for camera and storage permissions. Once they are granted, doCapture launches the system camera,
 * and its result flows into onCompleteActivityResult, which encodes the bitmap as PNG and replies
 * through the stored callback. The context must be an Activity, because both the permission
 * request and the result listener are bound to it.
 */
package com.mitetia.mobile.javascript;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import com.mitetia.mobile.view.FsWebView;
import com.orhanobut.logger.Logger;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;

import rx_activity_result2.RxActivityResult;

public class CaptureHandler extends AbstractJavascriptHandler {

    private FsWebView webView;

    public CaptureHandler(Context context, FsWebView webView) {
        super(context);
        this.webView = webView;
    }

    @Override
    public void handle(String params, AbstractCallback callback) throws JSONException {
        // Stored in the inherited field because the photo arrives later, in a separate callback
        // that has no other way to reach it.
        this.callback = callback;
        RxPermissions rxPermissions = new RxPermissions((Activity) context);

        rxPermissions
                .request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (granted) {
                        doCapture();
                    } else {
                        // Oups permission denied
                        Toast.makeText(context, "很遗憾您把权限禁用了", Toast.LENGTH_SHORT).show();
                    }
                });


    }

    private void doCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        RxActivityResult.on((Activity) context)
                .startIntent(intent)
                .subscribe(result -> onCompleteActivityResult(result.resultCode(), result.data()));
    }

    public void onCompleteActivityResult(int resultCode, Intent data) {
        try {
            // The camera hands back its picture as the data extra. If no intent or bitmap comes
            // back, the resulting exception falls into the catch below.
            Bitmap bitmap = data.getParcelableExtra("data");

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            String encode = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

            // The reply is written as a JavaScript object literal with unquoted keys, not as
            // strict JSON.
            callback.call("{flag:\"ok\",data:\"" + encode + "\"}");
        } catch (Exception e) {
            Logger.e(e.getMessage());
            toast("获取文件出错");
            error("获取文件出错");
        }
    }
}
