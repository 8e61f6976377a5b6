/*
 * Maps a failed HTTP response or a thrown exception into an ErrorInfo for callers.
 */
package com.mitetia.mobile.network.internal;

import com.mitetia.mobile.network.ErrorInfo;

import okhttp3.Response;

public interface ErrorHandler {

    ErrorInfo processError(Response response);

    ErrorInfo processException(Exception e);
}
