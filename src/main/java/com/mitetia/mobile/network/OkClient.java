/*
 * Holds one shared OkHttpClient.Builder for common interceptors; newBuilder returns an independent
 * builder copied from its current state.
 */
package com.mitetia.mobile.network;

import okhttp3.OkHttpClient;

/**
 * 公共部分OkHttpClient，没有任何拦截器，慎用！
 */
public final class OkClient {

    private static final OkHttpClient.Builder builder = new OkHttpClient.Builder();

    static OkHttpClient.Builder getInstance() {
        return builder;
    }

    public static OkHttpClient.Builder newBuilder() {
        return builder.build().newBuilder();
    }
}
