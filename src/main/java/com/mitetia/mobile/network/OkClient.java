package com.mitetia.mobile.network;

import okhttp3.OkHttpClient;

/**
 * 公共部分OkHttpClient，没有任何拦截器，慎用！
 */
public final class OkClient {

    private static final OkHttpClient client = new OkHttpClient();

    static OkHttpClient getInstance() {
        return client;
    }

    public static OkHttpClient.Builder newBuilder() {
        return client.newBuilder();
    }
}
