/*
 * Tests the ticket screens against the test server. It covers the ticket tab inside MainActivity
 * and the separate list screen, which share the same paging and click checks. It also covers the
 * detail screen, reached with a ticket extra or with none. It further covers the QR image viewer,
 * logout clearing the ticket tab, and a Parcel round trip of BaseTicket. Dates are computed from
 * the current clock, so the expected texts follow the day the test runs.
 */
package com.bravelin.pp;

import static com.bravelin.pp.OrdersTest.row;
import static com.bravelin.pp.OrdersTest.rows;
import static com.bravelin.pp.OrdersTest.rowText;
import static com.bravelin.pp.OrdersTest.toBottom;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;

import com.bravelin.pp.activity.LoginActivity;
import com.bravelin.pp.activity.LookImageActivity;
import com.bravelin.pp.activity.MainActivity;
import com.bravelin.pp.activity.SettingActivity;
import com.bravelin.pp.activity.TicketDetailActivity;
import com.bravelin.pp.activity.TicketListActivity;
import com.bravelin.pp.activity.WebViewActivity;
import com.bravelin.pp.data.BaseTicket;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TicketsTest extends AppCase {
	private static String day(int plus, String pattern) {
		// Formats today plus the given number of days in the China locale. For example, plus 3
		// with "dd" gives the day of the month three days ahead.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(System.currentTimeMillis() + plus * 86400000L));
	}

	private static MainActivity ticketTab() {
		// The tab's view must exist before it is read, hence the wait after switching to index 1.
		MainActivity main = start(MainActivity.class, null);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		waitUntil(() -> main.findViewById(R.id.ticket_blank) != null);
		return main;
	}

	/** Checks the first row (the latest ticket), clicks it and its QR image; returns the detail intent. */
	private static Intent openFirstTicket(android.app.Activity a, ListView lv) {
		// The first page holds 10 rows. Scrolling to the bottom loads 2 more, reaching 12 in all.
		waitUntil(() -> rows(lv) == 10);
		// Row 1 is expected to be the latest ticket, departing three days from now at 07:20.
		View first = row(lv, 1);
		assertEquals("蛇口港", rowText(first, R.id.ticket_line_start));
		assertEquals("车公庙", rowText(first, R.id.ticket_line_end));
		assertEquals(day(3, "MM"), rowText(first, R.id.ticket_mouth));
		assertEquals(day(3, "dd"), rowText(first, R.id.ticket_day));
		assertEquals("07:20", rowText(first, R.id.ticket_time));
		toBottom(lv);
		waitUntil(() -> rows(lv) == 12);
		assertEquals("西丽湖", rowText(row(lv, 12), R.id.ticket_line_start));

		first.findViewById(R.id.ticket_ercode_rl).performClick();
		Intent look = next(a);
		assertEquals(LookImageActivity.class.getName(), look.getComponent().getClassName());
		// The QR URL must be the server base followed by a numeric file name.
		assertTrue(look.getStringExtra("imageUrl").matches(server.baseUrl() + "img/qr/\\d+\\.png"));
		// Clicking row 1 must pass that row's ticket, as a Serializable extra, to the detail
		// screen.
		lv.performItemClick(first, 1, 1);
		Intent detail = next(a);
		assertEquals(TicketDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("蛇口港", ((BaseTicket) detail.getSerializableExtra("ticket")).startPoint);
		return detail;
	}

	@Test
	public void ticketTabLoggedOutLinksToLogin() {
		MainActivity main = ticketTab();
		waitUntil(() -> main.findViewById(R.id.ticket_blank).getVisibility() == View.VISIBLE);
		assertEquals("您尚未登录，请点击^_^", text(main, R.id.ticket_tip));
		main.findViewById(R.id.ticket_tip).performClick();
		assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void ticketTabListsPagesAndOpensTheTicket() throws Exception {
		login("13800000001", "123456");
		MainActivity main = ticketTab();
		Intent intent = openFirstTicket(main, main.findViewById(R.id.pull_to_refresh));

		TicketDetailActivity detail = start(TicketDetailActivity.class, intent);
		BaseTicket t = (BaseTicket) intent.getSerializableExtra("ticket");
		assertEquals(day(3, "MM月dd日") + "  防伪编码" + t.ticketNum, text(detail, R.id.ticket_date));
		assertEquals("07:20", text(detail, R.id.ticket_time));
		assertEquals("粤BD1009", text(detail, R.id.ticket_plate));
		assertEquals("蛇口港→车公庙", text(detail, R.id.ticket_line_name));
		assertEquals("望海路与港湾大道交汇处", text(detail, R.id.ticket_board_detail));
		assertEquals("08:15", text(detail, R.id.ticket_arrive_time));
		assertEquals("13912340009", text(detail, R.id.ticket_work_phone));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ticket_detail_bottom).getVisibility());
		DisplayMetrics dm = detail.getResources().getDisplayMetrics();
		int dot = detail.getResources().getDrawable(R.drawable.dashed_point).getIntrinsicWidth();
		// The dashed line holds as many dots as fit in the width less 48 dp. For width 1080,
		// density 3 and a 12 px dot, (1080 - 144) / 12 = 78 children. The width is cast to int
		// before dividing.
		assertEquals((int) (dm.widthPixels - 48 * dm.density) / dot,
				((LinearLayout) detail.findViewById(R.id.dashed_line)).getChildCount());

		detail.findViewById(R.id.ticket_image_look).performClick();
		assertEquals(server.baseUrl() + "img/stop/3_0.png", next(detail).getStringExtra("imageUrl"));
		detail.findViewById(R.id.passenger_notice).performClick();
		Intent notice = next(detail);
		assertEquals(WebViewActivity.class.getName(), notice.getComponent().getClassName());
		assertTrue(notice.getStringExtra("url").endsWith("rule.html"));
		detail.findViewById(R.id.ticket_work_phone).performClick();
		Intent dial = next(detail);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13912340009", dial.getDataString());
	}

	@Test
	public void ticketListScreenListsPagesAndOpensTheTicket() throws Exception {
		login("13800000001", "123456");
		TicketListActivity list = start(TicketListActivity.class, null);
		openFirstTicket(list, list.findViewById(R.id.refresh_ticket_list));
	}

	@Test
	public void homeTicketButtonShowsTheRecentTicketOrBlank() throws Exception {
		login("13800000001", "123456");
		MainActivity main = start(MainActivity.class, null);
		waitUntil(() -> main.findViewById(R.id.frag_entry_line) != null);
		main.findViewById(R.id.button_bar_right_text).performClick();
		Intent intent = next(main);
		// Started without extras, the detail screen has to fetch the recent ticket itself.
		assertNull(intent.getExtras());
		TicketDetailActivity detail;
		// Once the block exits, the server answers and the screen switches from loading to
		// content.
		synchronized (server) { // holds the answer back while the screen waits for it
			detail = start(TicketDetailActivity.class, intent);
			assertEquals(View.VISIBLE, detail.findViewById(R.id.loading_layout).getVisibility());
			assertEquals(View.GONE, detail.findViewById(R.id.scroll_layout).getVisibility());
		}
		waitUntil(() -> detail.findViewById(R.id.scroll_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.loading_layout).getVisibility());
		// The trailing anti-fake number varies between runs, so its digits are removed before
		// comparing.
		assertEquals(day(0, "MM月dd日") + "  防伪编码", text(detail, R.id.ticket_date).replaceAll("\\d+$", ""));
		assertEquals("07:30", text(detail, R.id.ticket_time));
		assertEquals("科技园→车公庙", text(detail, R.id.ticket_line_name));
		assertEquals("08:20", text(detail, R.id.ticket_arrive_time));
		// The bottom section stays hidden for the fetched ticket, unlike one passed in from the
		// list.
		assertEquals(View.GONE, detail.findViewById(R.id.ticket_detail_bottom).getVisibility());
		detail.findViewById(R.id.ticket_image_look).performClick();
		// The fetched ticket has no stop image, so the tap only toasts.
		waitUntil(() -> "后台暂未上传该图片".equals(toast()));
		assertNull(next(detail));

		// The second account has no recent ticket, so only the blank layout may be shown.
		login("13800000002", "123456");
		TicketDetailActivity none = start(TicketDetailActivity.class, new Intent());
		waitUntil(() -> none.findViewById(R.id.blank_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.scroll_layout).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.loading_layout).getVisibility());
	}

	@Test
	public void lookImageScalesToScreenWidthOrSaysItFailed() throws Exception {
		login("13800000001", "123456");
		TicketListActivity list = start(TicketListActivity.class, null);
		ListView lv = list.findViewById(R.id.refresh_ticket_list);
		waitUntil(() -> rows(lv) > 0);
		row(lv, 1).findViewById(R.id.ticket_ercode_rl).performClick();
		LookImageActivity look;
		synchronized (server) { // holds the image back while the screen waits for it
			look = start(LookImageActivity.class, next(list));
			assertEquals(View.VISIBLE, look.findViewById(R.id.loading_layout).getVisibility());
		}
		assertEquals("查看图片", text(look, R.id.text_title));
		View loading = look.findViewById(R.id.loading_layout);
		waitUntil(() -> loading.getVisibility() == View.GONE);
		ImageView image = look.findViewById(R.id.image_look);
		int width = look.getResources().getDisplayMetrics().widthPixels;
		Drawable d = image.getDrawable();
		// The image is sized square to the screen width, and the loaded drawable is scaled to that
		// width too.
		assertEquals(width, image.getLayoutParams().width);
		assertEquals(width, image.getLayoutParams().height);
		assertEquals(width, d.getIntrinsicWidth());
		assertNull(toast());

		// A QR file the server does not have, used to reach the failure toast.
		LookImageActivity broken = start(LookImageActivity.class,
				new Intent().putExtra("imageUrl", server.baseUrl() + "img/qr/999.png"));
		waitUntil(() -> "图片加载失败".equals(toast()));
		assertEquals(View.GONE, broken.findViewById(R.id.loading_layout).getVisibility());
	}

	@Test
	public void tappingTheListFooterOpensNothing() throws Exception {
		login("13800000001", "123456");
		MainActivity main = ticketTab();
		ListView tab = main.findViewById(R.id.pull_to_refresh);
		waitUntil(() -> rows(tab) == 10);
		// With 10 rows loaded, position 11 is the list footer, and clicking it must start nothing.
		tab.performItemClick(row(tab, 11), 11, 11);
		assertNull(next(main));

		TicketListActivity list = start(TicketListActivity.class, null);
		ListView lv = list.findViewById(R.id.refresh_ticket_list);
		waitUntil(() -> rows(lv) == 10);
		lv.performItemClick(row(lv, 11), 11, 11);
		assertNull(next(list));
	}

	@Test
	public void ticketTabDropsTheTicketsAfterLogout() throws Exception {
		login("13800000001", "123456");
		// A controller is kept so the tab can be paused and resumed around a logout done on
		// another screen.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		waitUntil(() -> main.findViewById(R.id.ticket_blank) != null);
		ListView lv = main.findViewById(R.id.pull_to_refresh);
		waitUntil(() -> rows(lv) == 10);
		c.pause();
		SettingActivity setting = start(SettingActivity.class, null);
		setting.findViewById(R.id.setting_item_exit).performClick();
		waitUntil(() -> "登出成功".equals(toast()));
		// The resume is what must notice the logout, empty the list and show the blank tip.
		c.resume();
		waitUntil(() -> main.findViewById(R.id.ticket_blank).getVisibility() == View.VISIBLE);
		assertEquals(0, rows(lv));
		assertEquals("您尚未登录，请点击^_^", text(main, R.id.ticket_tip));
	}

	@Test
	public void ticketKeepsItsVerifyStatusThroughAParcel() {
		BaseTicket t = new BaseTicket();
		t.status = "1";
		t.verify = "1";
		t.erCodeImgUrl = "qr.png";
		Parcel p = Parcel.obtain();
		t.writeToParcel(p, 0);
		// Reading starts at the parcel's current position, which is the end after writing, so it
		// is rewound to 0.
		p.setDataPosition(0);
		BaseTicket back = BaseTicket.CREATOR.createFromParcel(p);
		p.recycle();
		assertEquals("1", back.verify);
		assertEquals("qr.png", back.erCodeImgUrl);
	}
}
