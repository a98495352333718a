/*
 * Keeps the app's values in one private SharedPreferences file and lets callers read and write
 * them by key as strings, booleans, ints or longs, with a default for any key never written. Each
 * setter opens its own editor and commits it, which writes synchronously, so the value is stored
 * when the call returns. Every factory call builds a fresh wrapper over the same file.
 */
package com.bravelin.pp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values (login state, token, user info, cached data) in one SharedPreferences
 * file.
 */
public class MySharePref {
	private static final String PREF_NAME = "ppdaba";
	private final SharedPreferences mPref;

	private MySharePref(Context ctx) {
		// The application context is used so the wrapper never holds on to a short-lived activity.
		mPref = ctx.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static MySharePref getMySharedPreferences(Context ctx) {
		return new MySharePref(ctx);
	}

	public void setValue(String key, String value) {
		mPref.edit().putString(key, value).commit();
	}

	public String getValue(String key, String defValue) {
		return mPref.getString(key, defValue);
	}

	public void setbooleanValue(String key, boolean value) {
		mPref.edit().putBoolean(key, value).commit();
	}

	public boolean getbooleanValue(String key, boolean defValue) {
		return mPref.getBoolean(key, defValue);
	}

	public void setIntValue(String key, int value) {
		mPref.edit().putInt(key, value).commit();
	}

	public int getIntValue(String key, int defValue) {
		return mPref.getInt(key, defValue);
	}

	public void setLongValue(String key, long value) {
		mPref.edit().putLong(key, value).commit();
	}

	public long getLongValue(String key, long defValue) {
		return mPref.getLong(key, defValue);
	}
}
