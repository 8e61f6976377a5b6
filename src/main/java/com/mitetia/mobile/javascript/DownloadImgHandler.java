/*
 * Saves an image named by the page into the device gallery. handle reads the url from the JSON
 * params, builds a timestamped file name that keeps the original extension, and queues an OkHttp
 * request. save streams a successful response into the camera folder on external storage, adds it
 * to the media store and announces it to the media scanner. Each failure path ends in a toast, and
 * nothing is sent back through the callback.
 */
package com.mitetia.mobile.javascript;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.mitetia.mobile.network.OkClient;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadImgHandler extends AbstractJavascriptHandler {

    public DownloadImgHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(String params, AbstractCallback callback) throws JSONException {
        // getString throws when url is absent, and that exception propagates out of handle to its
        // caller.
        JSONObject parm = new JSONObject(params);
        String url = parm.getString("url");

        if (TextUtils.isEmpty(url)) {
            toast("保存失败");
            return;
        }

        // For a url ending in /a/pic.jpg, name is pic.jpg and suffix is .jpg, giving a file such
        // as <millis>.jpg. A name without a dot gets no suffix, and any query text after the last
        // dot stays in the suffix.
        String name = url.substring(url.lastIndexOf("/") + 1);
        String suffix = name.lastIndexOf(".") < 0 ? "" : name.substring(name.lastIndexOf("."));
        final String fileName = String.valueOf(System.currentTimeMillis()) + suffix;
        Logger.d(fileName);

        Request request = new Request.Builder().url(url).build();
        OkHttpClient client = OkClient.newBuilder().build();
        // OkHttp calls these methods on its own worker thread, so save writes the file off the UI
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                toast("保存失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    save(response, fileName);
                } else {
                    // Closing releases the connection held by the unread body.
                    response.close();
                    toast("保存失败");
                }
            }
        });
    }

    private void save(Response response, String fileName) {
        // If this folder does not exist, FileOutputStream throws, and the catch turns that into a
        // failure toast.
        String path = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator;
        Logger.d(path);

        InputStream is = null;
        byte[] buf = new byte[4096];
        int len = 0;
        FileOutputStream fos = null;
        try {
            File file = new File(path, fileName);
            is = response.body().byteStream();
            fos = new FileOutputStream(file);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();

            // The written file is decoded and inserted again through the media store, which keeps
            // its own copy. The original file is then scanned as well.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, fileName, null);

            // 扫描系统相册
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            context.sendBroadcast(intent);

            toast("保存成功");
        } catch (Exception e) {
            e.printStackTrace();
            toast("保存失败");
        } finally {
            // Both streams are closed on every path, whether the copy succeeded or failed partway.
            try {
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
