package com.mitetia.mobile.network;

import com.mitetia.mobile.network.internal.Converter;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

/**
 * 网络工具
 */
@SuppressWarnings("unchecked")
class NetworkUtils {

    /**
     * 执行反序列化
     * @param responseBody      结果
     * @param converter         转化器
     * @param type              反序列化至的类型
     * @param <T>               目标类型
     * @return                  T
     * @throws IOException      抛出IO异常
     */
    public static <T> T deserialize(ResponseBody responseBody, Converter converter, Type type) throws IOException {
        if (responseBody == null || converter == null || type == null) {
            return null;
        }
        return type == String.class ? (T) responseBody.string() : (T) converter.deserialize(responseBody, type);
    }
}
