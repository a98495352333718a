/*
 * Stand-in for the WeChat SDK (share and pay), which no served package provides: only the members
 * the app calls. Shares are kept for a test to read and accepted; a pay request is answered unpaid
 * unless a test sets the next answer.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String sign;

	@Override
	public int getType() {
		return 5;
	}
}
