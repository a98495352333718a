/*
 * Stand-in for the WeChat SDK (share and pay), which no served package provides: only the members
 * the app calls. Shares are kept for a test to read and accepted; a pay request is answered unpaid
 * unless a test sets the next answer.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
