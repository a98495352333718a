/*
 * Stand-in for the WeChat SDK (share and pay), which no served package provides: only the members
 * the app calls. Shares are kept for a test to read and accepted; a pay request is answered unpaid
 * unless a test sets the next answer.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
