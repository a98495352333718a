/*
 * Exercises ticket buying on BuyTicketActivity against the test server: choosing dates, picking a
 * coupon from MyCouponActivity, placing the order and handling the pay result in
 * WXPayEntryActivity. Screens reached through intents are built by hand from those intents, and a
 * chosen coupon's result is fed back with receiveResult. Order, seat and coupon state is then
 * checked on the server, using schedule ids built from the shift id and the travel date.
 */
package com.bravelin.pp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelin.pp.activity.BuyTicketActivity;
import com.bravelin.pp.activity.BuyTicketSuccessActivity;
import com.bravelin.pp.activity.MyCouponActivity;
import com.bravelin.pp.activity.TicketDetailActivity;
import com.bravelin.pp.view.PullToRefreshListView;
import com.bravelin.pp.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class BuyTest extends AppCase {
	static final String PHONE = "13800000001";

	static BuyTicketActivity open(String shiftId) {
		BuyTicketActivity buy = start(BuyTicketActivity.class, new Intent().putExtra("shiftId", shiftId));
		LinearLayout dates = buy.findViewById(R.id.layout_date);
		// Date cells appear once the shift's schedule has loaded.
		waitUntil(() -> dates.getChildCount() > 0);
		return buy;
	}

	/** The date cell for the day i + 1 days from today. */
	static View cell(BuyTicketActivity buy, int i) {
		// Cells sit in rows of five: i = 6 is row 1, column 1, the day seven days ahead.
		ViewGroup row = (ViewGroup) ((ViewGroup) buy.findViewById(R.id.layout_date)).getChildAt(i / 5);
		return row.getChildAt(i % 5);
	}

	static String num(BuyTicketActivity buy, int i) {
		// The second child holds the day of month, a newline, then the seat status.
		return ((TextView) ((ViewGroup) cell(buy, i)).getChildAt(1)).getText().toString();
	}

	static String day(int plus) {
		return LocalDate.now().plusDays(plus).getDayOfMonth() + "\n";
	}

	static String schi(String shiftId, int plus) {
		// The shift id followed by the date as yyyyMMdd, the form of the server's schedule ids.
		return shiftId + LocalDate.now().plusDays(plus).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	/** Opens the coupon chooser from the purchase screen and taps its row at position. */
	static MyCouponActivity chooseCoupon(BuyTicketActivity buy, Intent request, int position) {
		MyCouponActivity c = start(MyCouponActivity.class, request);
		PullToRefreshListView list = c.findViewById(R.id.refresh_coupon_list);
		// More than two rows means the list has loaded.
		waitUntil(() -> list.getAdapter().getCount() > 2);
		list.performItemClick(null, position, position);
		if (c.isFinishing()) {
			// Robolectric does not deliver results by itself, so a finishing chooser's result is
			// handed to the purchase screen here.
			shadowOf(buy).receiveResult(request, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		}
		return c;
	}

	static Intent openCoupons(BuyTicketActivity buy) {
		buy.findViewById(R.id.select_coupon).performClick();
		Intent request = next(buy);
		assertEquals(1, request.getIntExtra("type", 0));
		return request;
	}

	/** Taps "sure_and_pay" and returns the screen the answer opens. */
	static Intent pay(BuyTicketActivity buy) {
		buy.findViewById(R.id.sure_and_pay).performClick();
		Intent[] started = new Intent[1];
		// The array lets the lambda keep the intent it polled.
		waitUntil(() -> (started[0] = next(buy)) != null);
		return started[0];
	}

	@Test
	public void paidOrderSendsWeChatPayAndUnpaidAnswerCancelsIt() throws Exception {
		login(PHONE, "123456");
		BuyTicketActivity buy = open("11");
		assertEquals("科技园-车公庙", text(buy, R.id.text_title));
		LinearLayout up = buy.findViewById(R.id.layout_start), off = buy.findViewById(R.id.layout_end);
		assertEquals(2, up.getChildCount());
		assertEquals("深大北门", ((TextView) up.getChildAt(1).findViewById(R.id.name)).getText().toString());
		assertEquals("车公庙", ((TextView) off.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("￥8.0/张", text(buy, R.id.price));
		assertEquals("企业用户专享", text(buy, R.id.discount_type_tip));
		assertEquals("1张可用", text(buy, R.id.discount_type));
		assertEquals(day(1) + "已买", num(buy, 0));
		assertEquals(day(2) + "余30座", num(buy, 1));

		// Cell 0 shows as bought already; only cells 1 and 6 count, giving 2 x 8.0 = 16.0.
		cell(buy, 0).performClick();
		cell(buy, 1).performClick();
		cell(buy, 6).performClick();
		assertEquals("￥16.0", text(buy, R.id.price_tip));

		Intent request = openCoupons(buy);
		// Position 2 is refused with a toast and the chooser stays open; position 1 takes 5 off,
		// so 16.0 - 5 = 11.0.
		MyCouponActivity coupons = chooseCoupon(buy, request, 2);
		waitUntil(() -> "请选择可用的优惠券".equals(toast()));
		assertFalse(coupons.isFinishing());
		chooseCoupon(buy, request, 1);
		assertEquals("5元代金券", text(buy, R.id.discount_type));
		assertEquals("￥11.0", text(buy, R.id.price_tip));

		Intent wx = pay(buy);
		String oid = server.lastOrder(PHONE);
		assertEquals(oid, MySharePref.getMySharedPreferences(buy).getValue("oid", ""));
		assertEquals("created", server.order(oid).getString("state"));
		// The order stores the amount in hundredths, so 11.0 becomes 1100. The dates are days 2
		// and 7, since cell i means i + 1 days ahead.
		assertEquals(1100, server.order(oid).getInt("pay"));
		assertEquals(schi("11", 2) + "," + schi("11", 7), server.order(oid).getString("schiIds"));
		// One seat of 30 is held and coupon 1 marked used while the order is open.
		assertEquals(29, server.remain(schi("11", 2)));
		assertTrue(server.couponUsed(1));
		// The last pay request handed to the SDK, as recorded in WXAPIFactory.sent.
		PayReq req = (PayReq) WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
		assertEquals("YOUR_WX_APP_ID", req.appId);
		assertTrue(req.prepayId.startsWith("wx" + oid));
		assertEquals("Sign=WXPay", req.packageValue);

		// the WeChat stand-in answers unpaid: the order is cancelled with reason 3
		assertEquals(WXPayEntryActivity.class.getName(), wx.getComponent().getClassName());
		// Cancelling gives back the held seat and releases the coupon.
		WXPayEntryActivity result = start(WXPayEntryActivity.class, wx);
		waitUntil(() -> "cancelled".equals(server.order(oid).optString("state")));
		assertEquals(3, server.order(oid).getInt("reason"));
		assertEquals(30, server.remain(schi("11", 2)));
		assertFalse(server.couponUsed(1));
		assertTrue(result.isFinishing());
	}

	@Test
	public void freeOrderIsConfirmedAndOpensSuccess() throws Exception {
		login("13800000002", "123456");
		BuyTicketActivity buy = open("61");
		cell(buy, 0).performClick();
		chooseCoupon(buy, openCoupons(buy), 1);
		assertEquals("50元代金券", text(buy, R.id.discount_type));
		// The coupon covers the whole fare, so paying confirms the order at once and opens the
		// success screen.
		assertEquals("￥0.0", text(buy, R.id.price_tip));

		Intent done = pay(buy);
		assertEquals(BuyTicketSuccessActivity.class.getName(), done.getComponent().getClassName());
		assertTrue(buy.isFinishing());
		String oid = server.lastOrder("13800000002");
		assertEquals("paid", server.order(oid).getString("state"));
		assertEquals(1, server.order(oid).getInt("tickets"));
		assertTrue(server.couponUsed(5));

		BuyTicketSuccessActivity success = start(BuyTicketSuccessActivity.class, done);
		assertEquals("购票成功", text(success, R.id.text_title));
		success.findViewById(R.id.check_ticket).performClick();
		assertEquals(TicketDetailActivity.class.getName(), next(success).getComponent().getClassName());
	}

	@Test
	public void fullDateNoDateAndNoTokenAreRefused() {
		BuyTicketActivity buy = open("21");
		// Cell 2 is full. Clicking it selects nothing, so the total stays 0.0 and paying asks for
		// a date.
		assertEquals(day(3) + "满员", num(buy, 2));
		cell(buy, 2).performClick();
		assertEquals("￥0.0", text(buy, R.id.price_tip));
		buy.findViewById(R.id.sure_and_pay).performClick();
		waitUntil(() -> "请选择乘车日期".equals(toast()));

		cell(buy, 0).performClick();
		buy.findViewById(R.id.sure_and_pay).performClick();
		// Not signed in: nothing opens, and the seat count stays 30.
		waitUntil(() -> "请先登录".equals(toast()));
		assertNull(next(buy));
		assertEquals(30, server.remain(schi("21", 1)));
	}

	@Test
	public void weChatPaidReportsPayingAndCancelledCancelsWithReason2() throws Exception {
		login(PHONE, "123456");
		BuyTicketActivity buy = open("12");
		cell(buy, 0).performClick();
		// answerNextPay sets the code the next pay result carries; 0 leads to the success screen.
		WXAPIFactory.answerNextPay(0);
		WXPayEntryActivity paid = start(WXPayEntryActivity.class, pay(buy));
		String oid = server.lastOrder(PHONE);
		assertEquals(BuyTicketSuccessActivity.class.getName(), next(paid).getComponent().getClassName());
		waitUntil(() -> "paying".equals(server.order(oid).optString("state")));
		// Tickets are issued only once the server marks the order paid.
		assertEquals(0, server.order(oid).getInt("tickets"));
		server.markPaid(oid);
		assertEquals(1, server.order(oid).getInt("tickets"));

		BuyTicketActivity again = open("12");
		// The paid day now shows as bought, so the second order takes day 2.
		assertEquals(day(1) + "已买", num(again, 0));
		cell(again, 1).performClick();
		// -2 makes the pay result cancel the order with reason 2.
		WXAPIFactory.answerNextPay(-2);
		start(WXPayEntryActivity.class, pay(again));
		String second = server.lastOrder(PHONE);
		waitUntil(() -> "cancelled".equals(server.order(second).optString("state")));
		assertEquals(2, server.order(second).getInt("reason"));
	}
}
