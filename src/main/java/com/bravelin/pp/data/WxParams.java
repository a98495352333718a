/*
 * Carries the values of a payment request, such as prepay id, nonce, timestamp and signature,
 * together with the order id oid; every field starts empty.
 */
package com.bravelin.pp.data;

public class WxParams {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String packager;
	public String nonceStr;
	public String timeStamp;
	public String sign;
	public String oid;
	
	public WxParams() {
		appId = "";
		partnerId = "";
		prepayId = "";
		packager = "";
		nonceStr = "";
		timeStamp = "";
		sign = "";
		oid = "";
	}
}
