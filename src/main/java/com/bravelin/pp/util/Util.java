/*
 * Static helpers shared by the screens. Only the double-tap check keeps state: a single timestamp
 * shared by every caller, so a tap on one button can mark a tap on a different button as too fast.
 */
package com.bravelin.pp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

public class Util {
	private static long lastClickTime;

	/**
	 * True for a second tap within 800 ms of the one before.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		// Every call stores its time, even one that returns true, so taps 500 ms apart all count
		// as fast after the first.
		boolean fast = time - lastClickTime < 800;
		lastClickTime = time;
		return fast;
	}

	public static boolean isNull(String str) {
		// Null, blank, whitespace-only and the exact text "null" all count as null. " null " with
		// spaces does not, because only the empty check trims.
		return str == null || "".equals(str.trim()) || "null".equals(str);
	}

	public static boolean checkIsInstalledApk(Context ctx, String packageName) {
		try {
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void hideKeyBoard(Activity act) {
		View focus = act.getCurrentFocus();
		// Nothing is done when no view has focus, since there is then no window token to hide the
		// keyboard from.
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static void hideKeyBoardAndFinish(Activity act) {
		hideKeyBoard(act);
		act.finish();
	}

	/**
	 * Hands the downloaded package to the system installer.
	 */
	public static void installApk(Activity act, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		act.startActivity(intent);
	}
}
