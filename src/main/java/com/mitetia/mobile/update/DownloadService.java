/*
 * Downloads the APK described by the "updateInfo" extra, on the IntentService worker thread, into
 * the file named by UpdateCenter.getLocalFile. It reports a percentage to the UpdateCenter
 * singleton after every chunk, then passes the file to UpdateCenter.installApk. onDestroy raises
 * isStop, which copy checks between chunks, and a stopped download has its partial file deleted
 * rather than installed. An IOException is logged and nothing is installed.
 */
package com.mitetia.mobile.update;

import android.app.IntentService;
import android.content.Intent;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {

    private boolean isStop = false;

    public DownloadService() {
        super(DownloadService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        UpdateInfo info = (UpdateInfo) intent.getSerializableExtra("updateInfo");
        try {
            File file = download(info.getApkUrl(), info.getSize(), UpdateCenter.getLocalFile(getApplicationContext(), info.getApkUrl()));
            // copy breaks out normally when stopped, so download returns without error and this
            // check is what discards the partial file.
            if (isStop) {
                try {
                    file.delete();
                } catch (Exception e) {

                }
                return;
            }
            Logger.i("下载apk成功!" + file.getAbsolutePath());
            UpdateCenter.installApk(getApplicationContext(),file);
        } catch (IOException e) {
            Logger.e(e, "下载apk失败!");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isStop = true;
    }

    public File download(String apkUrl, int size, File localFile) throws IOException {
        OutputStream out = null;
        HttpURLConnection conn = null;
        try {
            conn = getConnection(new URL(apkUrl));
            out = new FileOutputStream(localFile);
            // Example: size 0 and Content-Length 2,048,000 give max 2,048,000. The first
            // 10,240-byte chunk yields (int) 0.5 = 0 percent, and chunk 200 yields 100.
            copy(conn.getInputStream(), out, size == 0 ? conn.getContentLength() : size);
        } catch (IOException e) {
            throw new IOException(e);
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException ignore) {
            }
            if (conn != null) conn.disconnect();
        }
        return localFile;
    }

    private HttpURLConnection getConnection(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.setDoOutput(false);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // Asks for an uncompressed body, so the bytes counted in copy match the declared length
        // used as the percentage base.
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }

    private int copy(InputStream input, OutputStream output, int max) throws IOException {
        byte[] buffer = new byte[1024 * 10];
        int count = 0, n = 0;
        while (-1 != (n = input.read(buffer))) {
            if (isStop) {
                break;
            }
            output.write(buffer, 0, n);
            count += n;
            //计算百分比
            int percent = (int) ((float) count / (float) max * 100.0f);
            // With max -1, which getContentLength gives for an unknown length, the reported
            // percentages come out negative.
            UpdateCenter.getInstance().updateProgress(percent);
        }
        if (count > Integer.MAX_VALUE) {
            count = -1;
        }
        return count;
    }
}
