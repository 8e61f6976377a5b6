/*
 * Robolectric tests for the app's update flow, run against a MockWebServer that the harness routes
 * the app's traffic to. The flow covers the version check at launch and on demand, the dialog each
 * check result opens, the DownloadService download and install intent, cancelling a download, and
 * the CustomDialog and LoadingDialog widgets. Every test enqueues its responses before it triggers
 * the request that consumes them, because the server answers requests in queue order. checked()
 * records the latest check request in a shared field.
 */
package com.mitetia.mobile.update;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.mitetia.mobile.R;
import com.mitetia.mobile.activity.WebViewActivity;
import com.mitetia.mobile.javascript.JavascriptBridge;
import com.mitetia.mobile.util.StorageUtils;
import com.mitetia.mobile.view.CustomDialog;
import com.mitetia.mobile.view.LoadingDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.mitetia.mobile.AppHarness.clearProxy;
import static com.mitetia.mobile.AppHarness.fsapp;
import static com.mitetia.mobile.AppHarness.lastUrl;
import static com.mitetia.mobile.AppHarness.launch;
import static com.mitetia.mobile.AppHarness.proxyTo;
import static com.mitetia.mobile.AppHarness.taken;
import static com.mitetia.mobile.AppHarness.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Serves both the version JSON and the APK bytes, so the download request takes the next
     * queued response after the check.
     */
    private MockWebServer server = new MockWebServer();
    private Application application = RuntimeEnvironment.getApplication();
    /**
     * Set by checked(); checkAtStart reads it to assert that the check used TLS and the expected
     * path.
     */
    private RecordedRequest check;

    @Before
    public void setUp() throws Exception {
        // The server must be started before proxyTo, since its host and port exist only once it is
        // bound.
        server.start();
        proxyTo(server);
        // UpdateCenter keeps the activity that made it: each test starts with a new app
        ReflectionHelpers.setStaticField(UpdateCenter.class, "instance", null);
    }

    @After
    public void tearDown() throws Exception {
        clearProxy();
        server.shutdown();
    }

    private void serveVersion(String versionName, int versionCode, boolean force) {
        server.enqueue(new MockResponse().setBody("{\"versionName\":\"" + versionName + "\",\"versionCode\":" + versionCode
                + ",\"updateMessage\":\"修复问题\",\"force\":" + force + ",\"apkUrl\":\"http://" + server.getHostName() + ":" + server.getPort() + "/apk/qhsw-1.1.apk"
                + "\",\"size\":0}"));
    }

    private WebViewActivity launchWithStorage() {
        // Both storage permissions are granted here; noCheckWithoutStoragePermission shows that
        // launching without them sends no check.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return launch(null);
    }

    /** Waits for the check's request and its answer on the main thread; returns the dialog it opened. */
    private Dialog checked() throws Exception {
        check = taken(server);
        // Not seeing a dialog is a valid outcome, for example when the app is up to date or the
        // server fails, so the wait ends after one second and then returns null.
        long settled = System.currentTimeMillis() + 1000;
        until(() -> showing() != null || System.currentTimeMillis() > settled);
        return showing();
    }

    private static Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog still returns a dialog after it is dismissed, so the isShowing test
        // keeps a dialog closed in an earlier step from counting.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Gives null for a view that is not VISIBLE, which lets tests assert that a button is
        // hidden, such as the cancel button on a forced update.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void checkAtStart() throws Exception {
        serveVersion("1.0.0", 1, false);
        launchWithStorage();
        // The first recorded request is the CONNECT tunnel, so the check goes over HTTPS through
        // the proxy; the version request itself comes after it.
        assertEquals("CONNECT update.example:443 HTTP/1.1", server.takeRequest(10, TimeUnit.SECONDS).getRequestLine());
        // A served 1.0.0 with versionCode 1 opens no dialog.
        assertNull(checked());
        assertTrue(check.getTlsVersion() != null && check.getPath().startsWith("/appres/apk/version2.json?v="));

        // A 500 answer must also leave no dialog open.
        server.enqueue(new MockResponse().setResponseCode(500));
        UpdateCenter.getInstance().checkUpdate();
        assertNull(checked());

        // The version name is unchanged but the code is 2, so a higher versionCode alone opens the
        // dialog; with force set, that dialog has no cancel button.
        serveVersion("1.0.0", 2, true);
        UpdateCenter.getInstance().checkUpdate();
        Dialog forced = checked();
        assertEquals("升级提示", text(forced, R.id.custom_dialog_title_textview));
        assertEquals("修复问题", text(forced, R.id.custom_dialog_message_textview));
        assertNull(text(forced, R.id.custom_dialog_cancel_button));
        forced.dismiss();

        // Here only the name is newer and the update is optional, so both cancel and confirm are
        // shown.
        serveVersion("1.1.0", 1, false);
        UpdateCenter.getInstance().checkUpdate();
        Dialog dialog = checked();
        assertEquals("取消", text(dialog, R.id.custom_dialog_cancel_button));
        assertEquals("更新", text(dialog, R.id.custom_dialog_confirm_button));
        dialog.dismiss();

        // Compared as strings, "1.10" sorts below "1.9", so the dialog appearing shows that names
        // are compared part by part as numbers (10 > 9).
        installed("1.9");
        serveVersion("1.10", 1, false);
        UpdateCenter.getInstance().checkUpdate();
        assertNotNull(checked());
    }

    private void installed(String versionName) {
        // Changes the versionName that Robolectric's package manager reports for the app.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo("com.mitetia.mobile").versionName = versionName;
    }

    @Test
    public void noCheckWithoutStoragePermission() throws Exception {
        launch(null);
        assertEquals("很遗憾您把权限禁用了", ShadowToast.getTextOfLatestToast());
        // Gives any background check time to reach the server before the test asserts that no
        // request arrived.
        Thread.sleep(300);
        assertEquals(0, server.getRequestCount());
    }

    /** 更新: the progress dialog starts DownloadService, which downloads the APK and asks to install it. */
    private Intent confirmUpdate() throws Exception {
        serveVersion("1.1.0", 1, false);
        launchWithStorage();
        // Confirm opens the progress dialog and starts DownloadService.
        checked().findViewById(R.id.custom_dialog_confirm_button).performClick();
        until(() -> true);
        // Robolectric records the service start without running it, so the tests build and drive
        // the service themselves.
        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    @Test
    public void downloadAndInstall() throws Exception {
        Intent service = confirmUpdate();
        Dialog progress = ShadowDialog.getLatestDialog();
        byte[] apk = new byte[25000];
        // The non-zero last byte makes a truncated or zero-filled file fail the byte comparison
        // below.
        apk[24999] = 7;
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(apk)));

        DownloadService downloader = Robolectric.buildService(DownloadService.class, service).create().get();
        // Runs the download directly on the test thread, so it has finished by the next line.
        downloader.onHandleIntent(service);
        until(() -> true);

        assertEquals("100%", text(progress, R.id.progress_dialog_percent));
        assertFalse(progress.isShowing());
        File file = new File(StorageUtils.getCacheDirectory(application), "qhsw-1.1.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent carries a content URI from the app's provider rather than a file
        // path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.mitetia.mobile.qhsw.provider", install.getData().getAuthority());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        Intent service = confirmUpdate();
        ShadowDialog.getLatestDialog().findViewById(R.id.progress_dialog_cancel_button).performClick();
        Intent stopped;
        // Other services may have been stopped too; skip them until DownloadService's stop shows
        // up.
        do {
            stopped = shadowOf(application).getNextStoppedService();
        } while (!stopped.getComponent().getClassName().equals(DownloadService.class.getName()));

        // Queued so that a download which still went ahead would get a body and leave a file
        // behind.
        server.enqueue(new MockResponse().setBody("apk"));
        DownloadService downloader = Robolectric.buildService(DownloadService.class, service).create().get();
        // onDestroy runs before onHandleIntent so the service is already stopped when the work
        // starts; the asserts require that it then writes no file and opens no installer.
        downloader.onDestroy();
        downloader.onHandleIntent(service);
        assertFalse(new File(StorageUtils.getCacheDirectory(application), "qhsw-1.1.apk").exists());
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void manualCheckFromThePage() throws Exception {
        WebViewActivity activity = launch(null);
        JavascriptBridge fsapp = fsapp(activity);

        serveVersion("1.0.0", 2, true);
        fsapp.postMessage("{\"taskId\":3,\"method\":\"checkUpdate\"}");
        Dialog dialog = checked();
        // The page's task 3 is answered with OK through the FXAPP callback.
        assertEquals("javascript:FXAPP.onSuccess(3,OK);", lastUrl(activity));
        // Unlike the forced dialog at launch, the one opened from the page still offers cancel.
        assertEquals("取消", text(dialog, R.id.custom_dialog_cancel_button));
        dialog.dismiss();

        serveVersion("1.0.0", 1, false);
        fsapp.postMessage("{\"taskId\":4,\"method\":\"checkUpdate\"}");
        assertNull(checked());
        // A manual check with nothing new shows a toast, while the check at launch stays silent.
        assertEquals("当前版本已经是最新版本", ShadowToast.getTextOfLatestToast());

        installed("1.9");
        serveVersion("1.10", 1, false);
        fsapp.postMessage("{\"taskId\":5,\"method\":\"checkUpdate\"}");
        assertNotNull(checked());
    }

    @Test
    public void customDialogAndLoadingDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        CustomDialog.CustomDialogListener listener = new CustomDialog.CustomDialogListener() {
            public void onShow() { events.add("show"); }
            public void onClickConfirm() { events.add("confirm"); }
            public void onClickCancel() { events.add("cancel"); }
            public void onCancel() { events.add("cancelled"); }
            public void onBackKeyDown() { events.add("back"); }
        };
        // 0 stands for closing with the back key instead of a button.
        int[] buttons = {R.id.custom_dialog_confirm_button, R.id.custom_dialog_cancel_button, 0};
        for (int button : buttons) {
            CustomDialog.show(activity, "标题", "内容", true, "否", "是", true, listener);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Lets the posted show callback run before the asserts.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("内容", text(dialog, R.id.custom_dialog_message_textview));
            if (button != 0) {
                dialog.findViewById(button).performClick();
            } else {
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        // Each close records its own event followed by "cancelled", so onCancel also fires after
        // confirm and after back.
        assertEquals("[show, confirm, cancelled, show, cancel, cancelled, show, back, cancelled]", events.toString());
        // An empty title, a null cancel text and an empty confirm text each fall back to the
        // default labels asserted below.
        CustomDialog.show(activity, "", "内容", true, null, "", true, listener);
        Dialog defaults = ShadowDialog.getLatestDialog();
        assertEquals("提示", text(defaults, R.id.custom_dialog_title_textview));
        assertEquals("取消", text(defaults, R.id.custom_dialog_cancel_button));
        assertEquals("确定", text(defaults, R.id.custom_dialog_confirm_button));
        // Checks that the confirm button uses the right-hand selector drawable.
        assertEquals(R.drawable.custom_dialog_button_right_selector,
                shadowOf(defaults.findViewById(R.id.custom_dialog_confirm_button).getBackground()).getCreatedFromResId());

        LoadingDialog loading = new LoadingDialog(activity);
        loading.setText("加载中");
        loading.show();
        assertTrue(loading.isShowing());
        assertEquals("加载中", text(loading, R.id.loading_text));
    }
}
