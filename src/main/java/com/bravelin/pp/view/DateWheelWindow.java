/*
 * Shows a popup with three wheels for picking a 12-hour time: an am/pm label from a string-array
 * resource, hours 1 to 12 and minutes 0 to 59. The constructor fills the three label lists, then
 * initPopWindow binds each list to a WheelView through a PopIndustryAdapter and sets the popup's
 * content and window flags. Pressing the confirm button reads each wheel's current row, looks it
 * up in the matching list, stores the labels in the mChoiced fields and calls assignDateView for a
 * subclass to act on. showAtLocation and dismiss add and remove a dimming view over the activity's
 * decor view for as long as the popup is shown.
 */
package com.bravelin.pp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.bravelin.pp.R;
import com.bravelin.pp.adapter.PopIndustryAdapter;

import java.util.ArrayList;

/**
 * 选择时间pop窗口
 * 
 */
public class DateWheelWindow extends PopupWindow {

	/**
	 * Dimming view over the whole activity window, created on the first showAtLocation; while it
	 * is null, dismiss skips the removal and only calls super.
	 */
	private View mDimLayout;

	/**
	 * Row positions of the wheels, parallel to mAmpm and mMinutes (and mHourIndex to mHours);
	 * written on each row click and again on confirm.
	 */
	private int mAmpmIndex, mMinuteIndex;

	private ArrayList<String> mAmpm;// 保存上午/下午
	private ArrayList<String> mHours;// 保存小时
	private ArrayList<String> mMinutes;// 保存分钟

	private Activity mActivity;

	/**
	 * Empty until a row is clicked or confirm is pressed; afterwards each holds a label taken from
	 * the matching list, e.g. hour row 11 gives "12".
	 */
	protected String mChoicedAmpm = ""; // 选中的上午/下午
	protected String mChoicedHours = ""; // 选中的小时
	protected String mChoicedMinutes = ""; // 选中的分钟
	private int mHourIndex;

	private static final int HOUR_MAX = 12 ;
	private static final int MINUTE_MAX = 60 ;

	@SuppressLint("InflateParams")
	public DateWheelWindow(Activity context, int timeType) {
		// The view passed to super is later replaced by the one initPopWindow inflates and passes
		// to setContentView, and initPopWindow's WRAP_CONTENT height overrides the MATCH_PARENT
		// height given here.
		super(LayoutInflater.from(context).inflate(
				R.layout.pop_select_industry, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		initData(context, timeType);
	}

	/**
	 * 完成按钮. 可重写
	 */
	public void assignDateView() {
	}

	private void initData(Activity context, int timeType) {
		// mActivity must be set before initPopWindow, which uses it to inflate the layout and
		// build the adapters.
		mActivity = context;
		mAmpm = new ArrayList<String>();
		mHours = new ArrayList<String>();
		mMinutes = new ArrayList<String>();
		String[] mAmpmArr = context.getResources().getStringArray(R.array.ampm_array);
		// The am/pm rows keep the resource array's order, so row 0, the default selection, is its
		// first entry.
		for(String m:mAmpmArr){
			mAmpm .add(m);
		}
		for (int i = 0; i < HOUR_MAX; i++) {
			// Row i shows i + 1, so row 0 is "1" and row 11 is "12"; no row shows "0".
			mHours.add(String.valueOf(i + 1));
		}

		// Minute labels run from "0" to "59"; index i shows i.
		for (int i = 0; i < MINUTE_MAX; i++) {
			mMinutes.add(String.valueOf(i));
		}

		// Runs last because the adapters are built over the three lists, which must already be
		// filled.
		initPopWindow();
	}

	/**
	 * Each wheel gets an adapter over its own list, starts at row 0 and handles row clicks; its
	 * scrolling callbacks have empty bodies, so a scrolled position is read only when confirm is
	 * pressed.
	 */
	protected void initPopWindow() {

		View popView = View.inflate(mActivity, R.layout.pop_select_industry,
				null);

		final WheelView firstMenuView = (WheelView) popView.findViewById(R.id.ampm);
		final WheelView secondMenuView = (WheelView) popView.findViewById(R.id.hour);
		final WheelView thirdMenuView = (WheelView) popView.findViewById(R.id.minute);

		Button btnConfirm = (Button) popView.findViewById(R.id.btn_select_finish);
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Subclasses read mChoicedAmpm, mChoicedHours and mChoicedMinutes here: the rows
				// the wheels show, whether tapped or scrolled to.
				mAmpmIndex = firstMenuView.getCurrentItem();
				// Each index comes from a wheel whose adapter was built from this same list, so
				// the label stored matches the row position.
				mChoicedAmpm = mAmpm.get(mAmpmIndex);
				mHourIndex = secondMenuView.getCurrentItem();
				mChoicedHours = mHours.get(mHourIndex);
				mMinuteIndex = thirdMenuView.getCurrentItem();
				mChoicedMinutes = mMinutes.get(mMinuteIndex);
				// Called only after all three labels and indices are updated; the base method does
				// nothing.
				assignDateView();
			}
		});

		
		
		
		// 上午/下午~~~
		PopIndustryAdapter mAdapterAmpm = new PopIndustryAdapter(mActivity, mAmpm);
		mAdapterAmpm.setTextColor(0xFF3A3A3A);
		mAdapterAmpm.setTextSize(19);
		firstMenuView.setViewAdapter(mAdapterAmpm);
		// A click moves the wheel to the row; 确定 takes whatever row each wheel then shows.
		firstMenuView.setCurrentItem(0);

