package com.mitetia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.mitetia.mobile.activity.WebViewActivity;
import com.mitetia.mobile.activity.WelcomeActivity;
import com.mitetia.mobile.util.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the launcher opens WelcomeActivity, which hands on to WebViewActivity.
 * README's start command runs {@link #launch()}, which prints each step.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static final String INDEX = "http://etax.qinghai.chinatax.gov.cn/app/assets/portal/index.html?FxAppId=YOUR_FX_APP_ID";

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

    static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.web_fswebview);
    }

    static String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void launch() {
        PreferencesUtils.getInstance().putString("version_name", "0.9");
        PreferencesUtils.getInstance().putString("is_show_welcome_guide", "true");
        WebViewActivity activity = launch(null);
        System.out.println("launcher -> WelcomeActivity -> " + activity.getClass().getSimpleName()
                + ", loading " + lastUrl(activity));
        assertEquals(INDEX, lastUrl(activity));
        assertFalse(activity.getSupportActionBar().isShowing());
        PreferencesUtils preferences = PreferencesUtils.getInstance();
        assertEquals("1.0.0", preferences.getString("version_name"));
        assertEquals(1, preferences.getInt("version_code"));
        assertEquals("", preferences.getString("is_show_welcome_guide"));
    }

    @Test
    public void sameVersionKeepsWelcomeGuide() {
        PreferencesUtils.getInstance().putString("version_name", "1.0.0");
        PreferencesUtils.getInstance().putInt("version_code", 1);
        PreferencesUtils.getInstance().putString("is_show_welcome_guide", "true");
        launch(null);
        assertEquals("true", PreferencesUtils.getInstance().getString("is_show_welcome_guide"));
    }

    @Test
    public void getAppendsParamsAndPostDoesNot() {
        Bundle params = new Bundle();
        params.putString("token", "a b");
        Intent extras = new Intent().putExtra("params", params);
        assertEquals(INDEX + "&token=a+b", lastUrl(launch(extras)));

        // postUrl is not recorded by Robolectric: the page is not loaded by GET
        assertNull(lastUrl(launch(new Intent(extras).putExtra("type", "post"))));
    }

    @Test
    public void portalLinkOpensItsPage() {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://etax.qinghai.chinatax.gov.cn/app/assets/news.html?id=7"));
        assertEquals("http://etax.qinghai.chinatax.gov.cn/app/assets/news.html?id=7", lastUrl(launch(link)));
    }
}
