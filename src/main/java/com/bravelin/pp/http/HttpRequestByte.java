/*
 * Holds a request's url, body and wanted result type, all fixed at construction. The body array is
 * stored as given, not copied, so later changes to the caller's array show through.
 */
package com.bravelin.pp.http;

/**
 * A POST request for HttpProtocolHandler: the url, the raw body and the kind of result wanted.
 */
public class HttpRequestByte {
	private final String url;
	private final byte[] requestBody;
	private final HttpResultType resultType;

	public HttpRequestByte(String url, byte[] requestBody, HttpResultType resultType) {
		this.url = url;
		this.requestBody = requestBody;
		this.resultType = resultType;
	}

	public String getUrl() {
		return url;
	}

	public byte[] getRequestBody() {
		return requestBody;
	}

	public HttpResultType getResultType() {
		return resultType;
	}
}
