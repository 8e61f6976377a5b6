/*
 * Sets up process-wide helpers once per process start: preferences, the Logger adapter, then the
 * log, cache and cookie jar helpers, each given the Application as its Context.
 */
package com.mitetia.mobile;

import android.app.Application;

import com.mitetia.mobile.network.builtin.DefaultCache;
import com.mitetia.mobile.network.builtin.DefaultCookieJar;
import com.mitetia.mobile.network.builtin.DefaultLog;
import com.mitetia.mobile.util.PreferencesUtils;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

/**
 * 应用入口，初始化偏好设置、日志与网络模块（FsClient 依赖这些单例）
 */
public class FsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PreferencesUtils.init(this);
        Logger.addLogAdapter(new AndroidLogAdapter());
        DefaultLog.init(this);
        DefaultCache.init(this);
        DefaultCookieJar.init(this);
    }
}