		firstMenuView.addScrollingListener(new WheelView.OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
			}
		});
		firstMenuView.addClickingListener(new WheelView.OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				// The label is stored at once, but confirm overwrites it from getCurrentItem
				// anyway.
				mAmpmIndex = itemIndex;
				firstMenuView.setCurrentItem(itemIndex);
				mChoicedAmpm = mAmpm.get(itemIndex);
			}
		});

		
		
		
		// 小时~~~
		PopIndustryAdapter mAdapterHour = new PopIndustryAdapter(mActivity,	mHours);
		mAdapterHour.setTextColor(0xFF3A3A3A);
		mAdapterHour.setTextSize(19);
		secondMenuView.setViewAdapter(mAdapterHour);
		secondMenuView.setCurrentItem(0);

		secondMenuView.addScrollingListener(new WheelView.OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
			}
		});
		secondMenuView.addClickingListener(new WheelView.OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				mHourIndex = itemIndex;
				secondMenuView.setCurrentItem(itemIndex);
				mChoicedHours = mHours.get(itemIndex);
			}
		});

		
		
		
		// 分~~~
		PopIndustryAdapter mAdapterMinute = new PopIndustryAdapter(mActivity,
				mMinutes);
		mAdapterMinute.setTextColor(0xFF3A3A3A);
		mAdapterMinute.setTextSize(19);
		thirdMenuView.setViewAdapter(mAdapterMinute);
		thirdMenuView.setCurrentItem(0);

		thirdMenuView.addScrollingListener(new WheelView.OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
			}
		});
		thirdMenuView.addClickingListener(new WheelView.OnWheelClickedListener() {
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex) {
				mMinuteIndex = itemIndex;
				thirdMenuView.setCurrentItem(itemIndex);
				mChoicedMinutes = mMinutes.get(itemIndex);
			}
		});
		
		
		

		
		
		// Replaces the content view passed to the constructor, so the wheels and button wired
		// above are what the popup shows.
		setContentView(popView);

		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// With the background drawable and focusability set below, a tap outside the popup
		// dismisses it.
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(mActivity.getResources().getDrawable(
				R.color.pop_dark_black));

		this.setTouchable(true);
		this.setFocusable(true);
	}

	@Override
	public void dismiss() {
		if (mDimLayout != null) {
			try {
				// The overlay is detached before super.dismiss so the dimming disappears together
				// with the popup; any exception is printed and dismissal still goes ahead.
				if (mDimLayout.getParent() != null) {
					ViewGroup vp = (ViewGroup) mDimLayout.getParent();
					vp.removeView(mDimLayout);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.dismiss();
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		if (mDimLayout == null) {
			mDimLayout = new View(mActivity);
			mDimLayout.setBackgroundColor(0x4B000000);
		}
		try {
			// A view may have only one parent, and addView throws if it is still attached from an
			// earlier show, so it is detached first.
			if (mDimLayout.getParent() != null) {
				ViewGroup vp = (ViewGroup) mDimLayout.getParent();
				vp.removeView(mDimLayout);
			}
			View root = mActivity.getWindow().getDecorView();
			if (root instanceof ViewGroup) {
				// The overlay covers the whole decor view; the popup is its own window above the
				// activity, so the activity is dimmed but the popup is not.
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				((ViewGroup) root).addView(mDimLayout, lp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even if attaching the overlay failed, so the popup still appears without dimming.
		super.showAtLocation(parent, gravity, x, y);
	}
}
