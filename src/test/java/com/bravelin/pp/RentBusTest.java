/*
 * Drives the bus rental screen through real clicks and synthetic touch gestures. The first half
 * taps the plus and minus buttons for the three bus sizes. It checks each count, label colour and
 * icon. The second half opens the time picker popup, moves its three wheels by taps and drags, and
 * confirms the choice. It then checks the formatted time and that the popup's window layer is gone
 * again.
 */
package com.bravelin.pp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravelin.pp.activity.RentBusActivity;
import com.bravelin.pp.view.WheelView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class RentBusTest extends AppCase {
	/**
	 * Sends one gesture down the middle of the view's width, one event per y value, spaced 20 ms
	 * apart. The first is DOWN, the last UP and any others MOVE. Two equal values make a tap. A
	 * single value sends only DOWN, because the i == 0 test wins.
	 */
	private static void touch(View v, float... ys) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, ys[i], 0));
		}
	}

	/**
	 * Checks one bus size's count text, its label colour and the drawable resource its icon was
	 * inflated from.
	 */
	private static void assertBus(RentBusActivity a, int num, int text, int icon, String count, int color, int iconRes) {
		assertEquals(count, text(a, num));
		assertEquals(a.getResources().getColor(color), ((TextView) a.findViewById(text)).getCurrentTextColor());
		assertEquals(iconRes, shadowOf(((ImageView) a.findViewById(icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void busCountersAndTimeWheel() {
		RentBusActivity a = start(RentBusActivity.class, null);
		assertEquals("包车", text(a, R.id.text_title));
		// Minus on a zero count must leave it at 0 rather than go negative.
		a.findViewById(R.id.rent_minus_small).performClick();
		assertBus(a, R.id.rent_num_small, R.id.rent_text_small, R.id.rent_icon_small, "0", R.color.common_text_gray, R.drawable.rent_bus_small);
		a.findViewById(R.id.rent_plus_small).performClick();
		a.findViewById(R.id.rent_plus_small).performClick();
		a.findViewById(R.id.rent_plus_big).performClick();
		assertBus(a, R.id.rent_num_small, R.id.rent_text_small, R.id.rent_icon_small, "2", R.color.common_text_yellow, R.drawable.rent_bus_small_);
		assertBus(a, R.id.rent_num_mid, R.id.rent_text_mid, R.id.rent_icon_mid, "0", R.color.common_text_gray, R.drawable.rent_bus_middle);
		assertBus(a, R.id.rent_num_big, R.id.rent_text_big, R.id.rent_icon_big, "1", R.color.common_text_yellow, R.drawable.rent_bus_big_);
		// Three minus clicks against a count of 2 show the count floors at 0.
		for (int i = 0; i < 3; i++) {
			a.findViewById(R.id.rent_minus_small).performClick();
		}
		assertBus(a, R.id.rent_num_small, R.id.rent_text_small, R.id.rent_icon_small, "0", R.color.common_text_gray, R.drawable.rent_bus_small);

		ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
		// Taken before the popup opens, so the checks below prove that showing it adds exactly one
		// decor child and dismissing it removes that child.
		int layers = decor.getChildCount();
		a.findViewById(R.id.rent_use_time).performClick();
		// Runs the main-looper work queued by the click, which is where the popup gets shown and
		// laid out.
		ShadowLooper.idleMainLooper();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertEquals(layers + 1, decor.getChildCount());
		WheelView ampm = pop.getContentView().findViewById(R.id.ampm);
		WheelView hour = pop.getContentView().findViewById(R.id.hour);
		WheelView minute = pop.getContentView().findViewById(R.id.minute);
		assertTrue(hour.getHeight() > 0);
		// Assumes five visible rows, with the selected one in the middle. For a height of 500 this
		// gives mid 250 and item 100, so the tap at 450 is two rows down and lands on item 2.
		float mid = hour.getHeight() / 2f, item = hour.getHeight() / 5f;
		touch(hour, mid + 2 * item, mid + 2 * item); // a tap two rows below the middle
		assertEquals(2, hour.getCurrentItem());
		touch(ampm, mid - item, mid - item); // above the first item: nothing there
		assertEquals(0, ampm.getCurrentItem());
		touch(ampm, mid + item, mid + item);
		assertEquals(1, ampm.getCurrentItem());
		touch(minute, mid, mid + 20, mid + 9 * item, mid + 9 * item); // past the top stops at the first
		assertEquals(0, minute.getCurrentItem());
		// Only the last position decides the row. Dragging up 3.4 rows settles on 3, not 4.
		touch(minute, mid, mid - 20, mid - item, mid - 2 * item, mid - 3.4f * item, mid - 3.4f * item); // drag up by 3.4 rows
		assertEquals(3, minute.getCurrentItem());
		pop.getContentView().findViewById(R.id.btn_select_finish).performClick(); // the row scrolled to counts
		// The expected text pairs ampm row 1, hour row 2 and minute row 3. The minute is not
		// zero-padded.
		assertEquals("下午3:3", text(a, R.id.rent_use_time));
		assertFalse(pop.isShowing());
		assertEquals(layers, decor.getChildCount());
	}
}
