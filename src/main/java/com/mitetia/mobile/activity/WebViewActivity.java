/*
 * Shows the app's web content in an FsWebView and ties it to native features. On create it loads a
 * deep-link URI from the intent data if one is present; otherwise it loads the home page by GET or
 * POST with the extras bundled under "params". After each page finishes, the WebView's cookies are
 * copied into the OkHttp cookie jar. When the page asks for a file, the pending chooser callback
 * is stored, a camera-or-gallery dialog is shown, and every outcome hands the callback a result
 * and clears it. The back key walks page history, or needs two presses within two seconds to exit.
 */
package com.mitetia.mobile.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mitetia.mobile.R;
import com.mitetia.mobile.constant.Constants;
import com.mitetia.mobile.javascript.JavascriptBridge;
import com.mitetia.mobile.network.builtin.DefaultCookieJar;
import com.mitetia.mobile.update.UpdateCenter;
import com.mitetia.mobile.util.FileCopyUtils;
import com.mitetia.mobile.util.FileUtils;
import com.mitetia.mobile.util.UIUtils;
import com.mitetia.mobile.view.FsWebView;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import rx_activity_result2.RxActivityResult;

public class WebViewActivity extends BaseActivity {

    private ProgressBar progressBar;
    private FsWebView webView;
    private File photoDirectory;
    private String url;
    private String type;

    /**
     * Set by doCapture just before the camera starts; onCaptureActivityResult checks that this
     * file exists before delivering it.
     */
    private File mCurrentPhotoFile;

    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first such
     * press always shows the toast.
     */
    private long exitTime = 0;
    private Date pauseDate;

    /**
     * Pending file-chooser callbacks, one taking a single Uri and one taking an array; each is
     * held from the chooser request until a result is delivered, then set to null.
     */
    private ValueCallback<Uri> uploadMsg;
    private ValueCallback<Uri[]> uploadMsg5;

