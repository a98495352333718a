/*
 * The button releases the static lock held by AlarmAlertWakeLock before finishing. A second
 * release does nothing, because the holder clears its field after releasing.
 */
package com.bravelin.pp.clock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bravelin.pp.R;

/**
 * 闹钟提醒界面，点击按钮关闭并释放唤醒锁
 */
public class AlarmAlert extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_alarm_alert_fragment);
		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlarmAlertWakeLock.releaseCpuLock();
				finish();
			}
		});
	}
}
