/*
 * Reads a Reader to its end in 4096-char chunks into a string; try-with-resources closes the
 * reader even when a read throws.
 */
package com.mitetia.mobile.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

/**
 * 文本复制工具
 */
public class FileCopyUtils {

    /**
     * 读出全部文本并关闭 reader
     */
    public static String copyToString(Reader in) throws IOException {
        StringWriter out = new StringWriter();
        try (Reader reader = in) {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString();
    }
}
