package com.mitetia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.mitetia.mobile.activity.WebViewActivity;
import com.mitetia.mobile.activity.WelcomeActivity;
import com.mitetia.mobile.javascript.JavascriptBridge;

import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers shared by the tests: the app's launch, the WebView's last page, waiting, the proxy.
 */
public class AppHarness {

    /** The portal's index, the page that the app opens. */
    public static final String INDEX = "http://etax.qinghai.chinatax.gov.cn/app/assets/portal/index.html?FxAppId=YOUR_FX_APP_ID";

    /** Starts the app as the launcher does and returns the WebViewActivity that it opens. */
    public static WebViewActivity launch(Intent extras) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mitetia.mobile");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertTrue(welcome.isFinishing());
        if (extras != null) next.putExtras(extras).setData(extras.getData());
        return Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
    }

    public static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.web_fswebview);
    }

    /** The bridge that the portal's pages call as fsapp. */
    public static JavascriptBridge fsapp(Activity activity) {
        return (JavascriptBridge) shadowOf(webView(activity)).getJavascriptInterface("fsapp");
    }

    public static String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds (work threads post their results to it). */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Answers the activity that was started for result, as that activity would. */
    public static Intent answerStarted(Activity activity, int resultCode, Intent data) throws Exception {
        until(() -> true);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, resultCode, data);
        until(() -> true);
        return started;
    }

    /** Sends the requests to fixed hosts (the portal, the update server) to the local server. */
    public static void proxyTo(MockWebServer server) {
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    public static void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
