/*
 * Wraps one OkHttp request together with the converter, target type and error handler it needs.
 * Results come back either synchronously as a Response or asynchronously to a Callback on the main
 * thread. Call.Builder, obtained from a client, collects the URL, query, headers, body and
 * per-request interceptors. makeCall then builds the request, a derived OkHttpClient and the
 * underlying okhttp3.Call in one step. Any exception during that construction is stored rather
 * than thrown, so enqueue and execute report it as an error instead of sending anything. Each Call
 * wraps a single okhttp3.Call, which OkHttp runs only once, so clone gives a fresh one for
 * retrying.
 */
package com.mitetia.mobile.network;

import android.text.TextUtils;

import com.mitetia.mobile.network.builtin.Interceptors;
import com.mitetia.mobile.network.internal.Callback;
import com.mitetia.mobile.network.internal.Converter;
import com.mitetia.mobile.network.internal.ErrorHandler;
import com.mitetia.mobile.network.internal.Interceptor;
import com.mitetia.mobile.util.MainThreadExecutor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 网络请求
 *
 */
public final class Call<T> implements Cloneable {

    /**
     * Media types used for the JSON body of post(T), the file part of uploadFile and the empty
     * body of post().
     */
    @SuppressWarnings("WeakerAccess")
    public static final MediaType JSON =
            MediaType.parse("application/json; charset=utf-8");
    @SuppressWarnings("WeakerAccess")
    public static final MediaType OCTET =
            MediaType.parse("application/octet-stream; charset=utf-8");
    @SuppressWarnings("WeakerAccess")
    public static final MediaType PLAIN =
            MediaType.parse("text/plain; charset=utf-8");

    /**
     * Created once in the constructor and left null if construction failed, which is why cancel
     * and isCanceled check it before use.
     */
    private okhttp3.Call call;

    private OkHttpClient client;

    private Request request;

    private Converter converter;

    private Type type;

    private ErrorHandler errorHandler;

    /**
     * Set when the constructor threw; enqueue and execute then report aheadException's message
     * without touching call.
     */
    private boolean aheadFail = false;
    private Exception aheadException;

    /**
     * Used only by clone, which fills in every field itself.
     */
    private Call() {
    }

    private Call(Builder builder, Type type) {
        // Every step sits in one try block. For example, a URL string that HttpUrl.parse rejected
        // leaves urlBuilder empty, so urlBuilder.build() throws, and the failure lands in
        // aheadFail instead of reaching the caller of makeCall.
        try {
            builder.builder.url(builder.urlBuilder.build());
            request = builder.builder.build();
            client = builder.clientBuilder.build();
            converter = builder.converter;
            errorHandler = builder.errorHandler;
            this.type = type;
            // The call comes from the client built here, so per-request interceptors added on the
            // Builder apply only to this request.
            call = client.newCall(request);
        } catch (Exception e) {
            aheadFail = true;
            aheadException = e;
        }
    }

