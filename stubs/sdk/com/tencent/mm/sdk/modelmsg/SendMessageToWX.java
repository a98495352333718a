/*
 * Stand-in for the WeChat SDK (share and pay), which no served package provides: only the members
 * the app calls. Shares are kept for a test to read and accepted; a pay request is answered unpaid
 * unless a test sets the next answer.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {
	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;
		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return 2;
		}
	}
}
