/*
 * Gives every screen a shared context field and one back action that hides the keyboard before
 * closing.
 */
package com.bravelin.pp.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bravelin.pp.util.Util;

/**
 * Base of the app's screens: mContext is the screen itself.
 */
public class BaseActivity extends FragmentActivity {
	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses can read mContext only after calling super.onCreate, which sets it here.
		mContext = this;
	}

	/**
	 * The title bar's back button: hides the keyboard and closes the screen.
	 */
	protected void onTopBackPressed() {
		Util.hideKeyBoardAndFinish(this);
	}
}
