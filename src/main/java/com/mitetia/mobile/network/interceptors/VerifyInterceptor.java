/*
 * Request hook that returns each request unchanged, leaving response handling to the inherited
 * default interceptor.
 */
package com.mitetia.mobile.network.interceptors;

import com.mitetia.mobile.network.builtin.Interceptors;

import java.io.IOException;

import okhttp3.Request;

public class VerifyInterceptor extends Interceptors.DefaultInterceptor {

	@Override
	public Request interceptRequest(Request request) throws IOException {
		return request;
	}
}
