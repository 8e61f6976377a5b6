/*
 * Chooses the download cache directory and measures or empties the app's internal and external
 * caches through one recursive walk that sums file sizes and can delete as it goes.
 */
package com.mitetia.mobile.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 缓存目录工具
 */
public class StorageUtils {

    /**
     * 下载目录：外部存储可用时为应用的外部缓存，否则为内部缓存
     */
    public static File getCacheDirectory(Context context) {
        File directory = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            directory = context.getExternalCacheDir();
        }
        // getExternalCacheDir can still return null while storage is mounted, so the internal
        // cache is the fallback.
        return directory != null ? directory : context.getCacheDir();
    }

    /**
     * 内部与外部缓存文件的总字节数
     */
    public static long getCacheSize(Context context) {
        return walk(context.getCacheDir(), false) + walk(context.getExternalCacheDir(), false);
    }

    /**
     * 删除内部与外部缓存文件
     */
    public static void clearCache(Context context) {
        walk(context.getCacheDir(), true);
        walk(context.getExternalCacheDir(), true);
    }

    private static long walk(File directory, boolean delete) {
        long size = 0;
        File[] files = directory == null ? null : directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // A directory counts as the sum of its contents, not its own length.
                size += file.isDirectory() ? walk(file, delete) : file.length();
                // The recursive call deletes a directory's children first, so it is empty when its
                // own delete is tried; the cache roots themselves are never deleted.
                if (delete) file.delete();
            }
        }
        return size;
    }
}
