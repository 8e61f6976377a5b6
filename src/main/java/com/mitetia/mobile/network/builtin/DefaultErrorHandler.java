/*
 * Turns failed HTTP responses into ErrorInfo values that keep the status code, message and body,
 * and turns thrown exceptions into values with the EXCEPTION code and their message.
 */
package com.mitetia.mobile.network.builtin;

import com.mitetia.mobile.network.ErrorInfo;
import com.mitetia.mobile.network.internal.ErrorHandler;

import okhttp3.Response;

public class DefaultErrorHandler implements ErrorHandler {

	@Override
	public ErrorInfo processError(Response response) {
		return new ErrorInfo(response.code(),null, response.message(), response.body());
	}

	@Override
	public ErrorInfo processException(Exception e) {
		return new ErrorInfo(ErrorInfo.EXCEPTION,e.getMessage());
	}
}
