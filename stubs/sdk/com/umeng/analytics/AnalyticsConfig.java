/*
 * Stand-in for Umeng analytics (the served jar lacks enableEncrypt): only the members the app
 * calls, each logging.
 */
package com.umeng.analytics;

import android.util.Log;

public class AnalyticsConfig {
	public static void enableEncrypt(boolean enable) {
		// Only logs; Umeng's enableEncrypt switches on encryption of the data it sends.
		Log.d("MobclickAgent", "enableEncrypt " + enable);
	}
}
