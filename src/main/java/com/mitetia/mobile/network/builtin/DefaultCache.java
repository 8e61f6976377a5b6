/*
 * Holds one process-wide OkHttp disk cache in a "network" folder under the app cache directory,
 * built by init and rebuilt empty by resetCache.
 */
package com.mitetia.mobile.network.builtin;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;

public class DefaultCache {

	private static final int HTTP_RESPONSE_DISK_CACHE_MAX_SIZE = 50 * 1024 * 1024;

	private static Cache cache;

	/**
	 * Null until init or resetCache has run.
	 */
	public static Cache getInstance() {
		return cache;
	}

	public static void init(Context context) {
		cache = new Cache(new File(context.getCacheDir(), "network"), HTTP_RESPONSE_DISK_CACHE_MAX_SIZE);
	}

	/**
	 * Returns false only when deleting the old cache throws, and the old instance then stays in
	 * place.
	 */
	public static boolean resetCache(Context context) {
		boolean flag = false;
		try {
			if (cache != null) {
				cache.delete();
			}
			cache = new Cache(new File(context.getCacheDir(), "network"), HTTP_RESPONSE_DISK_CACHE_MAX_SIZE);
			flag = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}

}
