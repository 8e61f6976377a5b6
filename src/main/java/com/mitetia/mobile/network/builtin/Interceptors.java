/*
 * Adapts the project's two-step Interceptor, which rewrites the request and then the response, to
 * OkHttp's single-method interface. It also supplies three stock interceptors: a pass-through
 * base, a logger of method, URL and status, and a gzip decoder built on the pass-through base.
 * Only the logger is itself an OkHttp interceptor; the other two need generateOkHttpInterceptor
 * before OkHttp can use them.
 */
package com.mitetia.mobile.network.builtin;

import com.mitetia.mobile.network.internal.Interceptor;
import com.mitetia.mobile.network.internal.Log;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.GzipSource;
import okio.Okio;

/**
 * 内置拦截器
 */
public class Interceptors {

    /**
     * 把项目的拦截器包装为 OkHttp 拦截器：先处理请求，再处理响应
     */
    public static okhttp3.Interceptor generateOkHttpInterceptor(final Interceptor interceptor) {
        return new okhttp3.Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The rewritten request, not the original, goes down the chain, and the response
                // hook sees only what the rest of the chain returns.
                Request request = interceptor.interceptRequest(chain.request());
                return interceptor.interceptResponse(chain.proceed(request));
            }
        };
    }

    /**
     * 不做任何处理的拦截器
     */
    public static class DefaultInterceptor implements Interceptor {

        @Override
        public Request interceptRequest(Request request) throws IOException {
            return request;
        }

        @Override
        public Response interceptResponse(Response response) throws IOException {
            return response;
        }
    }

    /**
     * 记录请求与响应
     */
    public static class LogInterceptor implements okhttp3.Interceptor {

        private Log log;

        public LogInterceptor(Log log) {
            this.log = log;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            log.log("--> " + request.method() + " " + request.url());
            Response response = chain.proceed(request);
            // Logs response.request() rather than the sent request, so the URL shown is the one
            // finally answered, which can differ if later stages follow a redirect.
            log.log("<-- " + response.code() + " " + response.request().url());
            return response;
        }
    }

    /**
     * 解压 gzip 响应
     */
    public static class GzipResponseInterceptor extends DefaultInterceptor {

        @Override
        public Response interceptResponse(Response response) throws IOException {
            ResponseBody body = response.body();
            // A missing body, a missing Content-Encoding header or any other encoding leaves the
            // response unchanged.
            if (body == null || !"gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
                return response;
            }
            // Both headers describe the compressed bytes, so they are dropped. A length of -1
            // marks the decoded size as unknown, and the body is inflated lazily as it is read.
            return response.newBuilder()
                    .removeHeader("Content-Encoding")
                    .removeHeader("Content-Length")
                    .body(ResponseBody.create(body.contentType(), -1L, Okio.buffer(new GzipSource(body.source()))))
                    .build();
        }
    }
}
