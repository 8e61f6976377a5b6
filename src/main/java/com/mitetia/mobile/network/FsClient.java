/*
 * Holds a configured OkHttpClient plus base URL, converter and error handler, and hands out
 * Call.Builders that inherit them. A process-wide instance is assembled once in the static
 * initializer from a snapshot of the shared OkClient builder, so common interceptors registered on
 * OkClient after this class loads do not reach it. newBuilder copies an existing client's
 * settings, so variants can change interceptors, timeouts or converters without affecting the
 * original.
 */
package com.mitetia.mobile.network;

import com.mitetia.mobile.network.builtin.DefaultCache;
import com.mitetia.mobile.network.builtin.DefaultConverter;
import com.mitetia.mobile.network.builtin.DefaultCookieJar;
import com.mitetia.mobile.network.builtin.DefaultErrorHandler;
import com.mitetia.mobile.network.builtin.DefaultLog;
import com.mitetia.mobile.network.builtin.Interceptors;
import com.mitetia.mobile.network.interceptors.ResultInterceptor;
import com.mitetia.mobile.network.interceptors.VerifyInterceptor;
import com.mitetia.mobile.network.internal.Converter;
import com.mitetia.mobile.network.internal.ErrorHandler;
import com.mitetia.mobile.network.internal.Interceptor;
import com.mitetia.mobile.network.internal.Log;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Cache;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

public class FsClient {

    private static FsClient instance;

    static {
        // setLog runs first and puts the log interceptor at index 0, ahead of anything copied from
        // OkClient, and VerifyInterceptor is then appended at the end. Network interceptors are
        // appended in the order ResultInterceptor, then GzipResponseInterceptor.
        instance = new FsClient.Builder()
                .setBaseUrl("https://etax.qinghai.chinatax.gov.cn/app")
                .setLog(DefaultLog.getInstance())
                .setCache(DefaultCache.getInstance())
                .cookieJar(DefaultCookieJar.getInstance())
                .setConnectionTimeOut(30, TimeUnit.SECONDS)
                .setErrorHandler(new DefaultErrorHandler())
                .setConverter(new DefaultConverter())
                .addInterceptor(new VerifyInterceptor())
                .addNetworkInterceptor(new ResultInterceptor())
                .addNetworkInterceptor(new Interceptors.GzipResponseInterceptor())
                .sslSocketFactory(SSLSocketClient.getSSLSocketFactory())
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
                .build();
    }

    public static FsClient getInstance() {
        return instance;
    }

    private OkHttpClient client;
    private String baseUrl;
    private Converter converter;
    /**
     * Kept so that setLog on a copied Builder can find and remove the previous log interceptor
     * from the copied list.
     */
    private Interceptors.LogInterceptor logInterceptor;
    private ErrorHandler errorHandler;


    private FsClient(Builder builder) {
        baseUrl = builder.baseUrl;
        client = builder.clientBuilder.build();
        converter = builder.converter;
        logInterceptor = builder.logInterceptor;
        errorHandler = builder.errorHandler;
    }

    /**
     * 这部分拦截器将被所有通过OkClient流出的OkHttpClient继承，也就是OkHttpClient的定义处！
     * 实际上这个方法的使用场景应该非常少，因为TaxMobile除了公共请求（无session等）外都会通过FsClient模块进行
     * 这部分内容必须要放在整个框架初始化之前
     *
     * @param interceptor 拦截器
     */
    public static void addCommonInterceptor(Interceptor interceptor) {
        // This changes the shared OkClient builder, so only clients derived through
        // OkClient.newBuilder after this call get the interceptor. Calling this method first
        // initializes this class, so the static instance is already built without it.
        OkClient.getInstance().interceptors().add(Interceptors.generateOkHttpInterceptor(interceptor));
    }

    public static void addCommonNetworkInterceptor(Interceptor interceptor) {
        OkClient.getInstance().networkInterceptors().add(Interceptors.generateOkHttpInterceptor(interceptor));
    }

