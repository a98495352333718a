/*
 * Sends byte-bodied POST requests through Apache HttpClient and wraps the reply in the app's
 * HttpResponse. A single shared instance is handed out by getInstance. executePost builds the
 * HttpPost from the request's URL and body, and execute runs it. Only for status 200 does execute
 * read the whole entity, as text or as bytes according to the requested HttpResultType. Failures
 * never throw to the caller: an HttpResponse is always returned, and neither result setter is
 * called on it when the status is not 200 or an exception occurred.
 */
package com.bravelin.pp.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * http协议处理类
 */

public class HttpProtocolHandler {
	private static HttpProtocolHandler httpProtocolHandler = new HttpProtocolHandler();

	public static HttpProtocolHandler getInstance() {
		return httpProtocolHandler;
	}

	public HttpResponse executePost(HttpRequestByte request) {
		HttpPost method = new HttpPost(request.getUrl());
		method.setEntity(new ByteArrayEntity(request.getRequestBody()));

		return execute(method, request.getResultType());
	}

	/**
	 * 构造httpClient的实例并执行请求
	 */
	private HttpResponse execute(HttpRequestBase method, HttpResultType resultType) {
		HttpResponse response = new HttpResponse();
		try {
			// A new client is built for every call and is local to this method.
			HttpClient httpclient = new DefaultHttpClient();
			org.apache.http.HttpResponse httpResponse = httpclient.execute(method);
			// 从状态行中获取状态码，判断响应是否成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if (resultType.equals(HttpResultType.STRING)) {
					response.setStringResult(streamToString(httpResponse.getEntity().getContent()));
				} else if (resultType.equals(HttpResultType.BYTES)) {
					response.setByteResult(streamToByte(httpResponse.getEntity().getContent()));
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Decodes with the platform default charset, because no charset is passed to the String
	 * constructor.
	 */
	private String streamToString(InputStream is) throws IOException {
		return new String(streamToByte(is));
	}

	private byte[] streamToByte(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte []buf = new byte[1024];
		int len;
		// Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
		while( (len=is.read(buf)) != -1 ){
			baos.write(buf, 0, len);
		}
		return baos.toByteArray();
	}
}
