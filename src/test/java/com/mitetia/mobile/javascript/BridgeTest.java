/*
 * Tests of the fsapp JavaScript bridge. The page sends JSON messages that carry a taskId and a
 * method, and the app answers by loading a javascript: URL that calls FXAPP.onSuccess with that
 * taskId. A MockWebServer started for each test serves the images for downloadImg. Bridge work is
 * posted to the main looper, so each call drains it before reading the last loaded URL.
 */
package com.mitetia.mobile.javascript;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.mitetia.mobile.activity.WebViewActivity;
import com.google.zxing.client.android.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static com.mitetia.mobile.AppHarness.answerStarted;
import static com.mitetia.mobile.AppHarness.fsapp;
import static com.mitetia.mobile.AppHarness.lastUrl;
import static com.mitetia.mobile.AppHarness.launch;
import static com.mitetia.mobile.AppHarness.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private Application application = RuntimeEnvironment.getApplication();
    private MockWebServer server = new MockWebServer();
    private WebViewActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = launch(null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Calls fsapp.postMessage as the page's JavaScript does and returns what the app loads into the WebView. */
    private String call(int taskId, String method, String extra) throws Exception {
        // The message is built by concatenation, so extra must be empty or begin with a comma.
        fsapp(activity).postMessage("{\"taskId\":" + taskId + ",\"method\":\"" + method + "\"" + extra + "}");
        until(() -> true);
        return lastUrl(activity);
    }

    private static String answer(int taskId, String message) {
        return "javascript:FXAPP.onSuccess(" + taskId + "," + message + ");";
    }

    @Test
    public void backCacheAndVersion() throws Exception {
        // back is answered by a history step in the page, not by an onSuccess call.
        assertEquals("javascript:window.history.back();", call(1, "back", ""));
        assertEquals(answer(2, "{version:\"1.0.0.1\"}"), call(2, "getVersion", ""));

        // The regex replaces the whole answer with its digits:
        // "javascript:FXAPP.onSuccess(3,{size:\"512\"});" becomes "512". \D* takes the prefix,
        // which holds no digit.
        long before = Long.parseLong(call(3, "getCacheSize", "").replaceAll("\\D*\\(3,\\{size:\"(\\d+)\"}\\);", "$1"));
        // Writing 1234 bytes into a subfolder of the external cache must raise the reported size
        // by exactly 1234, so nested files are counted.
        File cached = new File(application.getExternalCacheDir(), "page/data.bin");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[1234]);
        }
        assertEquals(answer(4, "{size:\"" + (before + 1234) + "\"}"), call(4, "getCacheSize", ""));
        // After clearCache answers OK, the size reads 0.
        assertEquals(answer(5, "OK"), call(5, "clearCache", ""));
        assertEquals(answer(6, "{size:\"0\"}"), call(6, "getCacheSize", ""));
    }

    @Test
    public void malformedMessage() throws Exception {
        // the page's calls come on the WebView's own thread
        JavascriptBridge fsapp = fsapp(activity);
        // The message has no taskId, and it comes from another thread; once the looper runs, the
        // error toast is expected.
        Thread page = new Thread(() -> fsapp.postMessage("{\"method\":\"back\"}"));
        page.start();
        page.join();
        until(() -> true);
        assertEquals("调用接口出错！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanQRCode() throws Exception {
        fsapp(activity).postMessage("{\"taskId\":7,\"method\":\"scanQRCode\"}");
        // answerStarted returns the intent that the bridge started, so the test can check it was
        // CaptureActivity.
        Intent started = answerStarted(activity, Activity.RESULT_OK, new Intent().putExtra("text", "a\"b\\c"));
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        // The quote and the backslash are escaped inside the script's string literal: a"b\c
        // becomes a\"b\\c.
        assertEquals(answer(7, "{text:\"a\\\"b\\\\c\"}"), lastUrl(activity));
    }

    @Test
    public void capture() throws Exception {
        // Without camera and storage permissions no camera is started, and a toast says the
        // permissions are off.
        call(8, "capture", "");
        assertEquals("很遗憾您把权限禁用了", ShadowToast.getTextOfLatestToast());

        shadowOf(application).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fsapp(activity).postMessage("{\"taskId\":9,\"method\":\"capture\"}");
        // The camera answers with a 4x3 bitmap in the "data" extra.
        Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        Intent started = answerStarted(activity, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        String url = lastUrl(activity);
        String prefix = "javascript:FXAPP.onSuccess(9,{flag:\"ok\",data:\"";
        assertTrue(url, url.startsWith(prefix));
        // The prefix and the last four characters, "\"});", are cut away, and the rest is Base64
        // decoded. Its first four bytes must be the PNG signature, 0x89 'P' 'N' 'G'.
        byte[] png = Base64.decode(url.substring(prefix.length(), url.length() - 4), Base64.DEFAULT);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

        fsapp(activity).postMessage("{\"taskId\":14,\"method\":\"capture\"}");
        // A cancelled capture is answered with an error flag and message rather than data.
        answerStarted(activity, Activity.RESULT_CANCELED, null);
        assertEquals(answer(14, "{flag:\"error\",errMsg:\"获取文件出错\"}"), lastUrl(activity));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadImg() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] image = png.toByteArray();
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(image)));
        call(10, "downloadImg", ",\"url\":\"" + server.url("/img/seal.png") + "\"");
        // The download runs off the main thread, so the test waits for the success toast.
        until(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The saved file name is expected to be 13 digits followed by .png.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera")
                .listFiles((dir, name) -> name.matches("\\d{13}\\.png"));
        assertEquals(1, saved.length);
        assertArrayEquals(image, Files.readAllBytes(saved[0].toPath()));
        // A media scanner broadcast is expected for the saved file's path.
        Intent scan = shadowOf(application).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved[0].getAbsolutePath(), scan.getData().getPath());
        // the gallery entry is written and published
        assertEquals(1, shadowOf(application.getContentResolver()).getUpdateStatements().size());

        // A 404 from the server leads to the failure toast.
        server.enqueue(new MockResponse().setResponseCode(404));
        call(11, "downloadImg", ",\"url\":\"" + server.url("/img/gone.png") + "\"");
        until(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));

        // The toast is reset first, so the failure toast left by the last step cannot pass for
        // this one.
        ShadowToast.reset();
        // An empty url fails without a request, so the toast is there once call's own looper drain
        // has run.
        call(12, "downloadImg", ",\"url\":\"\"");
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());

        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(image)));
        // A URL with no file extension is still saved.
        call(15, "downloadImg", ",\"url\":\"" + server.url("/img/seal") + "\"");
        until(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void errors() throws Exception {
        String before = lastUrl(activity);
        // The toast is checked without draining the looper, so input that is not JSON is reported
        // at once on the calling thread.
        fsapp(activity).postMessage("not json");
        assertEquals("调用接口出错！", ShadowToast.getTextOfLatestToast());
        // An unknown method loads nothing, so the last URL is still the one loaded before it.
        assertEquals(before, call(13, "noSuchMethod", ""));
    }
}
