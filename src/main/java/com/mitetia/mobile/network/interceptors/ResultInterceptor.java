/*
 * Response hook that hands each response back unchanged, leaving request handling to the inherited
 * default interceptor.
 */
package com.mitetia.mobile.network.interceptors;

import com.mitetia.mobile.network.builtin.Interceptors;

import java.io.IOException;

import okhttp3.Response;

public class ResultInterceptor extends Interceptors.DefaultInterceptor {
	@Override
	public Response interceptResponse(Response response) throws IOException {
		return response;
	}
}
