/*
 * Robolectric tests of WebViewActivity after a launch through the harness. They cover progress and
 * error pages, link and download handling, local substitutes for portal pages, the back key, the
 * page's file chooser and the background warning service. Each test gets a fresh activity from
 * setUp and drives the WebView's clients through ShadowWebView, calling their callbacks as the
 * WebView would. Work that the activity posts is run by draining the main looper with until.
 */
package com.mitetia.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.mitetia.mobile.R;
import com.mitetia.mobile.constant.UrlMap;
import com.mitetia.mobile.security.AppStatusService;
import com.mitetia.mobile.util.FileCopyUtils;

import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static com.mitetia.mobile.AppHarness.INDEX;
import static com.mitetia.mobile.AppHarness.answerStarted;
import static com.mitetia.mobile.AppHarness.lastUrl;
import static com.mitetia.mobile.AppHarness.launch;
import static com.mitetia.mobile.AppHarness.until;
import static com.mitetia.mobile.AppHarness.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * A portal page other than the index, so back-key and error handling can tell it apart from
     * the start page.
     */
    private static final String PAGE = "http://etax.qinghai.chinatax.gov.cn/app/assets/portal/tax.html";

    private Application application = RuntimeEnvironment.getApplication();
    private WebViewActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void setUp() {
        activity = launch(null);
        webView = webView(activity);
        shadowWebView = shadowOf(webView);
    }

    /**
     * Only the URL and the main-frame flag vary. The error handling is expected to react to
     * failures of the main frame and ignore those of a page's resources.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void loadStateAndErrorPage() {
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.web_progressbar);
        // The first report of 30 shows as 30, but the next report of 50 is expected to show as 70,
        // so the bar does not just copy the reported value.
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 30);
        assertEquals(30, progressBar.getProgress());
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 50);
        assertEquals(70, progressBar.getProgress());
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        // At 80 the bar is expected to be hidden; a new page start shows it again and page finish
        // hides it.
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 80);
        assertEquals(View.GONE, progressBar.getVisibility());
        shadowWebView.getWebViewClient().onPageStarted(webView, PAGE, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        shadowWebView.getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(View.GONE, progressBar.getVisibility());

        activity.findViewById(R.id.web_refresh).performClick();
        assertEquals(1, shadowWebView.getReloadInvocations());

        WebViewClient client = shadowWebView.getWebViewClient();
        // A 404 for an image, not the main frame, must not replace the page, so nothing is loaded
        // with loadDataWithBaseURL.
        client.onReceivedHttpError(webView, request(PAGE + "/icon.png", false), new WebResourceResponse("image/png", "UTF-8", 404, "Not Found", null, null));
        assertNull(shadowWebView.getLastLoadDataWithBaseURL());
        // A 502 on the main frame is expected to load an error page whose HTML names the status
        // code.
        client.onReceivedHttpError(webView, request(PAGE, true), new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", null, null));
        assertTrue(shadowWebView.getLastLoadDataWithBaseURL().data.contains("错误码：502"));
        // The older onReceivedError form, with a network error code of -2, also loads the error
        // page with that code.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertTrue(shadowWebView.getLastLoadDataWithBaseURL().data.contains("错误码：-2"));
    }

    @Test
    public void links() throws Exception {
        WebViewClient client = shadowWebView.getWebViewClient();
        // A non-http scheme is handed to the system as an ACTION_VIEW intent, and true tells the
        // WebView not to load it itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?id=1"));
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("weixin://wap/pay?id=1", pay.getDataString());
        // A portal page also returns true but is loaded in the same WebView, and no activity is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(webView, PAGE));
        assertEquals(PAGE, lastUrl(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The download is started from the application context, so it is looked up on the
        // application's shadow, not the activity's.
        shadowWebView.getDownloadListener().onDownloadStart(PAGE + "/form.pdf", "", "", "application/pdf", 10);
        assertEquals(PAGE + "/form.pdf", shadowOf(application).getNextStartedActivity().getDataString());

        // UrlMap.urlMap is static and shared by all tests. The entry maps a request path to an
        // asset file, and the finally block removes it so later tests see an empty map.
        UrlMap.urlMap.put("/app/assets/portal/fail.html", "error.html");
        try {
            // The mapped path is answered from the asset as text/html. The "{error_code}"
            // placeholder in its text shows that the error page template was served.
            WebResourceResponse local = client.shouldInterceptRequest(webView, request(PAGE.replace("tax", "fail"), true));
            assertEquals("text/html", local.getMimeType());
            assertTrue(FileCopyUtils.copyToString(new InputStreamReader(local.getData())).contains("{error_code}"));
            // A path with no entry returns null, so the WebView fetches it from the network as
            // usual.
            assertNull(client.shouldInterceptRequest(webView, request(PAGE, true)));
        } finally {
            UrlMap.urlMap.clear();
        }
    }

    /**
     * onKeyDown is called directly, without key dispatch, so only the activity's own handling
     * runs.
     */
    private void pressBack() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKey() {
        webView.loadUrl(PAGE);
        // When the WebView can go back, the back key steps back in history instead of leaving.
        shadowWebView.setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());

        webView.loadUrl(INDEX);
        // On the index the first press only shows a toast. The second press finishes the activity
        // and is expected to load a script that selects the first tab.
        pressBack();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
        assertEquals("javascript:FXUI.setIndexTab(0);", lastUrl(activity));
    }

    /** Opens the page's file chooser, presses a button of photo_dialog and returns what the page receives. */
    private AtomicReference<Uri[]> choose(int button) {
        // The AtomicReference lets the anonymous callback publish what the page receives. It stays
        // null until the callback runs.
        final AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // The file chooser params are passed as null, so the activity must not need them to show
        // photo_dialog.
        shadowWebView.getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen.set(value);
            }
        }, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Each button of the dialog must also dismiss it, as the next assertion checks.
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        return chosen;
    }

    /** The device's media provider, which the platform asks to scan a camera intent's file:// output. */
    public static class MediaProvider extends ContentProvider {
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return out;
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    public void fileUpload() throws Exception {
        // Closing the dialog, or picking from the gallery before any permission is granted,
        // answers the page with an empty array.
        assertEquals("[]", Arrays.toString(choose(R.id.photo_dialog_close_button).get()));
        assertEquals("[]", Arrays.toString(choose(R.id.photo_dialog_gallery_button).get()));

        // With the camera and storage permissions granted, the gallery button starts an
        // ACTION_PICK for result.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AtomicReference<Uri[]> picked = choose(R.id.photo_dialog_gallery_button);
        Uri image = Uri.parse("content://media/external/images/media/7");
        // answerStarted answers the pending pick with the image's Uri, and the page then receives
        // an array with just that Uri.
        assertEquals(Intent.ACTION_PICK, answerStarted(activity, Activity.RESULT_OK, new Intent().setData(image)).getAction());
        assertEquals("[" + image + "]", Arrays.toString(picked.get()));

        picked = choose(R.id.photo_dialog_gallery_button);
        // A cancelled pick again gives the page an empty array.
        answerStarted(activity, Activity.RESULT_CANCELED, null);
        assertEquals("[]", Arrays.toString(picked.get()));

        // The provider must be in place before the capture button is pressed.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        AtomicReference<Uri[]> captured = choose(R.id.photo_dialog_capture_button);
        // The capture intent is only started once the main looper has run.
        until(() -> true);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        // The capture is expected to create one file named IMG followed by digits and .jpg under
        // DCIM/Camera before the camera answers.
        File[] photos = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera")
                .listFiles((dir, name) -> name.matches("IMG\\d+\\.jpg"));
        assertEquals(1, photos.length);
        Uri output = Uri.fromFile(photos[0]);
        // The camera answers RESULT_OK with no data, so the page is expected to receive the output
        // file's file Uri, not the provider's content Uri.
        answerStarted(activity, Activity.RESULT_OK, null);
        assertEquals("[" + output + "]", Arrays.toString(captured.get()));
    }

    @Test
    public void backgroundWarning() throws Exception {
        // A second activity on the same intent gives a controller whose pause and resume this test
        // drives.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class,
                activity.getIntent()).setup();
        // Services started by setUp's launch are cleared, so the next started service is the one
        // that pause causes.
        shadowOf(application).clearStartedServices();
        // Pausing is expected to start AppStatusService, with the app's package name as the
        // packageName extra.
        controller.pause();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(AppStatusService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.mitetia.mobile", started.getStringExtra("packageName"));

        // The fake process list shows the app's own process in the foreground.
        ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.mitetia.mobile";
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        ShadowToast.reset();
        // Robolectric does not run started services by itself, so the service is built and given
        // the started intent here.
        Robolectric.buildService(AppStatusService.class, started).create().startCommand(0, 1);
        // The sleep gives the service's checks time to run, and until then drains the main looper.
        // No toast is expected while the app is in the foreground.
        Thread.sleep(300);
        until(() -> true);
        assertNull(ShadowToast.getTextOfLatestToast());
        // An empty process list means the app is no longer in the foreground, and the warning
        // toast is expected once the service notices.
        shadowOf(manager).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("青海税务被切到后台运行\n请确认当前环境是否安全", ShadowToast.getTextOfLatestToast());

        // Resuming the activity is expected to stop the service.
        controller.resume();
        Intent stopped = shadowOf(application).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(AppStatusService.class.getName(), stopped.getComponent().getClassName());
    }
}
