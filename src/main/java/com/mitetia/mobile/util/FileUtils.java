/*
 * Copies an asset into the internal cache directory under the same name, overwriting any earlier
 * copy, and returns that file; both streams are closed even on failure.
 */
package com.mitetia.mobile.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 把 assets 中的文件复制到应用缓存目录
     */
    public static File fileFromAsset(Context context, String assetName) throws IOException {
        File file = new File(context.getCacheDir(), assetName);
        try (Source in = Okio.source(context.getAssets().open(assetName));
             BufferedSink out = Okio.buffer(Okio.sink(file))) {
            out.writeAll(in);
        }
        return file;
    }
}
