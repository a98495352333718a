/*
 * Two settable fields with no link between them, so nothing stops both from being set. A reader
 * takes the one that matches what its request asked for.
 */
package com.bravelin.pp.http;

/**
 * The answer of HttpProtocolHandler: the body as a string or as bytes, by the request's result
 * type; both stay null when the request failed.
 */
public class HttpResponse {
	private String stringResult;
	private byte[] byteResult;

	public String getStringResult() {
		return stringResult;
	}

	public void setStringResult(String stringResult) {
		this.stringResult = stringResult;
	}

	public byte[] getByteResult() {
		return byteResult;
	}

	public void setByteResult(byte[] byteResult) {
		this.byteResult = byteResult;
	}
}
