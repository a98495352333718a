/*
 * Pages horizontally through its children. Each child is measured one page wide and full height
 * and laid out left to right, and the view scrolls itself instead of moving them. A drag is
 * claimed once it passes the touch slop and follows the finger. On release it settles on a page
 * chosen from position and fling speed, animated by a Scroller that a posted runnable steps.
 */
package com.bravelin.pp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.bravelin.pp.R;

/**
 * 横向分页滚动控件：子View并排成页，拖动或快速滑动后停在某一页
 */
public class HorizontalScroller extends ViewGroup {
	private static final int SNAP_VELOCITY = 600;// 翻页的最小速度(像素/秒)

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mPageWidthAttr;// 属性pageWidth，0为控件自身宽度
	private int mCurPage = 0;
	private float mLastX;
	private boolean mDragging;

	public HorizontalScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalScroller);
		mPageWidthAttr = a.getDimensionPixelSize(R.styleable.HorizontalScroller_pageWidth, 0);
		a.recycle();
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private int getPageWidth() {
		return mPageWidthAttr > 0 ? mPageWidthAttr : getWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int page = mPageWidthAttr > 0 ? mPageWidthAttr : width;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(page, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		if (mScroller.isFinished()) {
			// Only when no animation runs, so a relayout during a snap does not cut it short; with
			// 3 pages of 300 px and mCurPage 2 this scrolls to 600.
			scrollTo(mCurPage * getPageWidth(), 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			// A touch that lands while a snap still runs is claimed at once, so the finger catches
			// the moving page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// mLastX keeps the down position here, so the first move onTouchEvent sees also covers
			// the slop already travelled.
			if (Math.abs(ev.getX() - mLastX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		default:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int maxX = Math.max(0, (getChildCount() - 1) * getPageWidth());
			// A finger moving left raises scrollX, which stays between 0 and the start of the last
			// page, e.g. 0..600 for 3 pages of 300 px.
			int toX = Math.max(0, Math.min(maxX, getScrollX() + (int) (mLastX - x)));
			scrollTo(toX, 0);
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			// Nearest page by rounding: scrollX 460 with 300 px pages gives (460 + 150) / 300 = 2;
			// Math.max keeps a zero width from dividing by zero.
			int page = (getScrollX() + getPageWidth() / 2) / Math.max(1, getPageWidth());
			// A fast fling overrides rounding only toward the side already dragged: from page 1 at
			// scrollX 250, a rightward 800 px/s fling goes to page 0 although rounding says 1.
			if (velocity > SNAP_VELOCITY && getScrollX() < mCurPage * getPageWidth()) {
				page = mCurPage - 1;
			} else if (velocity < -SNAP_VELOCITY && getScrollX() > mCurPage * getPageWidth()) {
				page = mCurPage + 1;
			}
			snapToPage(page);
			break;
		}
		return true;
	}

	private void snapToPage(int page) {
		mCurPage = Math.max(0, Math.min(page, getChildCount() - 1));
		int dx = mCurPage * getPageWidth() - getScrollX();
		// Duration grows with distance up to 600 ms: a 150 px gap takes 250 ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(600, Math.abs(dx) + 100));
		// Removing first keeps a single step loop running when a new snap starts during an old
		// one.
		removeCallbacks(mScrollStep);
		post(mScrollStep);
	}

	/** 每帧按mScroller移动一步，直到停在目标页 */
	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postDelayed(this, 16);
			}
		}
	};
}
