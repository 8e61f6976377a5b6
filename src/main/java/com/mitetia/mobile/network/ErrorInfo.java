/*
 * Represents a failed request as a checked exception carrying an integer code, the message held by
 * Exception, an optional extra string and an optional okhttp response body; the shorter
 * constructors chain into the four-argument one, passing null for whatever they omit.
 */
package com.mitetia.mobile.network;

import android.support.annotation.Nullable;

import okhttp3.ResponseBody;

/**
 * 请求错误
 */
public class ErrorInfo extends Exception {

    /**
     * Code that Response sets for a null response or a failed deserialization, picked so it cannot
     * clash with any HTTP status.
     */
    public static final int EXCEPTION = Integer.MIN_VALUE;

    private int code;
    private String ext;
    private ResponseBody body;

    public ErrorInfo(int code, String message) {
        this(code, message, null);
    }

    public ErrorInfo(int code, String message, String ext) {
        this(code, message, ext, null);
    }

    public ErrorInfo(int code, String message, String ext, ResponseBody body) {
        super(message);
        this.code = code;
        this.ext = ext;
        this.body = body;
    }

    @Nullable
    public ResponseBody getBody() {
        return body;
    }

    public int getCode() {
        return code;
    }

    public String getExt() {
        return ext;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    @Override
    public String toString() {
        return "ErrorInfo{" +
                "code=" + code +
                ", message=" + getMessage() +
                ", ext=" + ext +
                ", body=" + body +
                '}';
    }
}
