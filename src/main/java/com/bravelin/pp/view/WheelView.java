/*
 * A vertical picker that draws VISIBLE_ITEMS rows centred on mCurrentItem. It takes row views from
 * the adapter into an off-screen LinearLayout that onDraw paints, shifted by mScrollingOffset.
 * During a drag, doScroll moves mCurrentItem one step for every full row passed, and
 * finishScrolling rounds what is left to the nearest row. A tap without a drag reports the row
 * under the finger.
 */
package com.bravelin.pp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.bravelin.pp.adapter.PopIndustryAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮选择控件：显示当前项及其上下几项，拖动切换，点击某项通知监听者
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;// 可见项数(奇数，当前项居中)
	private static final int DEFAULT_ITEM_HEIGHT_DP = 40;

	public interface OnWheelScrollListener {
		void onScrollingStarted(WheelView wheel);

		void onScrollingFinished(WheelView wheel);
	}

	public interface OnWheelClickedListener {
		void onItemClicked(WheelView wheel, int itemIndex);
	}

	private PopIndustryAdapter mAdapter;
	private int mCurrentItem = 0;
	private int mScrollingOffset = 0;// 拖动中内容相对当前项下移的像素
	private boolean mScrolling;
	private float mDownY, mLastY;
	private final int mTouchSlop;
	private int mItemHeight = 0;

	private final LinearLayout mItemsLayout;// 当前可见的项，画在控件上
	/**
	 * Adapter index of the first row in mItemsLayout; it is negative near the top, where blank
	 * views fill the slots.
	 */
	private int mFirstItem;
	private final Paint mLinePaint = new Paint();

	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mItemsLayout = new LinearLayout(context);
		mItemsLayout.setOrientation(LinearLayout.VERTICAL);
		mLinePaint.setColor(0xFFDDDDDD);
		mLinePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
	}

	public void setViewAdapter(PopIndustryAdapter adapter) {
		mAdapter = adapter;
		mItemHeight = 0;
		mItemsLayout.removeAllViews();
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		int count = getItemsCount();
		// Without items the call is ignored, so an index set before the adapter arrives is not
		// kept.
		if (count == 0) {
			return;
		}
		mCurrentItem = Math.max(0, Math.min(index, count - 1));
		mScrollingOffset = 0;
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private int getItemHeight() {
		// Measures the adapter's row for index 0 without limits and caches its height; a zero
		// height falls back to DEFAULT_ITEM_HEIGHT_DP, e.g. 40 dp at density 2 gives 80 px.
		if (mItemHeight == 0 && getItemsCount() > 0) {
			View item = mAdapter.getItem(0, mItemsLayout);
			item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mItemHeight = item.getMeasuredHeight();
		}
		if (mItemHeight <= 0) {
			mItemHeight = (int) (DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
		}
		return mItemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Five rows plus padding, but resolveSize lets a smaller exact or at-most spec from the
		// parent win.
		int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Dropping the rows makes buildItems lay them out again at the new width.
		mItemsLayout.removeAllViews();
	}

	/**
	 * 把当前项上下各(VISIBLE_ITEMS/2+1)项放进mItemsLayout，超出范围的位置放空白
	 */
	private void buildItems() {
		int first = mCurrentItem - VISIBLE_ITEMS / 2 - 1;
		// Rows are rebuilt only when the window moves; the same first index means the laid-out
		// rows are reused.
		if (mItemsLayout.getChildCount() > 0 && first == mFirstItem) {
			return;
		}
		mItemsLayout.removeAllViews();
		mFirstItem = first;
		int itemHeight = getItemHeight();
		int count = getItemsCount();
		// Seven rows from current - 3 to current + 3: the five visible ones plus a spare on each
		// side, so a row can slide into view while dragging.
		for (int i = first; i <= mCurrentItem + VISIBLE_ITEMS / 2 + 1; i++) {
			View item = i >= 0 && i < count ? mAdapter.getItem(i, mItemsLayout) : new View(getContext());
			mItemsLayout.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
		}
		int height = itemHeight * mItemsLayout.getChildCount();
		// mItemsLayout is not added to this view's hierarchy, so it has to be measured and laid
		// out by hand before it can be drawn.
		mItemsLayout.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		mItemsLayout.layout(0, 0, getWidth(), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getItemsCount() == 0) {
			return;
		}
		buildItems();
		int itemHeight = getItemHeight();
		int center = getHeight() / 2;
		// After buildItems, mCurrentItem is always the fourth row, and this centres it: with
		// height 200 and rows of 40, top = 100 - 20 - 3*40 = -40, so the spare top row sits just
		// above the view.
		int top = center - itemHeight / 2 - (mCurrentItem - mFirstItem) * itemHeight + mScrollingOffset;
		canvas.save();
		canvas.translate(0, top);
		mItemsLayout.draw(canvas);
		canvas.restore();
		canvas.drawLine(0, center - itemHeight / 2, getWidth(), center - itemHeight / 2, mLinePaint);
		canvas.drawLine(0, center + itemHeight / 2, getWidth(), center + itemHeight / 2, mLinePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = mLastY = y;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag begins past the touch slop from the down point, and listeners hear of it once
			// per drag.
			if (!mScrolling && Math.abs(y - mDownY) > mTouchSlop) {
				mScrolling = true;
				for (OnWheelScrollListener l : mScrollingListeners) {
					l.onScrollingStarted(this);
				}
			}
			if (mScrolling) {
				doScroll((int) (y - mLastY));
				mLastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mScrolling) {
				finishScrolling();
			} else {
				// Row under the finger relative to the centre, rounded: with height 200 and rows
				// of 40, y = 150 gives floor(1.25 + 0.5) = 1, so mCurrentItem + 1. Taps on the
				// blank rows beyond either end report nothing.
				int shift = (int) Math.floor((y - getHeight() / 2f) / getItemHeight() + 0.5f);
				int index = mCurrentItem + shift;
				if (index >= 0 && index < getItemsCount()) {
					for (OnWheelClickedListener l : mClickingListeners) {
						l.onItemClicked(this, index);
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mScrolling) {
				finishScrolling();
			}
			break;
		}
		return true;
	}

	/**
	 * 内容下移dy像素；每移过一项高度，当前项前移一项，到首尾为止
	 */
	private void doScroll(int dy) {
		int itemHeight = getItemHeight();
		mScrollingOffset += dy;
		// Integer division truncates toward zero: rows of 40, mCurrentItem 5 and offset 90 give
		// item 3, leaving an offset of 90 - 80 = 10.
		int item = Math.max(0, Math.min(mCurrentItem - mScrollingOffset / itemHeight, getItemsCount() - 1));
		mScrollingOffset -= (mCurrentItem - item) * itemHeight;
		mCurrentItem = item;
		// At the first or last item the content cannot be pulled past the end, so the overflowing
		// offset is dropped.
		if ((item == 0 && mScrollingOffset > 0) || (item == getItemsCount() - 1 && mScrollingOffset < 0)) {
			mScrollingOffset = 0;
		}
		invalidate();
	}

	private void finishScrolling() {
		int half = getItemHeight() / 2;
		// Leftover beyond half a row moves one more item: with rows of 40, offset 25 steps from
		// item 3 to 2, while offset 10 stays.
		if (mScrollingOffset > half && mCurrentItem > 0) {
			mCurrentItem--;
		} else if (mScrollingOffset < -half && mCurrentItem < getItemsCount() - 1) {
			mCurrentItem++;
		}
		mScrollingOffset = 0;
		mScrolling = false;
		invalidate();
		for (OnWheelScrollListener l : mScrollingListeners) {
			l.onScrollingFinished(this);
		}
	}
}
