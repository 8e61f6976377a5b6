package com.mitetia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.mitetia.mobile.activity.WebViewActivity;
import com.mitetia.mobile.activity.WelcomeActivity;
import com.mitetia.mobile.javascript.JavascriptBridge;
import com.mitetia.mobile.network.FsClient;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
        // This is the manifest's launcher intent, so the test starts from the same activity a
        // device would.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mitetia.mobile");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // WelcomeActivity must hand on and finish itself; a launch that stays on the welcome
        // screen fails here.
        assertTrue(welcome.isFinishing());
        // The caller's extras and data are laid over the intent that WelcomeActivity built. Extras
        // without data set the data to null.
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
        // The deadline is 10 seconds. The looper is idled before each check, so a condition that
        // is already true returns after one idle.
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
        // `until(() -> true)` only idles the looper once, so a startActivityForResult posted to
        // the main thread is recorded before it is read.
        until(() -> true);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, resultCode, data);
        // Idles again so that work posted by the result handler has run before the caller asserts.
        until(() -> true);
        return started;
    }

    /** The fixed hosts' certificate, which the local server shows for them. */
    private static final HeldCertificate HOSTS = new HeldCertificate.Builder()
            .addSubjectAlternativeName("etax.qinghai.chinatax.gov.cn").addSubjectAlternativeName("update.example").build();

    /**
     * Sends the requests to fixed hosts (the portal, the update server) to the local server, which answers their
     * proxy tunnel and speaks TLS in it; FsClient trusts its certificate.
     */
    public static void proxyTo(MockWebServer server) {
        // Only https URLs follow these properties. clearProxy must undo them, or later tests keep
        // tunnelling here.
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        HandshakeCertificates certificates = new HandshakeCertificates.Builder().heldCertificate(HOSTS)
                .addTrustedCertificate(HOSTS.certificate()).build();
        // `true` makes the server expect a CONNECT tunnel before the TLS handshake.
        server.useHttps(certificates.sslSocketFactory(), true);
        server.setDispatcher(new QueueDispatcher() {
            @Override
            public MockResponse peek() {
                // The server consults peek before each request. Always answering with an upgrade
                // lets the tunnel switch to TLS whatever is queued.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // CONNECT never takes a queued response, so enqueued answers stay for the requests
                // inside the tunnel.
                return request.getMethod().equals("CONNECT") ? peek() : super.dispatch(request);
            }
        });
        // Replaces the FsClient singleton, so every later getInstance() trusts the local
        // certificate.
        ReflectionHelpers.setStaticField(FsClient.class, "instance",
                FsClient.getInstance().newBuilder().sslSocketFactory(certificates.sslSocketFactory()).build());
    }

    /** The next request but the tunnel's CONNECT. */
    public static RecordedRequest taken(MockWebServer server) throws InterruptedException {
        RecordedRequest request;
        do {
            // takeRequest returns null after the 10-second wait, so a missing request ends in a
            // NullPointerException on the next line.
            request = server.takeRequest(10, TimeUnit.SECONDS);
        } while (request.getMethod().equals("CONNECT"));
        return request;
    }

    public static void clearProxy() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }
}