    /**
     * 取消该请求
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The copy shares request, converter, type and handler but gets its own okhttp3.Call, so
        // it can be sent after this one has run or been canceled; a failed construction is copied
        // too and reported the same way.
        Call<T> o = new Call<>();
        o.client = client == null ? null : client.newBuilder().build();
        o.request = request;
        o.converter = converter;
        o.type = type;
        o.errorHandler = errorHandler;
        o.aheadFail = aheadFail;
        o.aheadException = aheadException;
        o.call = client == null ? null : client.newCall(request);
        return o;
    }

    /**
     * 提交异步非阻塞网络请求
     *
     * @param callback 请求回调
     */
    public void enqueue(final Callback<T> callback) {
        // A construction failure is reported synchronously on the calling thread, not through
        // MainThreadExecutor.
        if (aheadFail) {
            if (callback != null) {
                callback.error(new ErrorInfo(ErrorInfo.EXCEPTION, aheadException.getMessage()));
            }
            return;
        }
        // OkHttp invokes these methods on its own worker thread; each outcome is handed to
        // MainThreadExecutor so the Callback runs on the main thread.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {
                if (callback != null) {
                    MainThreadExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.error(errorHandler.processException(e));
                        }
                    });
                }
            }

            @Override
            public void onResponse(okhttp3.Call call, final okhttp3.Response response) throws IOException {
                if (callback != null) {
                    // Only 2xx responses are deserialized; any other status goes to
                    // errorHandler.processError with the raw response.
                    if (response.isSuccessful()) {
                        try {
                            // Reading the body is blocking I/O, so it stays on the worker thread.
                            // A null result, which NetworkUtils returns when the body, converter
                            // or type is missing, becomes the parse-failure error.
                            final T result = NetworkUtils.deserialize(response.body(), converter, type);
                            if (result != null) {
                                MainThreadExecutor.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.success(result);
                                    }
                                });
                            } else {
                                MainThreadExecutor.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.error(new ErrorInfo(ErrorInfo.EXCEPTION, "解析失败"));
                                    }
                                });
                            }
                        } catch (final Throwable e) {
                            // Any Throwable from reading or converting the body, including runtime
                            // errors inside the converter, is turned into an error callback
                            // carrying its message.
                            MainThreadExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    callback.error(new ErrorInfo(ErrorInfo.EXCEPTION, e.getMessage()));
                                }
                            });
                        }
                    } else {
                        MainThreadExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.error(errorHandler.processError(response));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 提交同步阻塞网络请求
     *
     * @return 结果
     */
    public Response<T> execute() {
        // Blocks the calling thread until OkHttp returns. The Response is built from the stored
        // construction failure, the raw response, or the IOException passed through errorHandler.
        Response<T> response;
        if (aheadFail) {
            response = new Response<>(aheadException.getMessage());
        } else {
            try {
                response = new Response<>(call.execute(), converter, type, errorHandler);
            } catch (IOException e) {
                e.printStackTrace();
                response = new Response<>(e, errorHandler);
            }
        }
        return response;
    }

    /**
     * 该请求是否被取消
     *
     * @return 取消标志
     */
    public boolean isCanceled() {
        // Returns false when construction failed, since no okhttp3.Call exists then.
        return call != null && call.isCanceled();
    }

    /**
     * build request
     */
    public static class Builder {

        /**
         * Request, URL and client are kept as separate builders and only combined in the Call
         * constructor, so the order of Builder calls does not change the result.
         */
        private Request.Builder builder;
        private HttpUrl.Builder urlBuilder;
        private OkHttpClient.Builder clientBuilder;
        private Converter converter;
        private ErrorHandler errorHandler;

        Builder(OkHttpClient client, String url, Converter converter, ErrorHandler errorHandler) {
            // A derived builder: interceptors added here go into a copy and leave the passed
            // client unchanged.
            clientBuilder = client.newBuilder();
            builder = new Request.Builder();

            // An unparseable url yields an empty HttpUrl.Builder, which makes the later build fail
            // inside the Call constructor.
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl == null) {
                urlBuilder = new HttpUrl.Builder();
            } else {
                urlBuilder = httpUrl.newBuilder();
            }
            this.converter = converter;
            this.errorHandler = errorHandler;
        }

        /**
         * 添加参数
         */
        private void addQueryParam(String key, String value) {
            try {
                // Key and value are percent-encoded with URLEncoder and then added as already
                // encoded, so OkHttp does not encode them again; for example key "a b" with value
                // "x&y" becomes a+b=x%26y. A null key or value makes encode throw, which is caught
                // and printed, so that pair is dropped.
                urlBuilder.addEncodedQueryParameter(URLEncoder.encode(key, "UTF-8"),
                        URLEncoder.encode(value, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * add header
         *
         * @param key   key
         * @param value value
         * @return this
         */
        public Builder addHeader(String key, String value) {
            builder.addHeader(key, value);
            return this;
        }

        /**
         * add interceptor
         *
         * @param interceptor interceptor
         * @return this
         */
        public Builder addInterceptor(Interceptor interceptor) {
            // Inserted at index 0, so the most recently added per-request interceptor runs first,
            // ahead of those inherited from the client.
            clientBuilder.interceptors().add(0, Interceptors.generateOkHttpInterceptor(interceptor));
            return this;
        }

        /**
         * add network interceptor
         *
         * @param interceptor interceptor
         * @return this
         */
        public Builder addNetworkInterceptor(Interceptor interceptor) {
            // Also inserted at the front of the network interceptor list, ahead of the inherited
            // ones.
            clientBuilder.networkInterceptors().add(0, Interceptors.generateOkHttpInterceptor(interceptor));
            return this;
        }

        /**
         * add query param
         *
         * @param key   key
         * @param value value
         * @return this
         */
        public Builder addQueryParameter(String key, String value) {
            // A pair with a null or empty key or value is skipped entirely.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                addQueryParam(key, value);
            }
            return this;
        }

        /**
         * add query param
         *
         * @param key   key
         * @param value value
         * @return this
         */
        public Builder addQueryParameter(String key, List<String> value) {
            // Elements are indexed in list order: key "ids" with ["7","9"] adds ids[0]=7 and
            // ids[1]=9, with the brackets percent-encoded by addQueryParam. Only the key is
            // checked; null elements are dropped by addQueryParam, and a null list throws.
            if (!TextUtils.isEmpty(key)) {
                int i = 0;
                for (String v : value) {
                    addQueryParam(key + "[" + i + "]", v);
                    i++;
                }
            }
            return this;
        }

        /**
         * add query param
         *
         * @param key   key
         * @param value value
         * @return this
         */
        public Builder addQueryParameter(String key, Map<String, String> value) {
            // Each entry becomes key[entryKey]=value, for example key "f" with {"n":"1"} adds
            // f[n]=1, in the map's iteration order.
            if (!TextUtils.isEmpty(key)) {
                for (Map.Entry<String, String> entry : value.entrySet()) {
                    addQueryParam(key + "[" + entry.getKey() + "]", entry.getValue());
                }
            }
            return this;
        }

        /**
         * add query param
         *
         * @param params params
         * @return this
         */
        public Builder addQueryParameter(Map<String, String> params) {
            // Unlike the single-pair overload there is no emptiness check: empty strings are added
            // as they are, and only null keys or values are dropped.
            for (Map.Entry<String, String> queryItem : params.entrySet()) {
                addQueryParam(queryItem.getKey(), queryItem.getValue());
            }
            return this;
        }

        /**
         * add tag
         *
         * @param tag tag
         * @return this
         */
        public Builder addTag(Object tag) {
            builder.tag(tag);
            return this;
        }

        /**
         * 设置缓存控制器
         *
         * @param cacheControl 控制器
         * @return this
         */
        public Builder cacheControl(CacheControl cacheControl) {
            builder.cacheControl(cacheControl);
            return this;
        }

        /**
         * This request will be a get method
         *
         * @return this
         */
        public Builder get() {
            builder.get();
            return this;
        }

        /**
         * set header and made only one
         *
         * @param key   header key
         * @param value header value
         * @return this
         */
        public Builder header(String key, String value) {
            // Replaces any existing values for the key, whereas addHeader appends another value.
            builder.header(key, value);
            return this;
        }

        /**
         * make request
         *
         * @param target response
         * @param <S>    response type
         * @return call
         */
        public <S> Call<S> makeCall(Type target) {
            // S is unchecked, so the caller must pass a Type matching S because the result is cast
            // to it; String.class yields the raw body text.
            return new Call<>(this, target);
        }

        /**
         * set custom method type
         *
         * @param method method
         * @param body   body
         * @return this
         */
        public Builder method(String method, RequestBody body) {
            builder.method(method, body);
            return this;
        }

        /**
         * post request (empty data)
         *
         * @return this
         */
        public Builder post() {
            // Sends an empty text/plain body because OkHttp rejects a POST without a body.
            builder.post(RequestBody.create(PLAIN, ""));
            return this;
        }


        /**
         * just post
         *
         * @param t post data
         * @return this
         */
        public <T> Builder post(T t) {
            // Serialized with the converter handed over by the client and sent as a JSON body.
            String json = converter.serialize(t);
            builder.post(RequestBody.create(JSON, json));
            return this;
        }


        /**
         * post request (key-value)
         *
         * @return this
         */
        public Builder post(Map<String, String> params) {
            // A null map still produces an empty form body, so the request is a POST either way.
            FormBody.Builder formBuilder = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    formBuilder.add(entry.getKey(), entry.getValue());
                }
            }
            builder.post(formBuilder.build());
            return this;
        }

        /**
         * post request
         *
         * @return this
         */
        public Builder post(RequestBody body) {
            builder.post(body);
            return this;
        }

        /**
         * remove header
         *
         * @param key header key
         * @return this
         */
        public Builder removeHeader(String key) {
            builder.removeHeader(key);
            return this;
        }

        /**
         * uploadFile file
         * @param file        local file
         * @param uploadKey   form field name of the file
         * @param params      extra data
         * @return this
         */
        public Builder uploadFile(File file, String uploadKey,
                                  Map<String, String> params) {
            // Extra fields are added before the file part. The file part uses the file's name as
            // its filename, and the file is read as application/octet-stream when the request is
            // written.
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }
            bodyBuilder.addFormDataPart(uploadKey, file.getName(), RequestBody.create(OCTET, file));
            builder.post(bodyBuilder.build());
            return this;
        }

    }


}
