/*
 * The flags are added after the parent has set the layout and the button. Keeping the screen on
 * lasts only while this window is shown.
 */
package com.bravelin.pp.clock;

import android.os.Bundle;
import android.view.WindowManager;

/**
 * 锁屏时的闹钟提醒界面：显示在锁屏之上并点亮屏幕
 */
public class AlarmAlertFullScreen extends AlarmAlert {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