    /**
     * initWebView must run before startLoadURL because it sets webView, url and type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        hideActionBar();
        initWebView();
        startLoadURL();
        syncCookie();
        checkUpdate();
    }

    /**
     * Runs after onCreate too, but loadFromURI clears the intent data once it has loaded it, so a
     * deep link is loaded only once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadFromURI();
    }

    /**
     * Only the first back event of a press (repeat count 0) is acted on; the method returns false
     * for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            back();
        }
        return false;
    }

    @Override
    protected void onPause() {
        pauseDate = new Date();
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    /**
     * History is used only when the current URL does not contain HOME_PAGE. Otherwise, e.g. a
     * press at 10000 ms shows the toast, a press at 11500 ms (1500 ≤ 2000) runs the page script,
     * sets the inherited exit flag and finishes, and a press at 12500 ms (2500) shows the toast
     * again.
     */
    private void back() {
        if (webView.getUrl() != null && webView.getUrl().indexOf(Constants.HOME_PAGE) < 0 && webView.canGoBack()) {
            webView.goBack();
        } else {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                webView.loadUrl("javascript:FXUI.setIndexTab(0);");
                exit = true;
                finish();
            }
        }
    }

    private void initWebView() {
        photoDirectory = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
        if (!photoDirectory.exists()) photoDirectory.mkdirs();

        progressBar = (ProgressBar) findViewById(R.id.web_progressbar);
        webView = (FsWebView) findViewById(R.id.web_fswebview);
        new JavascriptBridge(this, webView, null);
        // The listener links page events to the progress bar, the error page, external scheme
        // handling and the photo chooser.
        webView.setStatusListener(new FsWebView.WebViewStatusListener() {
            @Override
            public void onPageFinished() {
                syncCookie();
                setStyle();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressChanged(int newProgress) {
                // Progress 30 shows 30, 50 shows 70 (values above 40 get 20 added), and 80 or more
                // hides the bar.
                if (newProgress >= 80) {
                    progressBar.setVisibility(View.GONE);
                } else if (newProgress > 40) {
                    progressBar.setProgress(newProgress + 20);
                } else {
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(String title) {
            }

            @Override
            public void onReceivedError(int errorCode) {
                try {
                    // The bundled error page holds an {error_code} placeholder that is replaced
                    // with the code, e.g. -2.
                    File errorFile = FileUtils.fileFromAsset(WebViewActivity.this, "error.html");
                    String html = FileCopyUtils.copyToString(new FileReader(errorFile));
                    html = html.replace("{error_code}", String.valueOf(errorCode));
                    webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                } catch (Exception e) {
                }
            }

            @Override
            public boolean onShouldOverrideUrlLoading(String url) {
                try {
                    boolean isOverride = false;
                    // Only these three schemes go to an external app through ACTION_VIEW, and
                    // returning true stops the WebView from loading them. If startActivity throws,
                    // false lets the WebView handle the URL.
                    if (url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("upwrp://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        isOverride = true;
                    }
                    return isOverride;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                // The callback must be stored before the dialog opens, because the result arrives
                // later through the capture or gallery handlers.
                WebViewActivity.this.uploadMsg = uploadMsg;
                showGetPhotoDialog();
            }

            @Override
            public void openFileChooser5(ValueCallback<Uri[]> uploadMsg) {
                WebViewActivity.this.uploadMsg5 = uploadMsg;
                showGetPhotoDialog();
            }
        });
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        // Fills the screen height minus the status bar, e.g. 1920 − 72 = 1848 px.
        params.height = UIUtils.getScreenWH(this)[1] - UIUtils.getStatusBarHeight(this);
        webView.setLayoutParams(params);

        url = Constants.HOME_PAGE + "?FxAppId=YOUR_FX_APP_ID";
        // Read by startLoadURL, where only the exact string "post" selects a POST.
        type = getIntent().getStringExtra("type");

        ImageView refresh = (ImageView) findViewById(R.id.web_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
    }

    /**
     * A deep link takes priority. Otherwise each key in the "params" bundle is read with
     * getString, and a null or any other type value gives a GET.
     */
    private void startLoadURL() {
        if (!loadFromURI()) {
            Map<String, String> params = new HashMap<>();
            Bundle bundle = getIntent().getBundleExtra("params");
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    params.put(key, bundle.getString(key));
                }
            }
            if ("post".equals(type)) {
                webView.post(url, params);
            } else {
                webView.get(url, params);
            }
        }
    }

    /**
     * The dialog ignores the back key and outside touches, so the pending callback is resolved
     * only by one of its three buttons. Close sends null straight away. Capture and gallery close
     * the dialog at once, while the permission request finishes asynchronously and a denial sends
     * null.
     */
    private void showGetPhotoDialog() {
        final Dialog shareDialog = new Dialog(this, R.style.photo_dialog_theme);
        LinearLayout photoDialog = (LinearLayout) getLayoutInflater().inflate(R.layout.photo_dialog, null);

        photoDialog.findViewById(R.id.photo_dialog_close_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        resetUploadMsg(null);
                        shareDialog.cancel();
                    }
                });

        photoDialog.findViewById(R.id.photo_dialog_capture_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        new RxPermissions(WebViewActivity.this)
                                .request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .subscribe(granted -> {
                                    if (granted) {
                                        doCapture();
                                    } else {
                                        resetUploadMsg(null);
                                        Toast.makeText(WebViewActivity.this, "很遗憾您把权限禁用了", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        shareDialog.cancel();
                    }
                });

        photoDialog.findViewById(R.id.photo_dialog_gallery_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        new RxPermissions(WebViewActivity.this)
                                .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .subscribe(granted -> {
                                    if (granted) {
                                        doPickPhotoFromGallery();
                                    } else {
                                        resetUploadMsg(null);
                                        Toast.makeText(WebViewActivity.this, "很遗憾您把权限禁用了", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        shareDialog.cancel();
                    }
                });

        shareDialog.setContentView(photoDialog);
        shareDialog.setCancelable(false);
        shareDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = shareDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        Window window = shareDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(params);
        window.setWindowAnimations(R.style.photo_dialog_animation);
        shareDialog.show();
    }

    /**
     * The camera writes the full image to mCurrentPhotoFile through EXTRA_OUTPUT, so the result
     * Intent is not needed to find the photo.
     */
    final void doCapture() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'yyyyMMddHHmmsss");
        String fileName = dateFormat.format(date) + ".jpg";

        mCurrentPhotoFile = new File(photoDirectory, fileName);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
        RxActivityResult.on(this)
                .startIntent(intent)
                .subscribe(result -> onCaptureActivityResult(result.resultCode(), result.data()));
    }

    /**
     * On RESULT_OK the single-Uri callback takes precedence, and a photo is sent only if the file
     * exists; otherwise both callbacks are cleared. On any other result code, whatever Uri the
     * result data holds is passed on.
     */
    public void onCaptureActivityResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (uploadMsg != null && mCurrentPhotoFile.exists()) {
                uploadMsg.onReceiveValue(Uri.fromFile(mCurrentPhotoFile));
                uploadMsg = null;
            } else if (uploadMsg5 != null && mCurrentPhotoFile.exists()) {
                uploadMsg5.onReceiveValue(new Uri[]{Uri.fromFile(mCurrentPhotoFile)});
                uploadMsg5 = null;
            } else {
                resetUploadMsg(null);
            }
        } else {
            resetUploadMsg(data == null ? null : data.getData());
        }
    }

    final void doPickPhotoFromGallery() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        RxActivityResult.on(this)
                .startIntent(pickIntent)
                .subscribe(result -> onPickPhotoFromGalleryActivityResult(result.resultCode(), result.data()));
    }

    /**
     * Follows the same precedence as the capture handler. The array callback first gets read
     * permission on the picked Uri granted to this package.
     */
    public void onPickPhotoFromGalleryActivityResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Uri uri = data == null ? null : data.getData();
            if (uploadMsg != null && uri != null) {
                uploadMsg.onReceiveValue(uri);
                uploadMsg = null;
            } else if (uploadMsg5 != null && uri != null) {
                this.grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uploadMsg5.onReceiveValue(new Uri[]{uri});
                uploadMsg5 = null;
            } else {
                resetUploadMsg(null);
            }
        } else {
            resetUploadMsg(data == null ? null : data.getData());
        }
    }

    /**
     * Resolves both pending callbacks so the page never waits on a chooser. A null uri gives the
     * single callback null and the array callback an empty array.
     */
    private void resetUploadMsg(Uri uri) {
        if (uploadMsg != null) {
            uploadMsg.onReceiveValue(uri);
            uploadMsg = null;
        }
        if (uploadMsg5 != null) {
            uploadMsg5.onReceiveValue(uri == null ? new Uri[]{} : new Uri[]{uri});
            uploadMsg5 = null;
        }
    }

    /**
     * Lets OkHttp requests share the WebView's session for BASE_APP. Spaces are removed before
     * splitting, so "a=1; b=2" becomes "a=1" and "b=2".
     */
    private void syncCookie() {
        String cookieStr = CookieManager.getInstance().getCookie(Constants.BASE_APP);
        if (cookieStr != null) {
            List<Cookie> cookies = new ArrayList<>();
            String[] array = cookieStr.replaceAll(" ", "").split(";");
            for (String str : array) {
                cookies.add(Cookie.parse(HttpUrl.parse(Constants.BASE_APP), str));
            }
            DefaultCookieJar.getInstance().saveFromResponse(HttpUrl.parse(Constants.BASE_APP), cookies);
        }
    }

    private void checkUpdate() {
        // The update check runs on a worker thread, and only once both storage permissions are
        // granted.
        new RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> {
            if (granted) {
                runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateCenter.getInstance(WebViewActivity.this).checkUpdate();
                    }
                });
            } else {
                Toast.makeText(this, "很遗憾您把权限禁用了", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setStyle() {

    }

    /**
     * Rebuilds the link on HOST, e.g. path "/x" with query "id=3" gives HOST + "/x?id=3". Returns
     * true when it loads, which makes startLoadURL skip the default page.
     */
    private boolean loadFromURI() {
        boolean isLoad = false;
        Uri uri = getIntent().getData();
        if (uri != null) {
            isLoad = true;
            String url = Constants.HOST + uri.getPath() + "?" + uri.getQuery();
            webView.loadUrl(url);
            getIntent().setData(null);
        }
        return isLoad;
    }

}
