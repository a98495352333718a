/*
 * Tests the three share entry points: the personal tab's share row, the coupon banners leading to
 * the event screen, and the ticket detail screen. Each opens a share sheet popup. Its WeChat
 * buttons either toast that WeChat is missing or record a request in WXAPIFactory.sent, depending
 * on whether a package with the WeChat id is installed in the shadow package manager. The "more"
 * button fires a chooser intent. The static helpers here are reused by other test classes.
 */
package com.bravelin.pp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.bravelin.pp.activity.CouponEventActivity;
import com.bravelin.pp.activity.MainActivity;
import com.bravelin.pp.activity.TicketDetailActivity;
import com.bravelin.pp.util.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShareTest extends AppCase {
	@Before
	public void clearShares() {
		// WXAPIFactory.sent is static and survives between tests, so it is emptied first.
		// Otherwise lastShare and the size checks would see earlier tests' requests.
		WXAPIFactory.sent.clear();
	}

	/**
	 * Registers a minimal package under the WeChat id, which is enough for the app's installed
	 * check to pass from then on in this test.
	 */
	static void installWeChat() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Lets the next tap pass Util's double-tap guard, whatever the clock did in earlier tests. */
	static void pause() throws Exception {
		Field last = Util.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		// Half of Long.MIN_VALUE keeps "now minus last" positive. The full MIN_VALUE would
		// overflow that difference to a negative number and the guard would still block the tap.
		last.setLong(null, Long.MIN_VALUE / 2);
	}

	/** The toast ToastUtil posts to the main looper. */
	static String shown() {
		shadowOf(Looper.getMainLooper()).idle();
		return toast();
	}

	/**
	 * Returns a view from the newest popup after asserting it is on screen. If no popup was ever
	 * shown, the isShowing call fails with a NullPointerException.
	 */
	static View sheet(int id) {
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		return pop.getContentView().findViewById(id);
	}

	static SendMessageToWX.Req lastShare() {
		// Takes the newest recorded request. It throws IndexOutOfBoundsException when nothing was
		// sent.
		return (SendMessageToWX.Req) WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
	}

	/**
	 * The tab's fragment fills in asynchronously, so the helper waits until the given view exists
	 * before returning.
	 */
	static MainActivity tab(int index, int waitFor) {
		MainActivity main = start(MainActivity.class, null);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		waitUntil(() -> main.findViewById(waitFor) != null);
		return main;
	}

	@Test
	public void personalTabSharesToFriendTimelineAndChooser() throws Exception {
		MainActivity main = tab(3, R.id.personal_item_share);
		pause();
		main.findViewById(R.id.personal_item_share).performClick();
		sheet(R.id.share_wetchat).performClick();
		assertEquals("您还没有安装微信", shown());
		// The missing-WeChat branch must stop before any request is built.
		assertTrue(WXAPIFactory.sent.isEmpty());

		installWeChat();
		pause();
		main.findViewById(R.id.personal_item_share).performClick();
		sheet(R.id.share_wetchat).performClick();
		SendMessageToWX.Req req = lastShare();
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		// A session share carries the fixed share page URL and the recommendation text as its
		// description.
		assertEquals("http://www.coachapp.example/static/common/html/share.html",
				((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("我在用通勤大巴上下班，推荐给你：", req.message.description);

		pause();
		main.findViewById(R.id.personal_item_share).performClick();
		sheet(R.id.share_wetchat_timeline).performClick();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, lastShare().scene);
		// Two entries, not three: the first tap, made before WeChat was installed, added none.
		assertEquals(2, WXAPIFactory.sent.size());

		pause();
		main.findViewById(R.id.personal_item_share).performClick();
		sheet(R.id.share_more).performClick();
		// The chooser wraps a plain send intent, whose text is the description with the URL
		// appended directly.
		Intent chooser = next(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("我在用通勤大巴上下班，推荐给你：http://www.coachapp.example/static/common/html/share.html",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The banner pager gets its pages after an asynchronous load, so the helper waits for a first
	 * child and returns it.
	 */
	static View banner(Activity main) {
		ViewGroup pager = main.findViewById(R.id.ticket_ad);
		waitUntil(() -> pager.getChildCount() > 0);
		return pager.getChildAt(0);
	}

	@Test
	public void bannersOpenCouponEventWithDetailAndShareSheet() throws Exception {
		MainActivity home = tab(0, R.id.frag_entry_line);
		pause();
		banner(home).performClick();
		assertEquals("请先登录再分享", shown());
		// A logged-out banner tap stops at the toast and starts nothing.
		assertNull(next(home));

		login("13800000001", "123456");
		pause();
		banner(home).performClick();
		assertEquals(CouponEventActivity.class.getName(), next(home).getComponent().getClassName());
		// A fresh MainActivity on the ticket tab, which shows its own banner pager.
		MainActivity tickets = tab(1, R.id.ticket_ad);
		pause();
		banner(tickets).performClick();
		CouponEventActivity event = start(CouponEventActivity.class, next(tickets));

		event.findViewById(R.id.coupon_event_detail).performClick();
		View cancel = sheet(R.id.cancel);
		// The cancel button must dismiss the sheet; the assertion below reads the latest popup's
		// state.
		cancel.performClick();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		event.findViewById(R.id.coupon_event_send).performClick();
		// The coupon sheet hides the "more" choice, leaving only the WeChat targets.
		assertEquals(View.GONE, sheet(R.id.share_more_layout).getVisibility());
		sheet(R.id.share_wetchat_timeline).performClick();
		assertEquals("您还没有安装微信", shown());

		installWeChat();
		// Fetched after WeChat is installed and must be non-empty, since the shared URL below is
		// the host followed by this path.
		String path = PpApplication.getShareWxUrl(event);
		assertFalse(path.isEmpty());
		event.findViewById(R.id.coupon_event_send).performClick();
		sheet(R.id.share_wetchat_timeline).performClick();
		SendMessageToWX.Req req = lastShare();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("送你一张乘车优惠券", req.message.title);
		assertEquals("http://ticket-host.example/" + path, ((WXWebpageObject) req.message.mediaObject).webpageUrl);

		event.findViewById(R.id.coupon_event_back).performClick();
		assertTrue(event.isFinishing());
	}

	@Test
	public void ticketDetailSharesToWeChatAndChooser() throws Exception {
		login("13800000001", "123456");
		MainActivity home = tab(0, R.id.frag_entry_line);
		home.findViewById(R.id.button_bar_right_text).performClick();
		TicketDetailActivity detail = start(TicketDetailActivity.class, next(home));
		detail.findViewById(R.id.button_bar_right).performClick();
		sheet(R.id.share_wetchat).performClick();
		assertEquals("您还没有安装微信", shown());

		installWeChat();
		detail.findViewById(R.id.button_bar_right).performClick();
		sheet(R.id.share_wetchat_timeline).performClick();
		SendMessageToWX.Req req = lastShare();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("http://www.busticket.example/static/common/html/share.html",
				((WXWebpageObject) req.message.mediaObject).webpageUrl);

		detail.findViewById(R.id.button_bar_right).performClick();
		sheet(R.id.share_more).performClick();
		Intent send = next(detail).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("我在用通勤大巴上下班，推荐给你：http://www.busticket.example/static/common/html/share.html",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
