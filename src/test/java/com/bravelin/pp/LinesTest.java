/*
 * Exercises the route lists: the home tab's list, LineListActivity with its period and area
 * filters, TabLineFragment hosted in a bare FragmentActivity, and the schedule page for one line.
 * Each PullToRefreshListView adapter wraps the data rows with a refresh header at position 0 and a
 * footer at the end, so the helpers shift positions by one and subtract two from counts. Selecting
 * the footer loads the next page of ten. The period popup and the two-level area popup narrow the
 * list and restart it from the top. Helpers also tap the header and footer, simulate a pull drag,
 * and fetch the area JSON so a hosted fragment can start with it cached.
 */
package com.bravelin.pp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravelin.pp.activity.BuyTicketActivity;
import com.bravelin.pp.activity.LineListActivity;
import com.bravelin.pp.activity.MainActivity;
import com.bravelin.pp.activity.ScheduleActivity;
import com.bravelin.pp.fragment.TabLineFragment;
import com.bravelin.pp.view.PullToRefreshListView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class LinesTest extends AppCase {
	/** Rows of a list with the refresh header and the footer. */
	static int rows(ListView list) {
		// Each call advances the main looper by 20 ms, so polling rows inside waitUntil also lets
		// queued loads finish.
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		// Returns -1 while no adapter is set, so a wait for any count of zero or more keeps
		// polling; with a header, ten rows and a footer the count of 12 gives 10.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 2;
	}

	static View row(ListView list, int i) {
		// Adds one to skip the refresh header, so data row 0 is adapter position 1.
		return list.getAdapter().getView(i + 1, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void homeTabPagesRefreshesAndOpensRows() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		waitUntil(() -> main.findViewById(R.id.pull_to_refresh) != null);
		PullToRefreshListView list = main.findViewById(R.id.pull_to_refresh);
		waitUntil(() -> rows(list) == 10);
		View first = row(list, 0);
		assertEquals("科技园", text(first, R.id.start_name));
		assertEquals("车公庙", text(first, R.id.end_name));
		assertEquals("科技园、深大北门、车公庙", text(first, R.id.stop_points));
		assertEquals("￥8.0", text(first, R.id.price));
		TextView org = first.findViewById(R.id.price_org);
		assertEquals("￥12.0", org.getText().toString());
		assertTrue((org.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// Signed out, the arrow tip that marks the rider's own lines is hidden.
		assertEquals(View.GONE, first.findViewById(R.id.line_arrow_tip).getVisibility());

		// a pull reloads the first page: signed in, the rider's own lines are marked
		login("13800000001", "123456");
		// The pull comes after login, so the reloaded first page is fetched as the signed-in
		// rider.
		pull(list);
		waitUntil(() -> row(list, 0).findViewById(R.id.line_arrow_tip).getVisibility() == View.VISIBLE);
		assertEquals(10, rows(list));

		// Selecting the footer requests the second page, which holds a single line and brings the
		// total to 11.
		list.setSelection(list.getCount() - 1);
		waitUntil(() -> rows(list) == 11);
		assertEquals("西乡", text(row(list, 10), R.id.start_name));

		list.performItemClick(null, 1, 1);
		Intent sche = next(main);
		assertEquals(ScheduleActivity.class.getName(), sche.getComponent().getClassName());
		assertEquals("1", sche.getStringExtra("lineId"));
		// Clicking a built row view directly, not as a list item, opens ticket purchase for the
		// shift that the row carries.
		row(list, 5).performClick();
		Intent buy = next(main);
		assertEquals(BuyTicketActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("61", buy.getStringExtra("shiftId"));
	}

	@Test
	public void lineListFiltersByPeriodAndAreaAndPages() {
		MainActivity main = start(MainActivity.class, null);
		// The line list is opened only after the area data has been stored under lineAreaDataJson.
		waitUntil(() -> !MySharePref.getMySharedPreferences(main).getValue("lineAreaDataJson", "").isEmpty());
		main.findViewById(R.id.frag_entry_line).performClick();
		LineListActivity a = start(LineListActivity.class, next(main));
		PullToRefreshListView list = a.findViewById(R.id.pull_to_refresh);
		waitUntil(() -> rows(list) > 0);

		// evening lines: routes 1-4
		a.findViewById(R.id.tab_left_layou).performClick();
		// popup returns the window that the left tab has just opened.
		popup().findViewById(R.id.pop_time_night).performClick();
		waitUntil(() -> rows(list) == 4);
		assertEquals("晚班车", text(a, R.id.tab_left_text));
		// morning lines: 12, in pages of 10
		a.findViewById(R.id.tab_left_layou).performClick();
		popup().findViewById(R.id.pop_time_moring).performClick();
		waitUntil(() -> rows(list) == 10);
		list.setSelection(list.getCount() - 1);
		// The twelve morning lines arrive as a page of ten followed by a page of two.
		waitUntil(() -> rows(list) == 12);

		// 南山区 / 蛇口: the morning lines with a stop there, from the top
		a.findViewById(R.id.tab_right_layou).performClick();
		// District 1 and street 2 are adapter positions in the two lists; the filter keeps only
		// morning lines with a stop there and restarts from the first page.
		pickArea(1, 2);
		waitUntil(() -> rows(list) == 3);
		assertEquals("蛇口", text(a, R.id.tab_right_text));
		assertEquals("蛇口港", text(row(list, 0), R.id.start_name));
		assertEquals("后海", text(row(list, 1), R.id.start_name));
		// Choosing a street also closes the area popup.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void lineTabHostedInAnActivityFilters() {
		// Seeds the area cache with the server's reply before the fragment is added, since no
		// MainActivity runs here to store it.
		MySharePref.getMySharedPreferences(RuntimeEnvironment.getApplication()).setValue("lineAreaDataJson", areaJson());
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TabLineFragment()).commit();
		// Running the pending transaction at once makes the fragment's views findable on the next
		// line.
		host.getSupportFragmentManager().executePendingTransactions();
		PullToRefreshListView list = host.findViewById(R.id.pull_to_refresh);
		waitUntil(() -> rows(list) > 0);
		assertEquals("线路", text(host, R.id.text_title));

		host.findViewById(R.id.tab_left_layou).performClick();
		popup().findViewById(R.id.pop_time_night).performClick();
		waitUntil(() -> rows(list) == 4);
		// 福田区 / 会展中心: evening lines 2 and 3
		host.findViewById(R.id.tab_right_layou).performClick();
		pickArea(2, 2);
		// The evening filter combined with this street leaves two lines.
		waitUntil(() -> rows(list) == 2);
		assertEquals("蛇口港", text(row(list, 0), R.id.start_name));
		assertEquals("西丽湖", text(row(list, 1), R.id.start_name));
	}

	@Test
	public void scheduleShowsRouteAndBuysOrShowsBlank() {
		ScheduleActivity a = start(ScheduleActivity.class, new Intent().putExtra("lineId", "1"));
		ListView list = a.findViewById(R.id.sche_listview);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("科技园", text(a, R.id.sche_start_name));
		assertEquals("车公庙", text(a, R.id.sche_end_name));
		assertEquals("科技园、深大北门、车公庙", text(a, R.id.sche_stop_name));
		// Position 1 is the second shift, the evening one.
		View evening = list.getAdapter().getView(1, null, list);
		assertEquals("晚班 18:10", text(evening, R.id.sche_item_name));
		assertEquals("18:10", text(evening, R.id.sche_item_start_time));
		assertEquals("19:00", text(evening, R.id.sche_item_end_time));
		evening.findViewById(R.id.sche_item_buy).performClick();
		Intent buy = next(a);
		assertEquals(BuyTicketActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("12", buy.getStringExtra("shiftId"));

		// An unknown line id must end with the blank view shown and the loading view hidden.
		ScheduleActivity unknown = start(ScheduleActivity.class, new Intent().putExtra("lineId", "99"));
		waitUntil(() -> unknown.findViewById(R.id.blank_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, unknown.findViewById(R.id.loading_layout).getVisibility());
	}

	@Test
	public void homeTabHeaderAndFooterTapsOpenNothing() {
		MainActivity main = start(MainActivity.class, null);
		waitUntil(() -> main.findViewById(R.id.pull_to_refresh) != null);
		PullToRefreshListView list = main.findViewById(R.id.pull_to_refresh);
		waitUntil(() -> rows(list) == 10);
		tapEnds(list);
		assertNull(next(main));
	}

	@Test
	public void lineListHeaderAndFooterTapsOpenNothing() {
		LineListActivity a = start(LineListActivity.class, null);
		PullToRefreshListView list = a.findViewById(R.id.pull_to_refresh);
		waitUntil(() -> rows(list) > 0);
		tapEnds(list);
		assertNull(next(a));
	}

	@Test
	public void lineTabHeaderAndFooterTapsOpenNothing() {
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TabLineFragment()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		PullToRefreshListView list = host.findViewById(R.id.pull_to_refresh);
		waitUntil(() -> rows(list) > 0);
		tapEnds(list);
		assertNull(next(host));
	}

	/** Taps the refresh header row and the footer row of a list. */
	static void tapEnds(ListView list) {
		// Position 0 is the refresh header and the last position is the footer; the id passed
		// equals the position.
		int last = list.getCount() - 1;
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
	}

	static View popup() {
		// Reads the most recently shown popup window, so it must be called right after the tap
		// that opens the popup.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** In the open area popup, taps a district, then one of its streets. */
	static void pickArea(int district, int street) {
		View pop = popup();
		ListView left = pop.findViewById(R.id.area_left_listview);
		// Tapping a district fills the right list with its streets, so the right list is read only
		// after this click.
		left.getAdapter().getView(district, null, left).performClick();
		ListView right = pop.findViewById(R.id.area_right_listview);
		right.getAdapter().getView(street, null, right).performClick();
	}

	/** The area data as the server answers route/area. */
	static String areaJson() {
		try {
			// The body is decoded as GB2312, the same charset used for the server's other replies;
			// I/O errors are rethrown unchecked so callers need no throws clause.
			java.net.URLConnection c = new java.net.URL(server.baseUrl() + "v1/route/area").openConnection();
			return new String(c.getInputStream().readAllBytes(), "GB2312");
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Drags the list down past its header and lets go. */
	static void pull(PullToRefreshListView list) {
		// All events share the timestamp t.
		long t = SystemClock.uptimeMillis();
		// Each pair is an action and a y position: down at 10, two moves to 400 to drag well past
		// the header, and a release at 400 that lets go of the drag.
		int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_MOVE, 400},
				{MotionEvent.ACTION_UP, 400}};
		for (int[] m : moves) {
			// Every event uses x 50 and meta state 0; only the action and the y position vary.
			list.onTouchEvent(MotionEvent.obtain(t, t, m[0], 50, m[1], 0));
		}
	}
}
