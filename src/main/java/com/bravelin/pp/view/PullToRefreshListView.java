/*
 * A ListView with a hidden header row that can be dragged down to start a refresh. init inflates
 * the header and hides it above the list with a negative top padding equal to its 50dp height;
 * onScroll records whether the header row is the first visible one, and onTouchEvent uses that to
 * move between the DONE, PULL_To_REFRESH, RELEASE_To_REFRESH and REFRESHING states while growing
 * the padding with the drag. changeHeaderViewByState updates the arrow, spinner, tip text and
 * padding for each state. A release past the threshold, or fakeRefresh, calls the
 * OnRefreshListener, and the header stays open until onRefreshComplete returns it to DONE.
 */
package com.bravelin.pp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravelin.pp.PpApplication;
import com.bravelin.pp.R;
import com.bravelin.pp.util.DensityUtil;

public class PullToRefreshListView extends ListView implements
		AbsListView.OnScrollListener {
	/**
	 * Optional; during a touch handled while refreshing is enabled it receives message 1 when the
	 * finger moves more than 20px down and 0 when it moves more than 100px up.
	 */
	private Handler headHandler;
	private Context mContext;
	private final static int RELEASE_To_REFRESH = 0;
	private final static int PULL_To_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;
	private final static int LOADING = 4;
	// 手指滑动距离与head偏移距离的比例
	private static final int RATIO = 3;

	private OnRefreshListener refreshListener;
	private LayoutInflater inflater;
	private View headView;
	private TextView mTip;
	private ProgressBar mProgressBar;
	private ImageView mPullDir;
	private int headContentWidth;
	private int headContentHeight;

	/**
	 * Y of the touch where the pull started; tempY - startY is the drag distance that drives the
	 * state changes and padding.
	 */
	private int startY;

	/**
	 * True once startY is recorded for the current gesture, so later events do not reset it;
	 * cleared on UP and CANCEL.
	 */
	private boolean isRecored;
	private int changeAgeY;
	/**
	 * Set on entering RELEASE_To_REFRESH so that dropping back to PULL_To_REFRESH clears the
	 * rotated arrow.
	 */
	private boolean isBack;

	/**
	 * Holds one of the five state constants, starting at DONE; drag handling is skipped while it
	 * is REFRESHING or LOADING.
	 */
	private int state;
	private boolean isRefreshable;

	/**
	 * First visible position as reported by onScroll; 0 means the header row is at the top, which
	 * is required before a pull is tracked.
	 */
	private int firstItemIndex;
	private int firstTop;

	/**
	 * Client listener set through the overridden setOnScrollListener; this view stays the list's
	 * real listener and forwards each callback to it.
	 */
	private AbsListView.OnScrollListener mOnScrollListener;
	private int mViewWidth = 0;
	int mSlipX = 0;
	int mSlipY = 0;

	private Boolean isPress = false;

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置下拉刷新监听器，为null时不可下拉刷新
	 * 
	 * @param refreshListener
	 *            下拉刷新监听
	 */
	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		isRefreshable = refreshListener != null;
	}

	/**
	 * 下拉刷新监听接口
	 * 
	 */
	public interface OnRefreshListener {
		/**
		 * 开始刷新时调用，数据加载完成后应调用 onRefreshComplete() 恢复头部状态。
		 */
		public void onRefresh(PullToRefreshListView listview, boolean fake);
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * 设置下拉刷新handle
	 */
	public void setHeadHandler(Handler headHandler) {

		this.headHandler = headHandler;
	}

	public static final int TIME_DEFALUTL_COMPLETED = 1000;// 下拉完成的延迟
	private Interpolator closeInterpolator = new DecelerateInterpolator();// 下拉完成的动画效果

	private void init(Context context) {
		mContext = context;
		this.setCacheColorHint(context.getResources().getColor(
				R.color.transparent));
		inflater = LayoutInflater.from(context);
		// 下拉刷新view的总体布局
		headView = (View) inflater.inflate(R.layout.pull_to_refresh_header,
				null);

		mPullDir = (ImageView) headView.findViewById(R.id.iv_pull_dir);
		// mProgressBar设置visable，自定义下拉刷新view,可以在这设置
		mProgressBar = (ProgressBar) headView.findViewById(R.id.progressBar);
		mProgressBar.setVisibility(View.INVISIBLE);
		mPullDir.setVisibility(View.VISIBLE);
		mPullDir.setImageResource(R.drawable.common_refresh_arrow_down);

		// 加载文字操作提示
		mTip = (TextView) headView.findViewById(R.id.tv_tip);

		// 50dp in pixels, e.g. 150px at density 3; both the hiding padding and the release
		// threshold use this value.
		headContentHeight = (int) DensityUtil.dpConverToPx(getContext(), 50);// 得到head
																				// view的高度
		headContentWidth = headView.getMeasuredWidth();
		// A top padding of minus the full height pushes the header content entirely above the
		// list.
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		headView.invalidate();
		// Added as an unselectable header with no data, so it always occupies list position 0.
		addHeaderView(headView, null, false);
		// Calls super directly because the overridden setOnScrollListener would only store this
		// view as the client listener.
		super.setOnScrollListener(this);
		state = DONE;
		isRefreshable = false;
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisiableItem,
			int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisiableItem;
		View view = getChildAt(0);
		// Top offset of the first visible child, negative when it is partly scrolled off;
		// restorePosition passes it back to setSelectionFromTop.
		firstTop = (view != null ? view.getTop() : 0);
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(absListView, firstVisiableItem,
					visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(absListView, scrollState);
		}
	}

	private int mEY = 0;

	private boolean mNext = true;

	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Tracking starts only when the list is at its top; otherwise a pull can still
				// begin later in the ACTION_MOVE branch.
				if (firstItemIndex == 0 && !isRecored) {
					isRecored = true;
					startY = (int) event.getY();
					changeAgeY =startY;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// On release, a pull short of the threshold returns to DONE and hides the header,
				// while one past it moves to REFRESHING and calls the listener with fake false.
				if (state != REFRESHING && state != LOADING) {
					if (state == PULL_To_REFRESH) {
						state = DONE;
						changeHeaderViewByState();
					}
					if (state == RELEASE_To_REFRESH) {
						state = REFRESHING;
						changeHeaderViewByState();
						onRefresh(false);
					}
				}
				isRecored = false;
				isBack = false;
				mNext = true;
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				// 滑动方向明显时通知headHandler：向下发1，向上发0
				if (mNext) {
					// The first move after a reset only sets the baseline mEY; later moves compare
					// against it, and when a threshold fires mNext is set so the next move takes a
					// new baseline.
					mEY = tempY;
					mNext = false;
				} else {
					if (headHandler != null) {
						if (tempY - mEY > 20) {
							headHandler.sendEmptyMessage(1);
							changeAgeY = tempY;
							mEY = tempY;
							mNext = true;
						} else if (tempY - mEY < -100) {
							headHandler.sendEmptyMessage(0);
							changeAgeY = tempY;
							mEY = tempY;
							mNext = true;
						}
					}
				}

				if (!isRecored && firstItemIndex == 0) {
					isRecored = true;
					startY = tempY;
				}
				if (state != REFRESHING && isRecored && state != LOADING) {

					// 保证在设置padding的过程中，当前的位置一直是在head，否则如果当列表超出屏幕的时候，head不会显示
					if (state == RELEASE_To_REFRESH) {
						this.setSelection(0);
						// Integer division truncates, e.g. with a 150px header a 449px drag gives
						// 149, still short, and 450px gives 150, which reaches the threshold.
						if (((tempY - startY) / this.RATIO < headContentHeight)
								&& (tempY - startY) > 0) {
							state = PULL_To_REFRESH;
							changeHeaderViewByState();
						}
						else if (tempY - startY <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					}
					if (state == PULL_To_REFRESH) {
						this.setSelection(0);
						if ((tempY - startY) / this.RATIO >= headContentHeight) {
							state = RELEASE_To_REFRESH;
							isBack = true;
							changeHeaderViewByState();
						} else if (tempY - startY <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					}
					// Checked after the other two states so a positive drag leaves DONE and gets
					// its padding in this same event.
					if (state == DONE) {
						if (tempY - startY > 0) {
							state = PULL_To_REFRESH;
							changeHeaderViewByState();
						}
					}
					// update headView size
					if (state == PULL_To_REFRESH) {
						// Padding is drag / RATIO minus the header height, e.g. with 150px a 300px
						// drag gives -50 (partly shown) and a 600px drag gives 50 (fully shown
						// plus extra space).
						headView.setPadding(0, -1 * headContentHeight
								+ (tempY - startY)
								/ this.RATIO, 0, 0);
					}
					if (state == RELEASE_To_REFRESH) {
						headView.setPadding(0, (tempY - startY)
								/ this.RATIO - headContentHeight, 0,
								0);
					}
					if ((tempY - startY) / this.RATIO >= headContentHeight
							&& (tempY - startY) > 0) {
						setAnimatePadding((tempY - startY) / this.RATIO
								- headContentHeight);
					}
				}
				break;
			}
		}
		// The event always reaches ListView as well, so normal scrolling continues alongside the
		// pull handling.
		return super.onTouchEvent(event);

	}

	Boolean ischating = false;

	public void setChating(boolean ischat) {
		this.ischating = ischat;

	}

	@SuppressLint("NewApi")
	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_To_REFRESH:
			mProgressBar.setVisibility(View.INVISIBLE);

			mPullDir.setVisibility(View.VISIBLE);
			mTip.setText(R.string.release_refresh);
			startPullRotAnimation();
			break;
		case PULL_To_REFRESH:
			if (isBack) {
				isBack = false;
				// Back from the release range: the arrow points down again.
				mPullDir.clearAnimation();
			}
			mProgressBar.setVisibility(View.INVISIBLE);
			mPullDir.setVisibility(View.VISIBLE);
			mTip.setText(R.string.pull_refresh);

			break;
		case REFRESHING:
			mProgressBar.setVisibility(View.VISIBLE);
			mPullDir.clearAnimation();
			mPullDir.setVisibility(View.INVISIBLE);
			// 手指释放，状态改变的时候，切换head显示的内容
			// 更新head view偏移
			headView.setPadding(0, 0, 0, 0);
			mTip.setText(R.string.loading_refresh);
			setAnimatePadding(40);
			break;

		case DONE:
			// reset progress bar and invisible;
			mProgressBar.setVisibility(View.INVISIBLE);
			mPullDir.setVisibility(View.VISIBLE);
			// 隐藏head view
			headView.setPadding(0, -1 * headContentHeight, 0, 0);
			mPullDir.clearAnimation();
			mTip.setText("");
			break;

		}
		headView.invalidate();
	}

	/**
	 * 开始动画效果
	 */
	private void startPullRotAnimation() {
		// The tag is true while the rotation runs, so entering RELEASE_To_REFRESH again
		// mid-rotation does not restart it; fillAfter keeps the arrow turned 180 degrees until
		// clearAnimation is called.
		if (mPullDir.getTag() == null
				|| (Boolean) mPullDir.getTag() == false) {
			// 箭头旋转动画
			RotateAnimation ra = new RotateAnimation(0, 180,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(200);
			ra.setFillAfter(true);
			ra.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// 动画结束，清除正在旋转的标志
					mPullDir.setTag(false);
				}
			});
			mPullDir.setTag(true);
			mPullDir.startAnimation(ra);
		}
	}

	/**
	 * 不经手势，直接进入刷新状态
	 */
	public void fakeRefresh() {
		// Works only when a listener is set; otherwise the call is ignored and the header stays
		// hidden.
		if (isRefreshable) {
			headView.setPadding(0, 0, 0, 0);
			state = REFRESHING;
			changeHeaderViewByState();
			onRefresh(true);
		}
	}

	/**
	 * Can be called from any state; it always returns to DONE and hides the header, which
	 * re-enables dragging.
	 */
	public void onRefreshComplete() {
		state = DONE;
		changeHeaderViewByState();
	}

	/**
	 * 通知监听器开始刷新
	 */
	private void onRefresh(boolean fake) {
		if (refreshListener != null)
			refreshListener.onRefresh(this, fake);
	}

	/**
	 * 测量子view
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// Width comes from the layout width with a zero parent size; a positive layout height is
		// measured exactly, any other value unbounded.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
		mViewWidth = DensityUtil.getInstance(
				PpApplication.getInstance().getApplicationContext()).dip2px(10);

	}

	public void setAdapter(BaseAdapter adapter) {
		super.setAdapter(adapter);
	}

	/**
	 * 恢复之前记录的滚动位置
	 */
	public void restorePosition() {
		// Position 0 is the header row, so a saved index of 0 restores nothing, and positions past
		// getCount are ignored.
		if (firstItemIndex > 0 && firstItemIndex < getCount()) {
			setSelectionFromTop(firstItemIndex, firstTop);
		}
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mOnScrollListener = l;
	}

	private float xDistance, yDistance, xLast, yLast;

	/**
	 * 横向滑动多于纵向时不拦截事件
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {

		case MotionEvent.ACTION_DOWN:
			xDistance = yDistance = 0f;
			xLast = ev.getX();
			yLast = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float curX = ev.getX();
			final float curY = ev.getY();

			// Distances add up over the whole gesture, e.g. moves of (10,3) then (8,4) give x 18
			// and y 7, so interception is declined and the child keeps the horizontal swipe.
			xDistance += Math.abs(curX - xLast);
			yDistance += Math.abs(curY - yLast);
			xLast = curX;
			yLast = curY;

			if (xDistance > yDistance) {
				return false;
			}
			break;

		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * 重新设置进度条的布局参数
	 */
	private void setAnimatePadding(int paddingX) {
		ViewGroup.LayoutParams lp;

		// Setting the same layout params again requests a new layout pass for the progress bar.
		lp = mProgressBar.getLayoutParams();
		mProgressBar.setLayoutParams(lp);

	}

}
