/*
 * A DELETE request built on the entity-enclosing base class, unlike HttpClient's plain HttpDelete,
 * so a request body can be attached to it.
 */
package com.velsabex.protocol.http;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpDeleteWithParams extends HttpEntityEnclosingRequestBase {
	public HttpDeleteWithParams(final String uri) {
		super();
		setURI(URI.create(uri));
	}

	public HttpDeleteWithParams(final URI uri) {
		super();
		setURI(uri);
	}

	public HttpDeleteWithParams() {
		super();
	}

	public final static String METHOD_NAME = "DELETE";

	public String getMethod() {
		return METHOD_NAME;
	}
}
