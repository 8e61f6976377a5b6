/*
 * Process-wide logger that writes messages at info level through the Logger library, or drops them
 * when logging is off for the app.
 */
package com.mitetia.mobile.network.builtin;

import android.content.Context;

import com.mitetia.mobile.network.internal.Log;
import com.mitetia.mobile.util.AppUtils;
import com.orhanobut.logger.Logger;

public class DefaultLog implements Log {

	private static Log log;

	/**
	 * Returns null before init is called.
	 */
	public static Log getInstance() {
		return log;
	}

	/**
	 * The enabled flag is read only here, so a later change needs another init.
	 */
	public static void init(Context ctx) {
		boolean enableLog = AppUtils.isLogEnable(ctx);
		log = new DefaultLog(enableLog);
	}

	private boolean logEnable;

	public DefaultLog(boolean enable) {
		logEnable = enable;
	}

	@Override
	public void log(String message) {
		if (!logEnable) {
			return;
		}
		Logger.i(message);
	}
}
