/*
 * Robolectric tests of how the app starts, through the launcher and WelcomeActivity into
 * WebViewActivity, and of how extras and links choose what the WebView loads. The tests seed
 * PreferencesUtils with a stored version and a welcome guide flag before launching, then read them
 * back to see what the start rewrote.
 */
package com.mitetia.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mitetia.mobile.activity.WebViewActivity;
import com.mitetia.mobile.util.PreferencesUtils;
import com.mitetia.mobile.view.FsWebView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static com.mitetia.mobile.AppHarness.INDEX;
import static com.mitetia.mobile.AppHarness.lastUrl;
import static com.mitetia.mobile.AppHarness.launch;
import static com.mitetia.mobile.AppHarness.webView;

/**
 * The app's start: the launcher opens WelcomeActivity, which hands on to WebViewActivity.
 * README's start command runs {@link #launcherOpensThePortal()}, which prints the route.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensThePortal() {
        // The stored version 0.9 is older than the installed 1.0.0, so the start is expected to
        // store the new name and code and clear the guide flag, as the last three assertions
        // check.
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
        // The stored name and code match the installed ones, so the start must leave the guide
        // flag untouched.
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
        // With a GET the params bundle is appended to the index's query, and the space in "a b" is
        // encoded as '+'.
        assertEquals(INDEX + "&token=a+b", lastUrl(launch(extras)));

        // postUrl is not recorded by Robolectric: the page is not loaded by GET
        assertNull(lastUrl(launch(new Intent(extras).putExtra("type", "post"))));
        // A one-element array serves as a mutable holder that the anonymous subclass below can
        // write to.
        final String[] body = new String[1];
        // The override captures the form body instead of loading it, so post's encoding can be
        // checked on its own.
        new FsWebView(RuntimeEnvironment.getApplication()) {
            @Override
            public void postUrl(String url, byte[] postData) {
                body[0] = new String(postData);
            }
        }.post(INDEX, Collections.singletonMap("token", "a&b=c+d %"));
        // Every reserved character is percent-encoded: '&' %26, '=' %3D, '+' %2B, '%' %25. The
        // space becomes %20 here, unlike the '+' used in the GET query above.
        assertEquals("token=a%26b%3Dc%2Bd%20%25", body[0]);
    }

    @Test
    public void portalLinkOpensItsPage() {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://etax.qinghai.chinatax.gov.cn/app/assets/news.html?id=7"));
        // The VIEW intent goes straight to WebViewActivity, with no WelcomeActivity in between,
        // and the linked page is expected to load as given.
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, link).setup();
        assertEquals("http://etax.qinghai.chinatax.gov.cn/app/assets/news.html?id=7", lastUrl(page.get()));
        // back in the app after going on to another page: the link is not loaded again
        webView(page.get()).loadUrl(INDEX);
        // The pause and resume stand for leaving the app and coming back. The last URL must stay
        // the index, so resuming must not reload the intent's link.
        page.pause().resume();
        assertEquals(INDEX, lastUrl(page.get()));
    }
}
