/*
 * A WebView that on construction turns on JavaScript, DOM storage, cookies and caching (the cache
 * mode taken from an app setting) and installs clients that pass page start and finish, progress,
 * title, main-frame errors, navigation choices and file-chooser requests to one
 * WebViewStatusListener. Requests whose path matches an asset in the app, optionally renamed
 * through UrlMap, are answered from the assets instead of the network. get adds parameters to the
 * query string, post sends them as a form-encoded body, and both keep the last map for getParams.
 * The clients call statusListener directly, so setStatusListener has to run before the first page
 * load.
 */
package com.mitetia.mobile.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetia.mobile.constant.UrlMap;
import com.mitetia.mobile.util.AppUtils;
import com.orhanobut.logger.Logger;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 自定义WebView
 */
public class FsWebView extends WebView {

    /**
     * Last map passed to get or post; null when none was given or nothing was loaded through them.
     */
    private Map<String, String> params;

    /**
     * Public, and also set through setStatusListener; every client callback below uses it.
     */
    public WebViewStatusListener statusListener;

    /**
     * Kept for opening assets and starting the download activity.
     */
    public Context context;

    public FsWebView(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    /**
     * Both constructors run the same init, so views made from XML and from code are set up alike.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public FsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {

        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_DEFAULT lets the cache serve valid entries; LOAD_NO_CACHE fetches every resource
        // from the network.
        webSettings.setCacheMode(AppUtils.isWebCacheEnable(context) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setSavePassword(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(context.getApplicationContext().getCacheDir().getAbsolutePath());
        // Pages and servers see the platform's default agent followed by a space and this token.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " FORESEE");
        // setMixedContentMode exists only from API 21, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);//隐藏放大缩小控制按钮
        }

        // Above ECLAIR_MR1 means API 8 and later; the app cache size 8388608 is 8 × 1024 × 1024
        // bytes, 8 MiB.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webSettings.setDomStorageEnabled(true);
            webSettings.setAppCacheMaxSize(8388608L);
            webSettings.setAppCachePath(context.getApplicationContext().getCacheDir().getAbsolutePath());
            webSettings.setAllowFileAccess(true);
            webSettings.setAppCacheEnabled(true);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView and only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                statusListener.onPageFinished();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                statusListener.onPageStarted();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.d(errorCode + "-" + description + "-" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                statusListener.onReceivedError(errorCode);
            }

            // This overload can tell the main frame apart, so a failing image or script does not
            // report an error to the listener; the older overload above reports every failure it
            // is given.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    Logger.d(error.getErrorCode() + "-" + error.getDescription() + "-" + request.getUrl().toString());
                    super.onReceivedError(view, request, error);
                    statusListener.onReceivedError(error.getErrorCode());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP status codes such as 404 go to the same onReceivedError as network errors,
                // so the listener receives both the negative WebViewClient error codes and
                // positive HTTP codes.
                if (request.isForMainFrame()) {
                    Logger.d(errorResponse.getStatusCode() + "-" + request.getUrl().toString());
                    super.onReceivedHttpError(view, request, errorResponse);
                    statusListener.onReceivedError(errorResponse.getStatusCode());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The listener returns true to handle the URL itself; otherwise the view loads it
                // here. Returning true always means the platform's default navigation never runs.
                if (!statusListener.onShouldOverrideUrlLoading(url)) {
                    view.loadUrl(url);
                }
                return true;
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Removes a fixed host prefix, then the query and fragment, e.g. that prefix plus
                // "/js/a.js?v=2#x" becomes "/js/a.js". Because the checks use > 0, a "?" or "#" at
                // index 0 is kept.
                String aUrl = url.replaceFirst("http://portal.example", "");
                if (aUrl.indexOf("?") > 0) {
                    aUrl = aUrl.substring(0, aUrl.indexOf("?"));
                }
                if (aUrl.indexOf("#") > 0) {
                    aUrl = aUrl.substring(0, aUrl.indexOf("#"));
                }
                WebResourceResponse resourceResponse = getLocalResourceResponse(aUrl);
                if (resourceResponse == null) {
                    resourceResponse = super.shouldInterceptRequest(view, url);
                }
                return resourceResponse;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                // The Uri path already excludes host, query and fragment, so no stripping is
                // needed here.
                WebResourceResponse resourceResponse = getLocalResourceResponse(request.getUrl().getPath());
                if (resourceResponse == null) {
                    resourceResponse = super.shouldInterceptRequest(view, request);
                }
                return resourceResponse;
            }

            // Serves the path from the app's assets if present; returns null otherwise
            private WebResourceResponse getLocalResourceResponse(String url) {
                WebResourceResponse response = null;
                try {
                    // UrlMap can redirect a path to a different asset name; unmapped paths are
                    // used as they are.
                    if (UrlMap.urlMap.containsKey(url)) {
                        url = UrlMap.urlMap.get(url);
                    }
                    // Asset names are relative, so one leading slash is dropped, e.g. "/js/a.js"
                    // becomes "js/a.js".
                    if(url.startsWith("/")){
                        url = url.replaceFirst("/","");
                    }
                    // open throws when no such asset exists; the catch then leaves null, and the
                    // caller falls back to the normal network load.
                    InputStream is = context.getAssets().open(url);
                    // The MIME type is looked up from the file extension and UTF-8 is declared for
                    // every asset served.
                    response = new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)), "UTF-8", is);
                } catch (Exception e) {

                }
                return response;
            }
        });

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // let the user download using system apps
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Hands the download URL to any app that handles ACTION_VIEW; the user agent, MIME
                // type and length are not used.
                context.startActivity(intent);
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                statusListener.onProgressChanged(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                statusListener.onReceivedTitle(title);
            }

            // These openFileChooser forms are not in the public WebChromeClient API, so they carry
            // no @Override; older platform WebViews call them by these signatures.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                statusListener.openFileChooser(uploadMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
                // Returning true tells the WebView the app will answer the callback; the listener
                // must eventually call onReceiveValue, with null when nothing is picked.
                statusListener.openFileChooser5(uploadMsg);
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                statusListener.openFileChooser(uploadMsg);

            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                statusListener.openFileChooser(uploadMsg);
            }
        });
    }

    /**
     * Each entry adds "?" if the URL has none yet, otherwise "&", e.g. "p" with {x: "1 2"} becomes
     * "p?x=1+2", since URLEncoder turns a space into "+".
     */
    public void get(String url, Map<String, String> params) {
        this.params = params;
        if (params != null) {
            try {
                StringBuilder newUrl = new StringBuilder(url);
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (newUrl.toString().contains("?")) {
                        newUrl.append("&");
                    } else {
                        newUrl.append("?");
                    }
                    newUrl
                            .append(entry.getKey())
                            .append("=")
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                url = newUrl.toString();
            } catch (UnsupportedEncodingException e) {
            }
        }
        loadUrl(url);
    }

    /**
     * Builds an "&"-joined body and drops the leading "&", e.g. {a: "1", b: "x y"} gives
     * "a=1&b=x%20y", as Uri.encode writes a space as %20; pair order follows the map's iteration
     * order.
     */
    public void post(String url, Map<String, String> params) {
        this.params = params;
        StringBuilder paramsSB = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                paramsSB
                        .append("&")
                        .append(entry.getKey())
                        .append("=")
                        .append(Uri.encode(entry.getValue()));
            }
            if (paramsSB.length() > 0) {
                paramsSB = new StringBuilder(paramsSB.substring(1));
            }
        }
        // With null or empty params the body is an empty byte array.
        postUrl(url, paramsSB.toString().getBytes());
    }

    public void setStatusListener(WebViewStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public interface WebViewStatusListener {
        void onPageFinished();

        void onPageStarted();

        void onProgressChanged(int newProgress);

        void onReceivedTitle(String title);

        void onReceivedError(int errorCode);

        /**
         * Return true when the listener handles the URL itself and the view should not load it.
         */
        boolean onShouldOverrideUrlLoading(String url);

        void openFileChooser(ValueCallback<Uri> uploadMsg);

        /**
         * Receives the array callback from onShowFileChooser; openFileChooser gets the single-Uri
         * callback from the older paths.
         */
        void openFileChooser5(ValueCallback<Uri[]> filePathCallback);
    }

    public Map<String, String> getParams() {
        return params;
    }
}