    /**
     * 仅供特例使用，不可用于标准的HTTP请求！否则会导致部分设置无法生效（如拦截器、缓存路径等设置）！
     *
     * @return OkHttpClient客户端，可以请求HTTPS站点的数据
     */
    public OkHttpClient client() {
        return client;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * set converter
     *
     * @param converter new converter
     * @return this
     */
    public FsClient setConverter(Converter converter) {
        // Null is ignored. The new converter reaches only Call.Builders created by url afterwards,
        // because url passes along the converter it holds at that moment.
        if (converter != null) {
            this.converter = converter;
        }
        return this;
    }

    /**
     * start a new request
     *
     * @param url rawUrl
     * @return request
     */
    public Call.Builder url(String url) {
        // Absolute http or https URLs are used unchanged, and anything else is appended to baseUrl
        // verbatim, so "/user/info" becomes baseUrl + "/user/info" with no slash added or removed.
        String realUrl = url.startsWith("http://") || url.startsWith("https://") ? url : baseUrl + url;
        return new Call.Builder(client, realUrl, converter, errorHandler);
    }

    /**
     * builder holder
     */
    public static class Builder {
        private String baseUrl;
        private OkHttpClient.Builder clientBuilder;
        private Converter converter;
        private Interceptors.LogInterceptor logInterceptor;
        private ErrorHandler errorHandler;

        public Builder() {
            // Starts from a fresh snapshot of the shared OkClient builder and inherits the common
            // interceptors present at that moment.
            clientBuilder = OkClient.newBuilder();
        }

        Builder(FsClient client) {
            baseUrl = client.baseUrl;
            // Built from the existing client, so its interceptors, cache, cookie jar and timeouts
            // carry over, and the copied logInterceptor reference still matches its entry in that
            // list.
            clientBuilder = client.client.newBuilder();
            converter = client.converter;
            logInterceptor = client.logInterceptor;
            errorHandler = client.errorHandler;
        }

        public Builder(OkHttpClient okHttpClient) {
            // Leaves baseUrl, converter and error handler unset; build supplies only a default
            // converter.
            clientBuilder = okHttpClient.newBuilder();
        }

        /**
         * add interceptor
         *
         * @param interceptor interceptor
         * @return this
         */
        public Builder addInterceptor(Interceptor interceptor) {
            // Appended, so interceptors run in the order they were added, after any that setLog
            // placed at the front.
            clientBuilder.interceptors().add(Interceptors.generateOkHttpInterceptor(interceptor));
            return this;
        }

        /**
         * add network interceptor
         *
         * @param interceptor interceptor
         * @return this
         */
        public Builder addNetworkInterceptor(Interceptor interceptor) {
            clientBuilder.networkInterceptors().add(Interceptors.generateOkHttpInterceptor(interceptor));
            return this;
        }

        public Builder sslSocketFactory(SSLSocketFactory sslSocketFactory) {
            clientBuilder.sslSocketFactory(sslSocketFactory);

            return this;
        }

        public Builder hostnameVerifier(HostnameVerifier hostnameVerifier) {
            clientBuilder.hostnameVerifier(hostnameVerifier);
            return this;
        }

        public FsClient build() {
            // Only the converter gets a default; baseUrl and errorHandler stay as they were set.
            if (converter == null) {
                converter = new DefaultConverter();
            }
            return new FsClient(this);
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * 设置CookieJar
         *
         * @param cookieJar CookieJar实现
         * @return this
         */
        public Builder cookieJar(CookieJar cookieJar) {
            clientBuilder.cookieJar(cookieJar);
            return this;
        }

        /**
         * 设置缓存
         *
         * @param cache 缓存策略
         * @return this
         */
        public Builder setCache(Cache cache) {
            clientBuilder.cache(cache);
            return this;
        }

        /**
         * set connection time out
         *
         * @param time     time
         * @param timeUnit timeUnit
         * @return this
         */
        public Builder setConnectionTimeOut(long time, TimeUnit timeUnit) {
            this.clientBuilder.connectTimeout(time, timeUnit);
            return this;
        }

        /**
         * set custom converter
         *
         * @param converter custom converter
         * @return this
         */
        public Builder setConverter(Converter converter) {
            this.converter = converter;
            return this;
        }

        /**
         * 设置ErrorHandler
         *
         * @param errorHandler ErrorHandler实现
         * @return this
         */
        public Builder setErrorHandler(ErrorHandler errorHandler) {
            this.errorHandler = errorHandler;
            return this;
        }

        /**
         * set log
         *
         * @param log log
         * @return this
         */
        public Builder setLog(Log log) {
            List<okhttp3.Interceptor> interceptors = clientBuilder.interceptors();
            // Removes the earlier log interceptor from this builder, which does nothing when there
            // is none, so repeated calls keep one. The new one goes to index 0, ahead of the
            // interceptors already in the list.
            interceptors.remove(logInterceptor);
            logInterceptor = new Interceptors.LogInterceptor(log);

            interceptors.add(0, logInterceptor);
            return this;
        }
    }

}
