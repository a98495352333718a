/*
 * Keeps the running application in a static field and starts the image loader once. The account
 * getters take a context and read MySharePref, falling back to a default for any key never stored.
 * The package, build and device getters use the static instance instead, so they work only after
 * onCreate has run.
 */
package com.bravelin.pp;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: sets up the image loader and reads the stored account state and the facts of
 * the package and device that every request carries.
 */
public class PpApplication extends Application {
	private static PpApplication instance;

	public static PpApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else, because the version, device id and channel getters all read
		// this field.
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	private static MySharePref pref(Context ctx) {
		return MySharePref.getMySharedPreferences(ctx);
	}

	public static boolean getIsLogin(Context ctx) {
		return pref(ctx).getbooleanValue("isLogin", false);
	}

	public static boolean getIsFirstLogin(Context ctx) {
		// Defaults to true, so a fresh install counts as a first login until something stores
		// false.
		return pref(ctx).getbooleanValue("isFirstLogin", true);
	}

	public static String getUserId(Context ctx) {
		return pref(ctx).getValue("userId", "");
	}

	public static String getUserToken(Context ctx) {
		return pref(ctx).getValue("token", "");
	}

	public static String getAvatar(Context ctx) {
		return pref(ctx).getValue("userUrl", "");
	}

	public static boolean getIsCorp(Context ctx) {
		return pref(ctx).getbooleanValue("isCorp", false);
	}

	public static String getShareWxUrl(Context ctx) {
		return pref(ctx).getValue("shareWxUrl", "");
	}

	public static int getNewestCouponId(Context ctx) {
		return pref(ctx).getIntValue("newestCouponId", 0);
	}

	public static int getIsHasNewCoupon(Context ctx) {
		return pref(ctx).getIntValue("isHasNewCoupon", 0);
	}

	public static String getVersion() {
		try {
			// An empty string comes back if the package manager cannot find the package.
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * "debug" for a debuggable build, else "release".
	 */
	public static String getVersionType() {
		return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "debug" : "release";
	}

	/**
	 * The device id, or the Android id where the system withholds it.
	 */
	public static String getIMEI() {
		try {
			TelephonyManager tm = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm.getDeviceId();
			// A null id falls through to the Android id below, the same way a thrown exception
			// does.
			if (id != null) {
				return id;
			}
		} catch (Exception e) {
			// no permission for the device id
		}
		return Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The distribution channel, meta-data UMENG_CHANNEL of the manifest.
	 */
	public static String getPartnerKey() {
		try {
			ApplicationInfo info = instance.getPackageManager().getApplicationInfo(instance.getPackageName(),
					PackageManager.GET_META_DATA);
			// A missing metaData bundle gives an empty string, but a bundle without the key gives
			// the text "null", because String.valueOf is applied to the null value.
			return info.metaData == null ? "" : String.valueOf(info.metaData.get("UMENG_CHANNEL"));
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
