/*
 * Tests of FsClient's request building and calls against a local MockWebServer. They cover GET,
 * form, JSON and multipart bodies, parsing into String or data classes, gzip, common interceptors,
 * callbacks on the main thread, error codes and cookies. Requests to the portal go through
 * proxyTo, which replaces FsClient's singleton and sets proxy system properties, so tearDown
 * clears those properties before the server stops.
 */
package com.mitetia.mobile.network;

import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;

import com.mitetia.mobile.data.Signature;
import com.mitetia.mobile.network.builtin.DefaultCookieJar;
import com.mitetia.mobile.network.builtin.Interceptors;
import com.mitetia.mobile.network.cookie.PersistentCookieJar;
import com.mitetia.mobile.network.cookie.cache.SetCookieCache;
import com.mitetia.mobile.network.cookie.persistence.SharedPrefsCookiePersistor;
import com.mitetia.mobile.network.internal.Callback;
import com.mitetia.mobile.update.UpdateInfo;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.GzipSink;
import okio.Okio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static com.mitetia.mobile.AppHarness.clearProxy;
import static com.mitetia.mobile.AppHarness.launch;
import static com.mitetia.mobile.AppHarness.proxyTo;
import static com.mitetia.mobile.AppHarness.taken;
import static com.mitetia.mobile.AppHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FsClientTest {

    /**
     * The portal's base, used as the cookie URL in the cookie tests.
     */
    private static final HttpUrl PORTAL = HttpUrl.parse("http://etax.qinghai.chinatax.gov.cn/app");

    private MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        clearProxy();
        server.shutdown();
    }

    /**
     * Absolute URLs on the local server bypass the portal's base URL.
     */
    private String local(String path) {
        return server.url(path).toString();
    }

    @Test
    public void requestsAndResults() throws Exception {
        FsClient client = FsClient.getInstance();
        server.enqueue(new MockResponse().setBody("hello"));
        // The query parameter's space is encoded as '+', and execute runs the call synchronously
        // on this thread.
        Response<String> text = client.url(local("/text")).get().addQueryParameter("q", "a b")
                .addHeader("X-App", "fs").<String>makeCall(String.class).execute();
        assertEquals("hello", text.getResult());
        RecordedRequest request = server.takeRequest();
        assertEquals("/text?q=a+b", request.getPath());
        assertEquals("fs", request.getHeader("X-App"));

        // The Signature is read from the data member of the envelope, giving the key "k1".
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"key\":\"k1\"}}"));
        Response<Signature> signature = client.url(local("/sign"))
                .post(Collections.singletonMap("user", "u1")).<Signature>makeCall(Signature.class).execute();
        assertEquals("k1", signature.getResult().getKey());
        // Posting a Map sends it form-encoded, as user=u1.
        assertEquals("user=u1", server.takeRequest().getBody().readUtf8());

        // The body is gzip-compressed and has no data envelope, yet it must still parse into
        // UpdateInfo once decompressed.
        Buffer gzipped = new Buffer();
        try (okio.BufferedSink sink = Okio.buffer(new GzipSink(gzipped))) {
            sink.writeUtf8("{\"versionName\":\"2.0\",\"versionCode\":3}");
        }
        server.enqueue(new MockResponse().setBody(gzipped).addHeader("Content-Encoding", "gzip"));
        // Posting a List sends it as a JSON array with a JSON content type.
        Response<UpdateInfo> info = client.url(local("/json")).post(Collections.singletonList("a"))
                .<UpdateInfo>makeCall(UpdateInfo.class).execute();
        assertEquals("2.0", info.getResult().getVersionName());
        assertEquals(3, info.getResult().getVersionCode());
        request = server.takeRequest();
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("[\"a\"]", request.getBody().readUtf8());

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "upload.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("file body");
        }
        server.enqueue(new MockResponse().setBody("ok"));
        // uploadFile sends a multipart body: the file as a part named "file" with its own file
        // name, plus each form field.
        client.url(local("/upload")).uploadFile(file, "file", Collections.singletonMap("id", "7"))
                .makeCall(String.class).execute();
        String multipart = server.takeRequest().getBody().readUtf8();
        assertTrue(multipart.contains("name=\"file\"; filename=\"upload.txt\""));
        assertTrue(multipart.contains("file body"));
        assertTrue(multipart.contains("name=\"id\""));

        // a relative url goes to the portal's base URL, over TLS
        proxyTo(server);
        server.enqueue(new MockResponse().setBody("portal"));
        assertEquals("portal", FsClient.getInstance().url("/page").get().<String>makeCall(String.class).execute().getResult());
        // The first recorded request is the proxy tunnel's CONNECT to port 443, so the relative
        // URL was resolved against the portal's https base.
        assertEquals("CONNECT etax.qinghai.chinatax.gov.cn:443 HTTP/1.1", server.takeRequest().getRequestLine());
        // The relative path is appended after the base's "/app" segment.
        assertEquals("/app/page", server.takeRequest().getPath());
    }

    @Test
    public void commonInterceptorReachesNewClients() throws Exception {
        // The interceptor is registered statically, and a client built afterwards with a new
        // Builder is expected to apply it.
        FsClient.addCommonInterceptor(new Interceptors.DefaultInterceptor() {
            @Override
            public Request interceptRequest(Request request) {
                return request.newBuilder().header("X-Common", "1").build();
            }
        });
        server.enqueue(new MockResponse());
        new FsClient.Builder().build().url(local("/c")).get().makeCall(String.class).execute();
        assertEquals("1", server.takeRequest().getHeader("X-Common"));
    }

    @Test
    public void enqueueAnswersOnTheMainThread() throws Exception {
        // This body has no code member, and the key is still read from data.
        server.enqueue(new MockResponse().setBody("{\"data\":{\"key\":\"k2\"}}"));
        final AtomicReference<Object> answer = new AtomicReference<>();
        FsClient.getInstance().url(local("/sign")).get().<Signature>makeCall(Signature.class)
                .enqueue(new Callback<Signature>() {
                    @Override
                    public void success(Signature result) {
                        // The key is recorded only if the callback runs on the main looper; any
                        // other thread records "off main".
                        answer.set(Looper.myLooper() == Looper.getMainLooper() ? result.getKey() : "off main");
                    }

                    @Override
                    public void error(ErrorInfo error) {
                        answer.set(error);
                    }
                });
        // until drains the main looper, where the callback is delivered.
        until(() -> answer.get() != null);
        assertEquals("k2", answer.get());
    }

    @Test
    public void errors() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        Response<String> notFound = FsClient.getInstance().url(local("/x")).get().<String>makeCall(String.class).execute();
        assertFalse(notFound.isSuccess());
        assertEquals(404, notFound.getError().getCode());
        // A 4xx status reports "Client Error" as its ext.
        assertEquals("Client Error", notFound.getError().getExt());

        // A 500 reached through enqueue comes back through error with that status code.
        server.enqueue(new MockResponse().setResponseCode(500));
        final AtomicReference<ErrorInfo> error = new AtomicReference<>();
        FsClient.getInstance().url(local("/x")).get().<String>makeCall(String.class).enqueue(new Callback<String>() {
            @Override
            public void success(String result) {
            }

            @Override
            public void error(ErrorInfo e) {
                error.set(e);
            }
        });
        until(() -> error.get() != null);
        assertEquals(500, error.get().getCode());

        // The URL is taken while the server still runs. After shutdown the refused connection must
        // come back as ErrorInfo.EXCEPTION rather than as a thrown exception.
        String closed = local("/x");
        server.shutdown();
        Response<String> failed = FsClient.getInstance().url(closed).get().<String>makeCall(String.class).execute();
        assertEquals(ErrorInfo.EXCEPTION, failed.getError().getCode());

        Call<String> unbuildable = FsClient.getInstance().url("http://").get().makeCall(String.class);
        unbuildable.cancel();
        assertFalse(unbuildable.isCanceled());
        assertEquals(ErrorInfo.EXCEPTION, ((Call<String>) unbuildable.clone()).execute().getError().getCode());
    }

    @Test
    public void webViewCookiesGoWithPortalRequests() throws Exception {
        // one Application per process in the app: its jar is the one that FsClient holds
        ReflectionHelpers.setStaticField(DefaultCookieJar.class, "cookieJar",
                FsClient.getInstance().client().cookieJar());
        // The cookie is set only in the WebView's CookieManager, before the launch.
        CookieManager.getInstance().setCookie(PORTAL.toString(), "JSESSIONID=abc");
        launch(null);
        // proxyTo comes after the launch, and the Cookie header on the portal request shows that
        // the WebView's cookie reached FsClient's jar.
        proxyTo(server);
        server.enqueue(new MockResponse().setBody("ok"));
        FsClient.getInstance().url("/data").get().makeCall(String.class).execute();
        assertEquals("JSESSIONID=abc", taken(server).getHeader("Cookie"));
    }

    @Test
    public void cookiesWithAnExpiryOutliveTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        // An in-memory cache over a SharedPreferences persistor.
        PersistentCookieJar jar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
        // Four cookies: one kept, one replaced below, one already expired and one session cookie
        // with no expiry.
        jar.saveFromResponse(PORTAL, Arrays.asList(
                Cookie.parse(PORTAL, "kept=1; Max-Age=3600"),
                Cookie.parse(PORTAL, "replaced=old; Max-Age=3600"),
                Cookie.parse(PORTAL, "expired=1; Expires=Thu, 01 Jan 2015 00:00:00 GMT"),
                Cookie.parse(PORTAL, "session=1")));
        // A cookie with the same name, domain and path replaces the stored one.
        jar.saveFromResponse(PORTAL, Collections.singletonList(Cookie.parse(PORTAL, "replaced=new; Max-Age=3600")));

        // A new jar over the same preferences stands for a restart. Only the unexpired cookies
        // with an expiry survive, and replaced holds its new value.
        PersistentCookieJar restarted = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
        assertEquals("[kept=1, replaced=new]", names(restarted.loadForRequest(PORTAL)));
        // Exactly two entries are persisted, so the expired and the session cookies were never
        // written.
        assertEquals(2, context.getSharedPreferences("CookiePersistence", 0).getAll().size());
        // Cookies are matched by host, so another host gets none.
        assertEquals("[]", names(restarted.loadForRequest(HttpUrl.parse("http://other.example/"))));

        // clear must also empty the persisted store, as a further fresh jar shows.
        restarted.clear();
        assertEquals("[]", names(new PersistentCookieJar(new SetCookieCache(),
                new SharedPrefsCookiePersistor(context)).loadForRequest(PORTAL)));
    }

    /**
     * The pairs are sorted, so the comparison does not depend on the jar's order.
     */
    private static String names(List<Cookie> cookies) {
        List<String> names = new ArrayList<>();
        for (Cookie cookie : cookies) {
            names.add(cookie.name() + "=" + cookie.value());
        }
        Collections.sort(names);
        return names.toString();
    }
}
