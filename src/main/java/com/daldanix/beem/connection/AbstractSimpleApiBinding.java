/*
 * Builds the RestTemplate that the API clients share, once per instance. Request forms are written
 * through a form converter whose parts are bytes, UTF-8 text or file resources, and answers are
 * read as JSON by Jackson. Subclasses reach the template only through getRestTemplate.
 */
package com.daldanix.beem.connection;

import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the API clients without authentication: one RestTemplate that writes forms (URL-encoded,
 * or multipart when a part is a file; text parts in UTF-8) and reads JSON with Jackson 1.x.
 */
public abstract class AbstractSimpleApiBinding {

	private final RestTemplate restTemplate;

	protected AbstractSimpleApiBinding() {
		// The form converter writes each form value with the first converter in this list that can
		// handle the value's type, so the order decides how a part is encoded.
		List<HttpMessageConverter<?>> partConverters = new ArrayList<HttpMessageConverter<?>>();
		partConverters.add(new ByteArrayHttpMessageConverter());
		StringHttpMessageConverter stringConverter = new StringHttpMessageConverter(Charset.forName("UTF-8"));
		// Stops StringHttpMessageConverter from adding an Accept-Charset header to each text part;
		// that header would otherwise list every charset the runtime supports.
		stringConverter.setWriteAcceptCharset(false);
		partConverters.add(stringConverter);
		partConverters.add(new ResourceHttpMessageConverter());

		FormHttpMessageConverter formConverter = new FormHttpMessageConverter();
		// Replaces the form converter's default part converters with the three above.
		formConverter.setPartConverters(partConverters);

		List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
		converters.add(formConverter);
		converters.add(new MappingJacksonHttpMessageConverter());

		restTemplate = new RestTemplate();
		// Replaces RestTemplate's default converters, so only these two remain. Request bodies
		// must be forms or objects Jackson can write, and answers must be forms or JSON.
		restTemplate.setMessageConverters(converters);
	}

	protected RestTemplate getRestTemplate() {
		return restTemplate;
	}
}
