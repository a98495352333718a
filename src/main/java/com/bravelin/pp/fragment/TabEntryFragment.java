/*
 * Shows the home tab: a paged list of recommended lines fetched over HTTP, a one-page ad pager
 * with a coupon banner, and shortcuts to ticket checking, the line list and a fixed web page. Both
 * a pull refresh and reaching the list bottom go through initData and getLineList. The response
 * either replaces mList (isRefresh) or appends to it, then advances mIndex by the rows received.
 * isRefreshing blocks a second request while one is pending, and a short or empty page stops
 * further bottom loads.
 */
package com.bravelin.pp.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.pp.PpApplication;
import com.bravelin.pp.R;
import com.bravelin.pp.activity.BuyTicketActivity;
import com.bravelin.pp.activity.CouponEventActivity;
import com.bravelin.pp.activity.LineListActivity;
import com.bravelin.pp.activity.ScheduleActivity;
import com.bravelin.pp.activity.TicketDetailActivity;
import com.bravelin.pp.activity.WebViewActivity;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.AdBanner;
import com.bravelin.pp.data.LinePoint;
import com.bravelin.pp.data.LineTicket;
import com.bravelin.pp.parser.LineFragmentParser;
import com.bravelin.pp.util.ToastUtil;
import com.bravelin.pp.util.Util;
import com.bravelin.pp.view.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

