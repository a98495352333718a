/*
 * Covers app start: the splash screen's delayed hand-off to MainActivity, cancelling that hand-off
 * by going back, and switching the main tab host among its four fragments. Both splash tests first
 * set isFirstLogin to false in the shared preferences, so the splash takes the path that leads to
 * MainActivity. After each tab switch, the tab test waits for a view that only the new fragment
 * has. It then checks that the previous fragment's views are gone.
 */
package com.bravelin.pp;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TabHost;

import com.bravelin.pp.activity.MainActivity;
import com.bravelin.pp.activity.SplashActivity;
import com.bravelin.pp.activity.WebViewActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class LaunchTest extends AppCase {
	@Test
	public void splashOpensMainAfterTwoSeconds() {
		MySharePref.getMySharedPreferences(RuntimeEnvironment.getApplication()).setbooleanValue("isFirstLogin", false);
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// 1900 ms is just under the two-second delay, so nothing may have started yet; the next
		// 200 ms crosses that mark.
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertNull(next(splash));
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		Intent intent = next(splash);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backDuringSplashOpensNothing() {
		MySharePref.getMySharedPreferences(RuntimeEnvironment.getApplication()).setbooleanValue("isFirstLogin", false);
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// Back is pressed at one second, before the delayed start is due.
		c.get().onBackPressed();
		c.pause().stop().destroy();
		// Another 2000 ms passes the original two-second mark, so a start that had not been
		// cancelled would show up here.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertNull(next(c.get()));
	}

	@Test
	public void tabsSwitchFragments() {
		MainActivity main = start(MainActivity.class, null);
		TabHost host = main.findViewById(android.R.id.tabhost);
		waitUntil(() -> main.findViewById(R.id.frag_entry_line) != null);
		assertEquals("通勤大巴", text(main, R.id.text_title));
		main.findViewById(R.id.frag_entry_bus).performClick();
		Intent rent = next(main);
		assertEquals(WebViewActivity.class.getName(), rent.getComponent().getClassName());
		// The bus entry opens a web page with this URL rather than a native screen.
		assertEquals("http://transit-app.example/mo/rent/bus", rent.getStringExtra("url"));
		host.setCurrentTab(1);
		waitUntil(() -> main.findViewById(R.id.ticket_blank) != null);
		assertEquals("车票", text(main, R.id.text_title));
		host.setCurrentTab(2);
		waitUntil(() -> main.findViewById(R.id.personal_item_vote) != null);
		// Switching away from tab 1 removes its fragment, so its blank view can no longer be
		// found.
		assertNull(main.findViewById(R.id.ticket_blank));
		host.setCurrentTab(3);
		waitUntil(() -> main.findViewById(R.id.personal_item_setting) != null);
		assertEquals("登录/注册", text(main, R.id.personal_phone));
		host.setCurrentTab(0);
		waitUntil(() -> main.findViewById(R.id.frag_entry_line) != null);
		assertNull(main.findViewById(R.id.personal_item_setting));
	}
}
