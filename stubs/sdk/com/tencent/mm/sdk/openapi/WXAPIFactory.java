/*
 * Stand-in for the WeChat SDK (share and pay), which no served package provides: only the members
 * the app calls. Shares are kept for a test to read and accepted; a pay request is answered unpaid
 * unless a test sets the next answer.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
	/** Every request sent, for a test to read. */
	public static final List<BaseReq> sent = new ArrayList<BaseReq>();
	private static int nextPayErrCode = -1;

	/** A test's own call: the next pay request is answered with errCode (0 paid, -2 cancelled). */
	public static void answerNextPay(int errCode) {
		nextPayErrCode = errCode;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			// Only checks that the com.tencent.mm package is installed, whereas the SDK also
			// compares the API level that app supports.
			public boolean isWXAppSupportAPI() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			// Records and accepts every request without checking its fields or whether WeChat is
			// installed, unlike the SDK, whose sendReq can return false.
			public boolean sendReq(BaseReq req) {
				sent.add(req);
				if (req.getType() == 5) {
					// WeChat answers a payment by starting the app's pay result screen.
					Intent result = new Intent().setComponent(new ComponentName(context.getPackageName(),
							context.getPackageName() + ".wxapi.WXPayEntryActivity"));
					result.putExtra("wx_resp_type", 5).putExtra("wx_resp_errcode", nextPayErrCode);
					result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					nextPayErrCode = -1;
					context.startActivity(result);
				}
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra("wx_resp_type")) {
					return false;
				}
				BaseResp resp = new BaseResp(intent.getIntExtra("wx_resp_type", 0));
				resp.errCode = intent.getIntExtra("wx_resp_errcode", -1);
				resp.errStr = resp.errCode == 0 ? "" : "unpaid";
				handler.onResp(resp);
				return true;
			}
		};
	}
}
