/*
 * Records the installed version and clears the welcome-guide flag when the installed version is
 * newer than the one stored last time, then opens WebViewActivity.
 */
package com.mitetia.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.mitetia.mobile.R;
import com.mitetia.mobile.util.AppUtils;

public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        String currentVersionName = AppUtils.getVersionName(this);
        int currentVersionCode = AppUtils.getVersionCode(this);
        String historyVersionName = preference.getString("version_name");
        int historyVersionCode = preference.getInt("version_code");
        //如果版本号不相等且currentVersion更新, 就清除is_show_welcome_guide
        if ((AppUtils.compareVersionName(currentVersionName, historyVersionName) > 0) || (AppUtils.compareVersionName(currentVersionName, historyVersionName) == 0) && (currentVersionCode > historyVersionCode)) {
            preference.remove("is_show_welcome_guide");
        }
        preference.putString("version_name", currentVersionName);
        preference.putInt("version_code", currentVersionCode);
        //启动定时器
        start();
    }

    private void start() {
        // A zero delay still posts to the main queue, so enter runs after onCreate returns.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                enter();
            }
        }, 0);
    }

    public void enter() {
        Intent intent = new Intent(this, WebViewActivity.class);
        startActivity(intent);
        // Finishing removes this screen, so back from WebViewActivity does not return here.
        finish();
    }

}
