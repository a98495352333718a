/*
 * Static wrapper around one shared AsyncHttpClient that sends the app's server requests; each
 * named method logs its URL and hands the request to client.get or client.post with the caller's
 * handler, whose callbacks deliver the result later. The methods differ in where the common device
 * and app fields go. GET methods and the generic get/post put them into the RequestParams through
 * addCommonParams. Most POST methods append them to the URL as a query string from
 * combinePostParams and leave params for the body, while registerDaba and loginDaba use
 * combinePostParamsWithOutToken, which leaves out token. Named methods expect full URLs; only
 * get/post prefix BASE_URL.
 */
package com.server.pp.api;

import android.content.Context;
import android.os.Build;

import com.bravelin.pp.PpApplication;
import com.bravelin.pp.common.DabaLog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class DabaHttpClient {
	public static final String TAG = DabaHttpClient.class.getSimpleName();
	/**
	 * A single client shared by every call, so its settings and connection handling apply to all
	 * requests from this class.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void registerDaba(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		// Appended before logging, so the log shows the full URL, e.g.
		// ".../account/signin?platform=Android&baseOSVer=..." with no token field.
		url += combinePostParamsWithOutToken(ctx);
		
		DabaLog.d(TAG, "registerDaba" + "+" + "Url" + "+" + url);
		client.post(url, params, httpResponseHandler);
		
	}
	
	public static void loginDaba(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		url += combinePostParamsWithOutToken(ctx);
		
		DabaLog.d(TAG, "loginDaba" + "+" + "Url" + "+" + url);
		client.post(url, params, httpResponseHandler);
		
	}
	
	public static void logoutDaba(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		// Logged before the query string is added, so the log shows only the bare endpoint URL;
		// the other POST methods below follow the same order.
		DabaLog.d(TAG, "logoutDaba" + "+" + "Url" + "+" + url);
		
		url += combinePostParams(ctx);
		client.post(url, params, httpResponseHandler);
		
	}
	
	public static void corpVerifyDaba(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		DabaLog.d(TAG, "corpVerifyDaba" + "+" + "Url" + "+" + url);
		
		url += combinePostParams(ctx);
		client.post(url, params, httpResponseHandler);
		
	}
	
	public static void getCorpList(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		// addCommonParams fills and returns the caller's own object, so params must be non-null
		// and, after the call, already holds token, platform and the other shared keys.
		params = addCommonParams(ctx, params);
		
		DabaLog.d(TAG, "getCorpList" + "+" + "Url" + "+" + url);
		client.get(url, params, httpResponseHandler);
		
	}
	
	public static void getUserInfo(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		params = addCommonParams(ctx, params);
		
		DabaLog.d(TAG, "getUserInfo" + "+" + "Url" + "+" + url);
		client.get(url, params, httpResponseHandler);
		
	}
	
	public static void getUpdateInfo(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		params = addCommonParams(ctx, params);
		
		DabaLog.d(TAG, "getUpdateInfo" + "+" + "Url" + "+" + url);
		client.get(url, params, httpResponseHandler);
		
	}
	
	public static void changePwd(final Context ctx, String url, 
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {
		
		DabaLog.d(TAG, "changePwd" + "+" + "Url" + "+" + url);
		
		url += combinePostParams(ctx);
		client.post(url, params, httpResponseHandler);
		
	}
	
	public static void resetPwd(final Context ctx, String url, 
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {
		
		DabaLog.d(TAG, "resetPwd" + "+" + "Url" + "+" + url);
		
		url += combinePostParams(ctx);
		client.post(url, params, httpResponseHandler);
		
	}
	
	public static void obtainCode(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		DabaLog.d(TAG, "obtainCode" + "+" + "Url" + "+" + url);
		
		url += combinePostParams(ctx);
		client.post(url, params, httpResponseHandler);
		
	}
	
	public static void getLinesDaba(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		params = addCommonParams(ctx, params);
		
		DabaLog.d(TAG, "getLinesDaba" + "+" + "Url" + "+" + url);
		client.get(url, params, httpResponseHandler);
		
	}
	
	public static void getScheList(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		params = addCommonParams(ctx, params);
		
		DabaLog.d(TAG, "getScheList" + "+" + "Url" + "+" + url);
		client.get(url, params, httpResponseHandler);
		
	}
	
	public static void getShiftDetail(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		params = addCommonParams(ctx, params);
		
		DabaLog.d(TAG, "getShiftDetail" + "+" + "Url" + "+" + url);
		client.get(url, params, httpResponseHandler);
		
	}
	
	public static void getOrderList(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		params = addCommonParams(ctx, params);
		
		DabaLog.d(TAG, "getOrderList" + "+" + "Url" + "+" + url);
		client.get(url, params, httpResponseHandler);
		
	}
	
	public static void getCouponList(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		params = addCommonParams(ctx, params);
		
		DabaLog.d(TAG, "getCouponList" + "+" + "Url" + "+" + url);
		client.get(url, params, httpResponseHandler);
		
	}
	
	public static void getOrderDetail(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		params = addCommonParams(ctx, params);
		
		DabaLog.d(TAG, "getOrderDetail" + "+" + "Url" + "+" + url);
		client.get(url, params, httpResponseHandler);
		
	}
	
	public static void getMyTickets(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		params = addCommonParams(ctx, params);
		
		DabaLog.d(TAG, "getMyTickets" + "+" + "Url" + "+" + url);
		client.get(url, params, httpResponseHandler);
		
	}
	
	public static void getRecentTicket(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		params = addCommonParams(ctx, params);
		
		DabaLog.d(TAG, "getRecentTicket" + "+" + "Url" + "+" + url);
		client.get(url, params, httpResponseHandler);
		
	}
	
	public static void uploadPhoto(final Context ctx, String url,
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {

		DabaLog.d(TAG, "uploadPhoto" + "+" + "Url" + "+" + url);
		
		url += combinePostParams(ctx);
		client.post(url, params, httpResponseHandler);
		
	}
	
	public static void sendSuggest(final Context ctx, String url, 
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {
		
		DabaLog.d(TAG, "sendSuggest" + "+" + "Url" + "+" + url);
		
		url += combinePostParams(ctx);
		client.post(url, params, httpResponseHandler);
		
	}
	
	public static void createOrder(final Context ctx, String url, 
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {
		
		DabaLog.d(TAG, "createOrder" + "+" + "Url" + "+" + url);
		
		url += combinePostParams(ctx);
		client.post(url, params, httpResponseHandler);
		
	}
	
	public static void comfirmOrder(final Context ctx, String url, 
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {
		
		DabaLog.d(TAG, "comfirmOrder" + "+" + "Url" + "+" + url);
		
		url += combinePostParams(ctx);
		client.post(url, params, httpResponseHandler);
		
	}
	
	public static void orderPaying(final Context ctx, String url, 
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {
		
		DabaLog.d(TAG, "orderPaying" + "+" + "Url" + "+" + url);
		
		url += combinePostParams(ctx);
		// Query string carries the common fields; params carries only what the caller put in, such
		// as oid for the order calls.
		client.post(url, params, httpResponseHandler);
		
	}
	
	public static void orderCancel(final Context ctx, String url, 
			RequestParams params, AsyncHttpResponseHandler httpResponseHandler) {
		
		DabaLog.d(TAG, "orderCancel" + "+" + "Url" + "+" + url);
		
		url += combinePostParams(ctx);
		client.post(url, params, httpResponseHandler);
		
	}
	
	/**
	 * Sends no params and no common fields; the binary handler receives the raw bytes of the
	 * response.
	 */
	public static void downNewApk(final Context ctx, String url,
			BinaryHttpResponseHandler httpResponseHandler) {
		
		DabaLog.d(TAG, "downNewApk" + "+" + "Url" + "+" + url);
		client.get(url, httpResponseHandler);
		
	}
	
	/**
	 * The url is relative: for example "v1/route/list" becomes BASE_URL followed by
	 * "v1/route/list".
	 */
	public static void get(final Context ctx, String url, RequestParams params,
			AsyncHttpResponseHandler httpResponseHandler) {
		
		params = addCommonParams(ctx, params);
		client.get(getAbsoluteUrl(url), params, httpResponseHandler);
	}

	public static void post(final Context ctx, String url, RequestParams params,
			AsyncHttpResponseHandler httpResponseHandler) {
		
		params = addCommonParams(ctx, params);
		client.post(getAbsoluteUrl(url), params, httpResponseHandler);
	}

	/**
	 * Plain concatenation; BASE_URL ends with "/", so relativeUrl should not start with one or the
	 * result will contain "//".
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
		return UrlConstants.BASE_URL + relativeUrl;
	}

	/**
	 * Mutates and returns the same object; baseOSVer is the numeric SDK level, while sdkVer is the
	 * release string, so both forms of the OS version are sent.
	 */
	private static RequestParams addCommonParams(Context ctx, RequestParams params){
		params.put("token", PpApplication.getUserToken(ctx));
		params.put("platform", "Android");
		params.put("baseOSVer", Build.VERSION.SDK_INT);
		params.put("version", PpApplication.getVersion());
		params.put("imei", PpApplication.getIMEI());
		params.put("sdkVer", Build.VERSION.RELEASE);
		params.put("device", Build.DEVICE);
		params.put("model", Build.MODEL);
		params.put("partnerKey", PpApplication.getPartnerKey());
		params.put("versionType", PpApplication.getVersionType());
		return params;
	}
	
	/**
	 * Field values are appended as they are; the final replace turns each space, such as one in a
	 * model name like "Pixel 5", into %20 so the URL contains no raw spaces.
	 */
	private static String combinePostParams(Context ctx){
		StringBuilder builder = new StringBuilder();
		builder.append("?").append("token=" + PpApplication.getUserToken(ctx))
				.append("&platform=Android")
				.append("&baseOSVer=" + Build.VERSION.SDK_INT)
				.append("&version=" + PpApplication.getVersion())
				.append("&baseOSVer=" + Build.VERSION.SDK_INT)
				.append("&imei=" + PpApplication.getIMEI())
				.append("&sdkVer=" + Build.VERSION.RELEASE)
				.append("&device=" + Build.DEVICE)
				.append("&model=" + Build.MODEL)
				.append("&partnerKey=" + PpApplication.getPartnerKey())
				.append("&versionType=" + PpApplication.getVersionType());
		return builder.toString().replace(" ", "%20");
	}
	
	/**
	 * Same fields and encoding as combinePostParams but starting directly with platform, so no
	 * token parameter is sent; only registerDaba and loginDaba use it.
	 */
	private static String combinePostParamsWithOutToken(Context ctx){
		StringBuilder builder = new StringBuilder();
		builder.append("?")
				.append("platform=Android")
				.append("&baseOSVer=" + Build.VERSION.SDK_INT)
				.append("&version=" + PpApplication.getVersion())
				.append("&baseOSVer=" + Build.VERSION.SDK_INT)
				.append("&imei=" + PpApplication.getIMEI())
				.append("&sdkVer=" + Build.VERSION.RELEASE)
				.append("&device=" + Build.DEVICE)
				.append("&model=" + Build.MODEL)
				.append("&partnerKey=" + PpApplication.getPartnerKey())
				.append("&versionType=" + PpApplication.getVersionType());
		return builder.toString().replace(" ", "%20");
	}
}
