/*
 * Drives the voice-alarm broadcast through the app under Robolectric and checks what it leaves
 * behind: a toast, a started alert activity and a held wake lock. The alarm helper sends the
 * broadcast, drains the main looper so the receiver runs, and then takes the next started activity
 * from the shadow application. The first test raises the alarm twice, first with the keyguard open
 * and then in restricted input mode, and each alert's button must release its lock. The second
 * test shows that an unrelated action leaves no toast, activity or lock.
 */
package com.bravelin.pp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravelin.pp.clock.AlarmAlert;
import com.bravelin.pp.clock.AlarmAlertFullScreen;
import com.bravelin.pp.receiver.ClockReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ClockTest extends AppCase {
	private static Intent alarm(Application app) {
		app.sendBroadcast(new Intent("com.bravelin.pp.VOICE_ALARM_ALERT"));
		// The broadcast is delivered through the main looper, so without idling it the receiver
		// has not run and no activity has been started yet.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void voiceAlarmOpensAlertScreen() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = alarm(app);
		assertEquals("闹钟时间到了！！！！", toast());
		assertEquals(AlarmAlert.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// The lock must carry all three flags together, and they are read from the lock's mFlags
		// field by reflection.
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
				(int) ReflectionHelpers.getField(lock, "mFlags"));
		AlarmAlert alert = start(AlarmAlert.class, intent);
		// The tip is found by position, as the second child of the button's parent, so a change to
		// that layout's order breaks this lookup.
		TextView tip = (TextView) ((ViewGroup) alert.findViewById(R.id.button).getParent()).getChildAt(1);
		assertEquals(app.getString(R.string.ticket_clock_tip), tip.getText().toString());
		alert.findViewById(R.id.button).performClick();
		assertTrue(alert.isFinishing());
		// Tapping the button both finishes the alert and releases the lock that the alarm took.
		assertFalse(lock.isHeld());

		// Restricted input mode makes the keyguard report as locked, which switches the alarm to
		// the full-screen alert with FLAG_SHOW_WHEN_LOCKED.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		intent = alarm(app);
		assertEquals(AlarmAlertFullScreen.class.getName(), intent.getComponent().getClassName());
		AlarmAlertFullScreen full = start(AlarmAlertFullScreen.class, intent);
		assertTrue((full.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		full.findViewById(R.id.button).performClick();
		assertTrue(full.isFinishing());
		// getLatestWakeLock now returns the lock taken by the second alarm, not the one already
		// released above.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void otherActionsDoNothing() {
		Application app = RuntimeEnvironment.getApplication();
		// Calls onReceive directly instead of broadcasting, so the action reaches the receiver
		// whatever its intent filter accepts.
		new ClockReceiver().onReceive(app, new Intent("com.bravelin.pp.OTHER_ALERT"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(ShadowPowerManager.getLatestWakeLock());
	}
}
