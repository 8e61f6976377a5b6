/*
 * Pluggable body format: reads a response body into an object of a given reflection Type, and
 * writes objects to strings.
 */
package com.mitetia.mobile.network.internal;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

public interface Converter {

	Object deserialize(ResponseBody body, Type type) throws IOException;

	String serialize(Object object);
}
