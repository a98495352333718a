/*
 * Covers a signed-in rider's orders and coupons, reached from the personal tab. The order, ticket
 * and coupon lists put a refresh header at adapter position 0 and a footer after the data, so rows
 * subtracts two and data rows start at position 1. The order test pages to the end and checks the
 * last order's ticket count against the server's record. It then opens that order's detail. The
 * coupon test checks each coupon's state and expiry relative to today, and that opening the list
 * clears the new-coupon flag both locally and on the server.
 */
package com.bravelin.pp;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravelin.pp.activity.MainActivity;
import com.bravelin.pp.activity.MyCouponActivity;
import com.bravelin.pp.activity.MyOrderActivity;
import com.bravelin.pp.activity.OrderDetailActivity;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OrdersTest extends AppCase {
	/** The row the list shows at the given position (0 is the pull-to-refresh header). */
	static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int rows(ListView lv) {
		// A header, ten orders and a footer give a count of 12, so rows returns 10.
		return lv.getAdapter().getCount() - 2;
	}

	/** Scrolls to the last row, which asks for the next page. */
	static void toBottom(ListView lv) {
		lv.setSelection(lv.getAdapter().getCount() - 1);
	}

	private static MainActivity personalTab() {
		MainActivity main = start(MainActivity.class, null);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// Waits until the personal tab's rows exist before handing back the activity.
		waitUntil(() -> main.findViewById(R.id.personal_item_order) != null);
		return main;
	}

	@Test
	public void ordersPageAndOpenTheOrderTickets() throws Exception {
		login("13800000001", "123456");
		MainActivity main = personalTab();
		main.findViewById(R.id.personal_item_order).performClick();
		MyOrderActivity orders = start(MyOrderActivity.class, next(main));
		ListView lv = orders.findViewById(R.id.refresh_order_list);
		waitUntil(() -> rows(lv) == 10);
		assertEquals("我的订单", text(orders, R.id.text_title));
		// Position 1 is the first order, because the header sits at 0.
		View first = row(lv, 1);
		assertEquals("已取消", rowText(first, R.id.state));
		assertEquals("￥13.0", rowText(first, R.id.price));
		Date created = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss", Locale.CHINA).parse(rowText(first, R.id.date));
		// The first order must date from one hour before now, within a minute of tolerance.
		assertEquals(System.currentTimeMillis() - 3600000, created.getTime(), 60000);
		assertEquals("已支付", rowText(row(lv, 2), R.id.state));

		toBottom(lv);
		// The second page holds two orders, twelve in all.
		waitUntil(() -> rows(lv) == 12);
		String oid = rowText(row(lv, 12), R.id.order_id);
		// The server's record for this order must list two tickets, which the detail list is
		// expected to show.
		assertEquals("2", server.order(oid).get("tickets").toString());
		// Position 12 is the last order row, with the header at 0 and orders at 1 to 12.
		lv.performItemClick(row(lv, 12), 12, 12);
		Intent intent = next(orders);
		assertEquals(oid, intent.getStringExtra("oid"));

		OrderDetailActivity detail = start(OrderDetailActivity.class, intent);
		ListView tickets = detail.findViewById(R.id.refresh_order_detail);
		waitUntil(() -> rows(tickets) == 2);
		// Ticket rows use the same offset, so position 2 is the second ticket.
		View t = row(tickets, 2);
		assertEquals("车次", rowText(t, R.id.order_tip));
		assertEquals("科技园-车公庙", rowText(t, R.id.order_id));
		assertEquals("上车时间", rowText(t, R.id.date_tip));
		// The boarding date must be tomorrow, formatted as yyyy.MM.dd.
		assertEquals(new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(new Date(System.currentTimeMillis() + 86400000L)),
				rowText(t, R.id.date));
		assertEquals("￥8.0", rowText(t, R.id.price));
	}

	@Test
	public void noOrdersShowTheBlankView() throws Exception {
		login("13800000003", "123456");
		MyOrderActivity orders = start(MyOrderActivity.class, null);
		// A rider with no orders sees the blank view while the list is hidden.
		waitUntil(() -> orders.findViewById(R.id.ticket_blank).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, orders.findViewById(R.id.refresh_order_list).getVisibility());
	}

	@Test
	public void allCouponsWithExpiryAndTheNewFlagCleared() throws Exception {
		login("13800000001", "123456");
		MainActivity main = personalTab();
		MySharePref pref = MySharePref.getMySharedPreferences(RuntimeEnvironment.getApplication());
		// Waiting for the flag to read 1 first makes the later check that it dropped to 0
		// meaningful.
		waitUntil(() -> PpApplication.getIsHasNewCoupon(main) == 1);
		main.findViewById(R.id.personal_item_coupon).performClick();
		Intent intent = next(main);
		// The personal row opens coupons with type 0; with type 1, used below, tapping a coupon
		// finishes the activity.
		assertEquals(0, intent.getIntExtra("type", -1));
		MyCouponActivity coupons = start(MyCouponActivity.class, intent);
		ListView lv = coupons.findViewById(R.id.refresh_coupon_list);
		waitUntil(() -> rows(lv) == 3);
		assertEquals("我的优惠券", text(coupons, R.id.text_title));
		// Each entry holds the name, the state label and the expiry offset in days from today; a
		// negative offset is a past date.
		String[][] want = {{"10元代金券", "已使用", "20"}, {"3元代金券", "已过期", "-3"}, {"5元代金券", "通用券", "30"}};
		for (int i = 0; i < 3; i++) {
			View r = row(lv, i + 1);
			assertEquals(want[i][0], rowText(r, R.id.coupon_name));
			assertEquals(want[i][1], rowText(r, R.id.coupon_state));
			String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
					.format(new Date(System.currentTimeMillis() + Long.parseLong(want[i][2]) * 86400000L));
			assertEquals("有效期至 " + day, rowText(r, R.id.coupon_time));
		}
		// Opening the coupon list set the stored flag to 0.
		assertEquals(0, pref.getIntValue("isHasNewCoupon", -1));
		// Reads userinfo with the stored token to confirm that the server also cleared
		// hasNewCoupon.
		try (InputStream in = new URL(server.baseUrl() + "v1/ucenter/userinfo?token=" + pref.getValue("token", "")).openStream()) {
			JSONObject info = new JSONObject(new String(in.readAllBytes(), "GB2312"));
			assertEquals(0, info.getJSONObject("data").getInt("hasNewCoupon"));
		}
	}

	@Test
	public void tappingTheListFooterOpensNothing() throws Exception {
		login("13800000001", "123456");
		MyOrderActivity orders = start(MyOrderActivity.class, null);
		ListView lv = orders.findViewById(R.id.refresh_order_list);
		waitUntil(() -> rows(lv) == 10);
		// Position 11 is the footer after ten orders, so the tap must open nothing.
		lv.performItemClick(row(lv, 11), 11, 11);
		assertNull(next(orders));

		MyCouponActivity choose = start(MyCouponActivity.class, new Intent().putExtra("type", 1));
		ListView coupons = choose.findViewById(R.id.refresh_coupon_list);
		waitUntil(() -> rows(coupons) == 2);
		// Position 3 is the footer after two coupons, so the activity stays open; position 1 picks
		// the first coupon and finishes it.
		coupons.performItemClick(row(coupons, 3), 3, 3);
		assertFalse(choose.isFinishing());
		coupons.performItemClick(row(coupons, 1), 1, 1);
		assertTrue(choose.isFinishing());
	}
}
