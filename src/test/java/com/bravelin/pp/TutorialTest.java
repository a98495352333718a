/*
 * Tests the launch path. SplashActivity decides, after its delay, whether to open the tutorial or
 * MainActivity. The tutorial is a three-page horizontal pager, moved by synthetic swipes whose
 * final scroll positions are checked. Leaving it by its last-page button or by Back opens
 * MainActivity. After that, and for a logged-in user, launches skip it.
 */
package com.bravelin.pp;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.bravelin.pp.activity.MainActivity;
import com.bravelin.pp.activity.SplashActivity;
import com.bravelin.pp.activity.TutorialActivity;
import com.bravelin.pp.view.HorizontalScroller;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class TutorialTest extends AppCase {
	/**
	 * Runs the splash and advances the main looper by 2100 ms so its delayed start fires, then
	 * returns the intent it started.
	 */
	private static Intent launch() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		return next(splash);
	}

	/**
	 * Sends DOWN, four evenly spaced MOVEs and UP over 40 ms. It then lets a second of looper time
	 * pass, so the page-settling scroll finishes before getScrollX is read.
	 */
	private static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
	}

	@Test
	public void firstLaunchShowsTutorialOnce() {
		Intent intent = launch();
		assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
		TutorialActivity tutorial = start(TutorialActivity.class, intent);
		HorizontalScroller pages = tutorial.findViewById(R.id.view_group_id);
		assertEquals(3, pages.getChildCount());
		int w = pages.getWidth();
		assertTrue(w > 0);
		// Only the last page carries a visible button.
		View button = pages.getChildAt(2).findViewById(R.id.gallery_button);
		assertEquals(View.GONE, pages.getChildAt(0).findViewById(R.id.gallery_button).getVisibility());
		assertEquals(View.VISIBLE, button.getVisibility());
		swipe(pages, w * 0.9f, w * 0.1f);
		// Each turned page adds one page width to the scroll, so one page right is exactly w.
		assertEquals(w, pages.getScrollX());
		swipe(pages, w * 0.9f, w * 0.6f); // a short fling still turns the page
		assertEquals(2 * w, pages.getScrollX());
		swipe(pages, w * 0.1f, w * 0.9f);
		swipe(pages, w * 0.1f, w * 0.9f);
		// Three right swipes from page 2 reach page 0 after two. The third must not scroll past
		// it.
		swipe(pages, w * 0.1f, w * 0.9f); // stops at the first page
		assertEquals(0, pages.getScrollX());
		button.performClick();
		assertEquals(MainActivity.class.getName(), next(tutorial).getComponent().getClassName());
		assertTrue(tutorial.isFinishing());

		// Started again with the same intent; Back must also lead to MainActivity.
		TutorialActivity again = start(TutorialActivity.class, intent);
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(), next(again).getComponent().getClassName());

		// Having left the tutorial, a new launch goes straight to MainActivity.
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void loggedInFirstLaunchSkipsTutorial() {
		// A stored login alone is enough to skip the tutorial on the first launch.
		MySharePref.getMySharedPreferences(RuntimeEnvironment.getApplication()).setbooleanValue("isLogin", true);
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}
}
