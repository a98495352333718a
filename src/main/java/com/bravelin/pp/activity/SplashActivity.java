package com.bravelin.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.bravelin.pp.MySharePref;
import com.bravelin.pp.PpApplication;
import com.bravelin.pp.R;

public class SplashActivity extends BaseActivity {
	private Handler handler = new Handler();
	/**
	 * Splash delay in milliseconds, 2000 ms = 2 seconds.
	 */
	private static final long DURATION_TIME = 2000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A logged-out user's first launch clears the first-login flag and opens the
				// tutorial; every other launch opens MainActivity.
				if(!PpApplication.getIsLogin(mContext)){
					if(PpApplication.getIsFirstLogin(mContext)) {
						MySharePref.getMySharedPreferences(mContext).setbooleanValue("isFirstLogin", false);
						Intent intent = new Intent();
						intent.setClass(mContext, TutorialActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent();
						intent.setClass(mContext, MainActivity.class);
						startActivity(intent);
					}
				} else {
					Intent intent = new Intent();
					intent.setClass(mContext, MainActivity.class);
					startActivity(intent);
				}
				// Finishing removes the splash screen, so Back from MainActivity does not return
				// to it.
				finish();
			}
		}, DURATION_TIME);
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash early (Back) drops the pending start of the next screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
