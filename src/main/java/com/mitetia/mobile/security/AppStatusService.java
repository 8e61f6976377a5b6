/*
 * Once started, polls every 50 ms on a Timer thread to see whether a process named by the
 * "packageName" extra holds foreground importance. On the first tick that finds it absent, the
 * task posts a long toast through MainThreadExecutor that names the app and asks the user to check
 * the environment. It then cancels the timer, so the warning shows once. onDestroy also cancels
 * the timer.
 */
package com.mitetia.mobile.security;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.mitetia.mobile.R;
import com.mitetia.mobile.util.MainThreadExecutor;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppStatusService extends IntentService {

	private String packageName;

	private Timer timer = new Timer();
	private TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			if (!isAppOnForeground()) {
				MainThreadExecutor.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						String str = getString(R.string.app_name);
						Toast.makeText(getApplicationContext(),
								str+"被切到后台运行\n请确认当前环境是否安全", Toast.LENGTH_LONG).show();
					}
				});

				timer.cancel();
			}
		}
	};


	public AppStatusService() {
		super(AppStatusService.class.getName());
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
	}

	/**
	 * Overrides onStart without calling the superclass, so intents never reach onHandleIntent. A
	 * second start reschedules the same task, which Timer rejects with an IllegalStateException
	 * that the empty catch absorbs.
	 */
	@Override
	public void onStart(@Nullable final Intent intent, int startId) {
		try {
			Bundle bundle = (intent != null ? intent.getExtras() : null);
			if (bundle != null) {
				packageName = bundle.getString("packageName");
			}
			// 启动定时器任务
			timer.schedule(timerTask, 50, 50);
		} catch (Exception e) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	/**
	 * With no packageName extra the field stays null, no process name equals it, and the first
	 * tick reports background.
	 */
	private boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the device
		ActivityManager mActivityManager = (ActivityManager) getSystemService(
				Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
}
