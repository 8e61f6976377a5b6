/*
 * Wraps the outcome of one network call as either a typed result or an ErrorInfo, plus a success
 * flag. The main constructor turns an okhttp response into that outcome, deserializing the body
 * through NetworkUtils on success and asking ErrorHandler to build the error otherwise. Other
 * constructors cover thrown exceptions and plain messages, and the setters let callers fill one in
 * by hand.
 */
package com.mitetia.mobile.network;

import com.mitetia.mobile.network.internal.Converter;
import com.mitetia.mobile.network.internal.ErrorHandler;

import java.lang.reflect.Type;

/**
 * 网络响应
 *
 * @param <T> 类型
 */
public class Response<T> {

    private ErrorInfo error;

    private boolean isSuccess;

    private okhttp3.Response rawResponse;

    private T result;

    public Response() {
    }

    public Response(Exception e, ErrorHandler errorHandler) {
        isSuccess = false;
        error = errorHandler.processException(e);
    }

    public Response(String message) {
        isSuccess = false;
        error = new ErrorInfo(ErrorInfo.EXCEPTION, message, null);
    }

    public Response(okhttp3.Response response, Converter converter, Type type, ErrorHandler errorHandler) {
        if (response == null) {
            isSuccess = false;
            error = new ErrorInfo(ErrorInfo.EXCEPTION, "Null Response", null);
        } else {
            rawResponse = response;
            // isSuccessful is true only for 2xx statuses, so only those responses reach
            // deserialization.
            isSuccess = response.isSuccessful();
            if (isSuccess) {
                try {
                    result = NetworkUtils.deserialize(response.body(), converter, type);
                    // A success still gets a non-null error with code 0 and an empty message, so
                    // getError returns non-null on this path too.
                    error = new ErrorInfo(0, "");
                } catch (Throwable e) {
                    result = null;
                    isSuccess = false;
                    error = new ErrorInfo(ErrorInfo.EXCEPTION, e.getMessage(), null);
                }
            } else {
                error = errorHandler.processError(response);
            }
        }
    }

    /**
     * 网络错误信息
     *
     * @return 错误
     */
    public ErrorInfo getError() {
        return error;
    }

    public void setError(ErrorInfo error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public okhttp3.Response getRawResponse() {
        return rawResponse;
    }

    public void setRawResponse(okhttp3.Response rawResponse) {
        this.rawResponse = rawResponse;
    }

    /**
     * 目标结果
     *
     * @return T
     */
    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
        // Setting a result also marks the response successful but leaves any earlier error in
        // place.
        isSuccess = true;
    }

}
