/*
 * Two hooks that may rewrite or replace an outgoing request and an incoming response; either may
 * fail with IOException.
 */
package com.mitetia.mobile.network.internal;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public interface Interceptor {

	Request interceptRequest(Request request) throws IOException;

	Response interceptResponse(Response response) throws IOException;
}
