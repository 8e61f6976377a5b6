/*
 * Turns response bodies into Java objects and objects into JSON text with one shared Jackson
 * ObjectMapper, resolving the reflection Type into a Jackson JavaType first.
 */
package com.mitetia.mobile.network.builtin;

import com.mitetia.mobile.network.internal.Converter;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

public class DefaultConverter implements Converter {

	private ObjectMapper objectMapper = new ObjectMapper();

	@Override
	public Object deserialize(ResponseBody body, Type type) throws IOException {
		// Building a JavaType keeps generic arguments, so a List<Foo> target yields Foo elements
		// rather than plain maps.
		JavaType javaType = TypeFactory.defaultInstance().constructType(type);
		return objectMapper.readValue(body.charStream(), javaType);
	}

	@Override
	public String serialize(Object object) {
		// Stays null if writing fails; the error is only printed, so callers get null instead of
		// an exception.
		String json = null;
		try {
			json = objectMapper.writeValueAsString(object);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return json;
	}

}
