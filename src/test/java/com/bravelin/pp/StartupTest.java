/*
 * Checks the work MainActivity does at start. For a logged-in user it stores area and company
 * data, refreshes the avatar URL and newest coupon id, and marks the personal tab with a dot. It
 * shows a coupon popup and offers an update dialog whose button creates the download folder. A
 * second test starts with a rejected token and a check made a day earlier. The login must be
 * cleared and the stored check time left untouched.
 */
package com.bravelin.pp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bravelin.pp.activity.MainActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartupTest extends AppCase {
	@Test
	public void startStoresAreasRefreshesUserAndOffersUpdate() throws Exception {
		login("13800000001", "123456");
		MainActivity main = start(MainActivity.class, null);
		MySharePref pref = MySharePref.getMySharedPreferences(main);
		// Both values come from separate background requests, so the wait holds until each has
		// been written.
		waitUntil(() -> pref.getValue("lineAreaDataJson", "").contains("南山区") && "1".equals(pref.getValue("corpId", "")));
		assertTrue(pref.getbooleanValue("isCorp", false));
		assertEquals(server.baseUrl() + "img/avatar/1001_0.png", pref.getValue("userUrl", ""));
		assertEquals(3, pref.getIntValue("newestCouponId", 0));
		// Reaches the fourth tab's indicator and takes its third child, which the test expects to
		// be the new-coupon dot.
		View dot = ((ViewGroup) ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(3)).getChildAt(2);
		assertEquals(View.VISIBLE, dot.getVisibility());
		PopupWindow pop = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.pop_coupon_sure).performClick();
		assertFalse(pop.isShowing());

		// The update offer arrives after another network round trip, so the dialog may not exist
		// yet.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本1.1：优化购票流程", ((TextView) update.findViewById(R.id.dialog_title)).getText().toString());
		assertEquals("确定下载", ((TextView) update.findViewById(R.id.button)).getText().toString());
		update.findViewById(R.id.button).performClick();
		File dir = new File(Environment.getExternalStorageDirectory(), "ppdaba/download");
		// Only the folder is awaited. The APK itself must not appear, and no installer intent may
		// be started.
		waitUntil(dir::exists);
		assertFalse(new File(dir, "PPdaba_V2.apk").exists());
		assertNull(next(main));
	}

	@Test
	public void badTokenClearsLoginAndRecentCheckSkipsUpdate() {
		MySharePref pref = MySharePref.getMySharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
		pref.setValue("token", "expired");
		pref.setValue("userId", "13800000001");
		pref.setbooleanValue("isLogin", true);
		// Exactly one day ago. The check time must come back unchanged, meaning no new update
		// check was recorded.
		long checked = System.currentTimeMillis() - 86400000L;
		pref.setLongValue("last_check_time", checked);
		start(MainActivity.class, null);
		// The expired token makes the app clear the login flag; the token and user id must become
		// empty strings, not be removed.
		waitUntil(() -> !pref.getbooleanValue("isLogin", true));
		assertEquals("", pref.getValue("token", null));
		assertEquals("", pref.getValue("userId", null));
		assertEquals(checked, pref.getLongValue("last_check_time", 0));
	}
}
