/*
 * Logs at debug level while DEBUG is true; String.valueOf turns a null message into the text
 * "null".
 */
package com.bravelin.pp.common;

import android.util.Log;

/**
 * Debug log of the app; DEBUG false silences it.
 */
public class DabaLog {
	public static boolean DEBUG = true;

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}
}
