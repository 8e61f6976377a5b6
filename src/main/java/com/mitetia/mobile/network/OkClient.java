package com.mitetia.mobile.network;

import okhttp3.OkHttpClient;

/**
 * 公共部分OkHttpClient，没有任何拦截器，慎用！
 */
public final class OkClient {

    private static final OkHttpClient.Builder client = new OkHttpClient.Builder();

    static OkHttpClient.Builder getInstance() {
        return client;
    }

    public static OkHttpClient.Builder newBuilder() {
        return client.build().newBuilder();
    }
}