public class TabEntryFragment extends BaseFragment implements View.OnClickListener,
		AbsListView.OnScrollListener, PullToRefreshListView.OnRefreshListener, ViewPager.OnPageChangeListener {
	
	private PullToRefreshListView mListView;
	private ImageView mLeftBtn;
	private ImageView mRightBtn;
	private TextView mRightText;
	private TextView mTitle;
	private List<LineTicket> mList;
	private MyLineListAdapter mAdapter;
	/**
	 * Result of the latest LineFragmentParser.parse call; its "list" entry is copied into mList
	 * and the map is then cleared.
	 */
	private HashMap<String, Object> mHashMap;
	private TextView mFooterText;
	/**
	 * Sent as "index": the count of rows received since the last refresh, so each request
	 * continues where the list ends.
	 */
	private int mIndex = 0;
	/**
	 * Sent as "rn"; onScroll loads more only when the last response held exactly this many rows.
	 */
	private int mCount = 10;
	private int mCurCount = 0; //上次加载的数据数量
	/**
	 * True when the pending request came from a pull refresh, whose result replaces mList;
	 * onScroll sets it false so results are appended.
	 */
	private boolean isRefresh = false;
	/**
	 * True while a request is pending; onScroll starts none meanwhile, and both success and
	 * failure clear it.
	 */
	private boolean isRefreshing = false;
	/**
	 * Set when a response brings no rows; blocks bottom loads until a refresh clears it.
	 */
	private boolean isEnd = false;
	private ViewPager mPagerAd;
	private RelativeLayout mEntryLine;
	private RelativeLayout mEntryBus;
	private List<AdBanner> mAdList;
	private List<ImageView> mAdImages;
	private LinearLayout mFooterView;
	private LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_entry, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Views are looked up first because initEvent and initView use them. initView creates
		// mList, mAdapter and mFooterText, which the response handler needs, so fakeRefresh comes
		// last.
		findViewById();
		initEvent();
		resetParams();
		initView();
		mListView.fakeRefresh();
	}
	
	private void resetParams() {
		mIndex = 0;
		mCurCount = 0;
		isEnd = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Lookups go through the activity, so they find these views only once the fragment's layout is
	 * in the activity's view tree, which holds by onActivityCreated.
	 */
	private void findViewById() {
		mListView = (PullToRefreshListView) getActivity().findViewById(R.id.pull_to_refresh);
		mLeftBtn = (ImageView) getActivity().findViewById(R.id.button_bar_left);
		mRightBtn = (ImageView) getActivity().findViewById(R.id.button_bar_right);
		mRightText = (TextView) getActivity().findViewById(R.id.button_bar_right_text);
		mTitle = (TextView) getActivity().findViewById(R.id.text_title);
		mPagerAd = (ViewPager) getActivity().findViewById(R.id.ticket_ad);
		mEntryLine = (RelativeLayout) getActivity().findViewById(R.id.frag_entry_line);
		mEntryBus = (RelativeLayout) getActivity().findViewById(R.id.frag_entry_bus);
		mRightText.setVisibility(View.VISIBLE);
		mLeftBtn.setVisibility(View.INVISIBLE);
		mRightBtn.setVisibility(View.INVISIBLE);
		mInflater = LayoutInflater.from(mContext);
		mListView.setVerticalScrollBarEnabled(false);
	}
	
	/**
	 * A refresh rewinds to index 0 and clears isEnd, while a bottom load keeps mIndex.
	 * isRefreshing is set before the request so a further scroll event cannot start another.
	 */
	private void initData() {
		
		if (isRefresh) {
			mIndex = 0;
			isEnd = false;
		}
		isRefreshing = true;
		
		getLineList();
	}
	
	/**
	 * Requests one page with period, street and district all sent as "0"; after two full pages it
	 * sends rn=10 and index=20.
	 */
	private void getLineList() {
		
		RequestParams params = new RequestParams();
		params.put("period", "0");
		params.put("street", "0");
		params.put("district", "0");
		params.put("rn", mCount);
		params.put("index", mIndex);
		
		DabaHttpClient.getLinesDaba(mContext, UrlConstants.DabaLine.URL_LINE_RECOMMEND, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					mFooterText.setVisibility(View.GONE);
					// On a refresh the old rows are dropped before the new page is added, so only
					// fresh data shows, and the pull header is closed.
					if (isRefresh) {
						mIndex = 0;
						mListView.onRefreshComplete();
						mList.clear();
					}
					isRefreshing = false;
					if (responseBody != null) {
						// The body is decoded as GB2312 before parsing; an
						// UnsupportedEncodingException is only printed.
						String str = new String(responseBody, "GB2312");
						DabaLog.d("daba_line", "onSuccess+str+"+str);
						
						LineFragmentParser parser = new LineFragmentParser();
						mHashMap = parser.parse(str);
						if (mHashMap != null) {
							mList.addAll((List<LineTicket>)mHashMap.get("list"));
							// mCurCount drives onScroll: a full page of 10 allows another load, 7
							// rows do not, and 0 rows also sets isEnd.
							mCurCount = ((List<LineTicket>)mHashMap.get("list")).size();
							if (mCurCount==0 || mHashMap.get("list")==null) {
								isEnd = true;
							}
							// Example: a refresh that returns 10 rows leaves mIndex at 10, so the
							// next bottom load sends index 10.
							mIndex += mCurCount;
							DabaLog.d("daba_line", "mList+size+"+mList.size());
							mAdapter.notifyDataSetChanged();
							if (!mHashMap.isEmpty()) {
								mHashMap.clear();
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				// Clears the busy flag and hides the footer but leaves mIndex and mList unchanged,
				// so the next attempt requests the same page.
				isRefreshing = false;
				mFooterText.setVisibility(View.GONE);
				mListView.onRefreshComplete();
			}
		});
		
	}

	private void initEvent() {
		mRightText.setOnClickListener(this);
		mEntryLine.setOnClickListener(this);
		mEntryBus.setOnClickListener(this);
	}
	
	private void initView() {
		
		mTitle.setText(getResources().getString(R.string.app_name));
		//共通的footer
		mFooterView = (LinearLayout) mInflater.inflate(R.layout.common_footer, null);
		// The loading text under the list: onScroll shows it for a bottom load and each response
		// hides it.
		mFooterText = (TextView) mFooterView.findViewById(R.id.common_footer_text);
		
		mListView.setOnScrollListener(this);
		mListView.setDividerHeight(0);
		mListView.setDivider(null);
		mListView.addFooterView(mFooterView);
		mListView.setonRefreshListener(this);
		mListView.onRefreshComplete();
		
		// The adapter is created before mList; its getCount treats a null mList as empty.
		mAdapter = new MyLineListAdapter(mContext);
		mAdList = new ArrayList<AdBanner>();
		mAdImages = new ArrayList<ImageView>();
		mList = new ArrayList<LineTicket>();
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions here are one ahead of mList indices; the header and footer rows
				// open nothing. A shiftId of "0" opens the line's schedule; any other value opens
				// purchase for that shift.
				if (position >= 1 && position <= mList.size()) {
					if ("0".equals(mList.get(position-1).shiftId)) {
						intent2Schedule(mList.get(position-1).lineId);
					} else {
						intent2BuyDetail(mList.get(position-1).shiftId);
					}
				}
				// Recorded on every tap, including taps on the header and footer rows.
				MobclickAgent.onEvent(mContext, "item_line");
			}
			
		});
		
		//viewpager的数据
		mAdList.add(new AdBanner());
		// Builds the single ad page: a full-width image stretched with FIT_XY and stored at index
		// 0 of mAdImages, which is the list the pager shows.
		android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
		        android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageView image1 = new ImageView(mContext);
		image1.setImageResource(R.drawable.banner_coupon);
		image1.setLayoutParams(params);
		image1.setScaleType(ImageView.ScaleType.FIT_XY);
		image1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rapid repeat taps are ignored, and a user who is not logged in gets a toast
				// instead of the coupon page; the event below is logged for every tap.
				if (!Util.isFastDoubleClick()) {
					if (PpApplication.getIsLogin(mContext)) {
						intent2CouponEvent();
					} else {
						ToastUtil.showMessage(mContext, "请先登录再分享");
					}
				}
				MobclickAgent.onEvent(mContext, "ad_banner");
			}
		});
		mAdImages.add(0, image1);
		
		if (mAdImages != null && mAdImages.size()>0) {
			// The pager adapter reads mAdImages, so it is set only after the image has been added.
			mPagerAd.setAdapter(new ViewpagerAdapter());
		}
		mPagerAd.setOnPageChangeListener(this);
		mPagerAd.setCurrentItem(0);
	}
	
	protected void intent2CouponEvent() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), CouponEventActivity.class);
		startActivity(intent);
	}

	/**
	 * Passes the line id under the extra "lineId"; rows whose shiftId is "0" take this path.
	 */
	protected void intent2Schedule(String lineId) {
		Intent intent = new Intent();
		intent.putExtra("lineId", lineId);
		intent.setClass(mContext, ScheduleActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Passes the shift id under the extra "shiftId"; rows with any other shiftId take this path.
	 */
	protected void intent2BuyDetail(String shiftId) {
		Intent intent = new Intent();
		intent.putExtra("shiftId", shiftId);
		intent.setClass(mContext, BuyTicketActivity.class);
		startActivity(intent);
	}
	
	/**
	 * The fake flag is ignored; setting isRefresh to true makes the response replace mList instead
	 * of appending to it.
	 */
	@Override
	public void onRefresh(PullToRefreshListView refreshView, boolean fake) {
		DabaLog.d("daba_line", "onRefresh");
		isRefresh = true;
		initData();
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	/**
	 * Example with mCount 10: ten rows are loaded, the last row scrolls into view, the last page
	 * was full, nothing is pending and isEnd is false, so a load from index 10 starts. A last page
	 * of 7 rows stops further loading.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		/**第一个条件表示当前屏幕可见item的到底部的item数量
		第二个条件表示上次是否查询到满页数据
		第三个条件控制不重复发起请求，当上次请求没有返回时，不发起下一次请求
		第四个条件主要是在刚刚进入到程序的时候，还没有网络下载中出来，就不应该有footer
		第五个条件标志列表是否已经没有新的数据了
		*/
		if (firstVisibleItem+visibleItemCount >= totalItemCount && 
				mCurCount==mCount && !isRefreshing && mCurCount!=0 && !isEnd) {
			// A bottom load appends to mList, and the footer text shows while it runs.
			isRefresh = false;
			mFooterText.setVisibility(View.VISIBLE);
			initData();
		}
	}
	
	/**
	 * Binds mList rows to layout_entry_frag_item views, reusing recycled rows through ViewHolder.
	 */
	private class MyLineListAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		
		public MyLineListAdapter(Context context) {
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.layout_entry_frag_item, null);
				
				holder.start = (TextView) convertView.findViewById(R.id.start_name);
				holder.end = (TextView) convertView.findViewById(R.id.end_name);
				holder.stops = (TextView) convertView.findViewById(R.id.stop_points);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.priceOrg = (TextView) convertView.findViewById(R.id.price_org);
				holder.layout = (LinearLayout) convertView.findViewById(R.id.line_layout_item);
				holder.arrowTip = (ImageView) convertView.findViewById(R.id.line_arrow_tip);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The arrow shows only when isFrequent is exactly "1"; the else branch resets recycled
			// rows.
			if ("1".equals(mList.get(position).isFrequent)) {
				holder.arrowTip.setVisibility(View.VISIBLE);
			} else {
				holder.arrowTip.setVisibility(View.GONE);
			}
			
			holder.start.setText(mList.get(position).startPoint);
			holder.end.setText(mList.get(position).endPoint);
			// Joins stop names with "、" and drops the final separator: stops A and B give "A、B",
			// and no stops give an empty string.
			StringBuilder builder = new StringBuilder();
			if (mList.get(position).mListPoint.size()>0) {
				for (LinePoint point : mList.get(position).mListPoint) {
					builder.append(point.name + "、");
				}
			} 
			//去掉末尾的分隔符
			String stops = builder.toString();
			holder.stops.setText(stops.length() > 0 ? stops.substring(0, stops.length()-1) : stops);
			
			
			// Prices are parsed and divided by 100, so "1250" shows as ￥12.5 and "1200" as ￥12.0.
			// An empty price shows nothing, and text that is not a number makes parseDouble throw.
			if (!"".equals(mList.get(position).price)) {
				holder.price.setText("￥" + Double.parseDouble(mList.get(position).price)/100.0);
			} else {
				holder.price.setText("");
			}
			if (!"".equals(mList.get(position).priceOrg)) {			
				holder.priceOrg.setText("￥" + Double.parseDouble(mList.get(position).priceOrg)/100.0);
				//添加中斜线
				holder.priceOrg.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				holder.priceOrg.setText("");
				// A recycled row may still carry strike-through from an earlier item that had an
				// original price, so the flag is cleared here.
				holder.priceOrg.getPaint().setFlags(holder.priceOrg.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
			
			// A new listener is set on each bind so it captures this row's position; it applies
			// the same shiftId rule as the list's item click.
			holder.layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if ("0".equals(mList.get(position).shiftId)) {
						intent2Schedule(mList.get(position).lineId);
					} else {
						intent2BuyDetail(mList.get(position).shiftId);
					}
				}
			});
			
			return convertView;
		}
		
	}
	/**
	 * Caches one row's child views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView start;
		TextView end;
		TextView stops;
		TextView price;
		TextView priceOrg;
		ImageView arrowTip;
		LinearLayout layout;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_bar_right_text:
			// Ticket checking needs a login, and a toast is shown otherwise; the analytics event
			// is recorded either way.
			if (PpApplication.getIsLogin(mContext)) {
				intent2CheckTicket();
			} else {
				ToastUtil.showMessage(mContext, "登录才能查看凭证哦");
			}
			MobclickAgent.onEvent(mContext, "fast_ticket");
			break;
		case R.id.frag_entry_line:
			intent2LineListActivity();
			break;
		case R.id.frag_entry_bus:
			intent2RentBusActivity();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens TicketDetailActivity sliding in from the top with no exit animation;
	 * overridePendingTransition must directly follow startActivity to apply to it.
	 */
	private void intent2CheckTicket() {
		Intent intent = new Intent();
		intent.setClass(mContext, TicketDetailActivity.class);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.activity_in_from_top, 0);
	}
	
	private void intent2LineListActivity() {
		Intent intent = new Intent();
		intent.setClass(mContext, LineListActivity.class);
		getActivity().startActivity(intent);
	}
	
	/**
	 * Opens WebViewActivity on a fixed page address passed under the extra "url".
	 */
	private void intent2RentBusActivity() {
		Intent intent = new Intent();
		intent.setClass(mContext, WebViewActivity.class);
		intent.putExtra("url", "http://transit-app.example/mo/rent/bus");
		startActivity(intent);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}
	
	/**
	 * Serves the prebuilt views in mAdImages as pages, using each ImageView as its own page key.
	 */
	private class ViewpagerAdapter extends PagerAdapter {
		
		@Override
		public int getCount() {

			return mAdImages.size();
		}
		
		/**
		 * Adds the stored view to the pager and returns that view as the key, which
		 * isViewFromObject matches by identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mAdImages.get(position));
			return mAdImages.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return (arg0 == arg1);
		}

		/**
		 * Removes the page view and drops its image by setting a null bitmap.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			ImageView iv = mAdImages.get(position);
			((ViewPager) container).removeView(iv);
			iv.setImageBitmap(null);
		}
	}
}
