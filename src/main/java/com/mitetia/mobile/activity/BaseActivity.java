/*
 * Base activity that starts AppStatusService, passing this app's package name, each time the
 * activity pauses, and stops it again on resume and on destroy. Setting the exit flag makes a
 * pause stop the service instead. It also gives subclasses the shared PreferencesUtils instance
 * and helpers that hand work to BackgroundExecutor.
 */
package com.mitetia.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.mitetia.mobile.security.AppStatusService;
import com.mitetia.mobile.util.BackgroundExecutor;
import com.mitetia.mobile.util.PreferencesUtils;

public class BaseActivity extends AppCompatActivity {

    protected PreferencesUtils preference;
    /**
     * When true, onPause stops the status service instead of starting it.
     */
    protected boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preference = PreferencesUtils.getInstance();
    }

    @Override
    protected void onPause() {
        if (!exit) startAppStatusService();
        else stopAppStatusService();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Stopping here undoes the start made in onPause, so the service is stopped while this
        // activity is in the foreground.
        stopAppStatusService();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        stopAppStatusService();
        super.onDestroy();
    }

    protected void hideActionBar() {
        getSupportActionBar().hide();
    }

    /**
     * 在工作线程后台执行动作
     */
    public void runOnWorkThread(Runnable runnable) {
        // A delay of 0 asks the executor to run the action without waiting.
        runOnWorkThreadDelayed(runnable, 0);
    }

    /**
     * 在工作线程后台延迟执行动作
     */
    public void runOnWorkThreadDelayed(Runnable runnable, int delayMillis) {
        BackgroundExecutor.execute(runnable, delayMillis);
    }

    private void startAppStatusService() {
        Intent i = new Intent();
        // The service gets the app's package name under the "packageName" extra.
        i.putExtra("packageName", getComponentName().getPackageName());
        i.setClass(this, AppStatusService.class);
        startService(i);
    }

    private void stopAppStatusService() {
        Intent i = new Intent();
        i.setClass(this, AppStatusService.class);
        // Only the target class is needed to stop the service, so no extras are set.
        stopService(i);
    }

}
