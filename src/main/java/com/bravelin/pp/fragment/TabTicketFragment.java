/*
 * Shows the logged-in user's bus tickets in a pull-to-refresh list, with a one-page banner above
 * it and a share popup that sends a coupon page to WeChat. Pages are fetched through
 * DabaHttpClient with an "index"/"rn" pair; mIndex, mCurCount, isEnd and isRefreshing are shared
 * between the scroll listener, the refresh callback and the response handler, and they decide when
 * the next page is requested. Each response is parsed by TicketListParser into mList, which backs
 * both the adapter and dealBlankView's choice between the list and the blank/login prompt.
 * onActivityCreated must run before onResume, because onResume uses mList, mAdapter and mListView,
 * which initView creates.
 */
package com.bravelin.pp.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.pp.PpApplication;
import com.bravelin.pp.R;
import com.bravelin.pp.activity.CouponEventActivity;
import com.bravelin.pp.activity.LoginActivity;
import com.bravelin.pp.activity.LookImageActivity;
import com.bravelin.pp.activity.SuggestActivity;
import com.bravelin.pp.activity.TicketDetailActivity;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.AdBanner;
import com.bravelin.pp.data.BaseTicket;
import com.bravelin.pp.parser.TicketListParser;
import com.bravelin.pp.share.ShareUtil;
import com.bravelin.pp.util.DateUtil;
import com.bravelin.pp.util.ToastUtil;
import com.bravelin.pp.util.Util;
import com.bravelin.pp.view.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

public class TabTicketFragment extends BaseFragment implements View.OnClickListener,
		AbsListView.OnScrollListener, PullToRefreshListView.OnRefreshListener, ViewPager.OnPageChangeListener {

	private List<ImageView> mAdImages;
	private PullToRefreshListView mListView;
	private List<BaseTicket> mList;
	private HashMap<String, Object> mHashMap;
	private MyTicketListAdapter mAdapter;
	private LayoutInflater mInflater;
	private List<AdBanner> mAdList;
	private ViewPager mPagerAd;
	private LinearLayout mFooterView;
	private TextView mFooterText;
	
	private ImageView mLeftBtn;
	private ImageView mRightBtn;
	private TextView mRightText;
	private TextView mTitle;
	
	private LinearLayout mBlank;
	private TextView mBlankText;
	
	private PopupWindow mPopWindow;
	private IWXAPI mWeixinApi;
	private boolean isTimeLine;

	/**
	 * Offset of the next page to request; it advances by the number of tickets each response
	 * returns.
	 */
	private int mIndex = 0;
	/**
	 * Page size sent as "rn"; onScroll compares mCurCount with it to decide whether another page
	 * may exist.
	 */
	private int mCount = 10;
	/**
	 * Size of the most recent page, or 0 before any load; a page shorter than mCount stops further
	 * paging.
	 */
	private int mCurCount = 0;
	private boolean isRefresh = false;
	/**
	 * True while a request is in flight, so scrolling to the bottom cannot start a second
	 * concurrent load.
	 */
	private boolean isRefreshing = false;
	private boolean isEnd = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_ticket, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up first because initEvent and initView attach listeners and adapters
		// to them.
		findViewById();
		initEvent();
		initView();
		resetParams();
	}
	
	private void resetParams(){
		mIndex = 0;
		mCurCount = 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		// On every resume, logged-in users get a list refresh; otherwise the tickets of the account
		// that logged out are dropped and the login prompt is shown.
		if(PpApplication.getIsLogin(mContext)){
			mListView.fakeRefresh();
		}else{
			mList.clear();
			mAdapter.notifyDataSetChanged();
			dealBlankView();
		}
	}

	private void findViewById() {
		// The views are found through the activity, so this works only once the fragment's layout
		// is attached, which holds by onActivityCreated.
		mListView = (PullToRefreshListView) getActivity().findViewById(R.id.pull_to_refresh);
		mPagerAd = (ViewPager) getActivity().findViewById(R.id.ticket_ad);
		mLeftBtn = (ImageView) getActivity().findViewById(R.id.button_bar_left);
		mRightBtn = (ImageView) getActivity().findViewById(R.id.button_bar_right);
		mRightText = (TextView) getActivity().findViewById(R.id.button_bar_right_text);
		mTitle = (TextView) getActivity().findViewById(R.id.text_title);
		mBlank = (LinearLayout) getActivity().findViewById(R.id.ticket_blank);
		mBlankText = (TextView) getActivity().findViewById(R.id.ticket_tip);
		
		mRightText.setVisibility(View.INVISIBLE);
		mLeftBtn.setVisibility(View.INVISIBLE);
		mRightBtn.setVisibility(View.INVISIBLE);
		
		mInflater = LayoutInflater.from(mContext);
	}

	private void initEvent() {
		mRightText.setOnClickListener(this);
	}

	private void initView() {
		mTitle.setText(getResources()
				.getString(R.string.tab_ticket));
		mFooterView = (LinearLayout) mInflater.inflate(
				R.layout.common_footer, null);
		mFooterText = (TextView) mFooterView
				.findViewById(R.id.common_footer_text);

		mListView.setOnScrollListener(this);
		mListView.setDividerHeight(0);
		mListView.setDivider(null);
		mListView.addFooterView(mFooterView);
		mListView.setonRefreshListener(this);
		// Clears the refresh header's state before any load has started.
		mListView.onRefreshComplete();
		mAdapter = new MyTicketListAdapter(mContext);

		mList = new ArrayList<BaseTicket>();
		mAdList = new ArrayList<AdBanner>();

		mAdImages = new ArrayList<ImageView>();

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list keeps one row ahead of the first ticket, so the tapped position is
				// shifted down by one to index mList; position 1 opens mList.get(0). The footer row
				// below the last ticket opens nothing.
				if(position >= 1 && position <= mList.size()){
					intent2TicketDetail(mList.get(position-1));
					MobclickAgent.onEvent(mContext, "item_ticket");
				}
			}
		});

		// Keeps mAdList at one entry, matching the single banner image added below.
		AdBanner temp = new AdBanner();
		mAdList.add(temp);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageView image = new ImageView(mContext);
		image.setImageResource(R.drawable.banner_coupon);
		image.setLayoutParams(params);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rapid repeat taps are ignored, but the analytics event below is still logged on
				// every tap.
				if(!Util.isFastDoubleClick()){
					if(PpApplication.getIsLogin(mContext)){
						intent2CouponEvent();
					}else{
						ToastUtil.showMessage(mContext, "请先登录再分享");
					}
				}
				MobclickAgent.onEvent(mContext, "ad_banner");
			}
		});
		mAdImages.add(0, image);
		DabaLog.d("daba_line", "mAdList+" + mAdList.size() + ",mAdImages+"
				+ mAdImages.size());
		// With exactly one image the pager has a single page, so the no-op page-change callbacks
		// never drive any behaviour.
		if (mAdImages != null && mAdImages.size() > 0) {
			mPagerAd.setAdapter(new ViewpagerAdapter());
		}
		mPagerAd.setOnPageChangeListener(this);
		// 设置OnPageChangeListener
		mPagerAd.setCurrentItem(0);
	}
	
	protected void intent2CouponEvent() {
		Intent intent= new Intent();
		intent.setClass(getActivity(), CouponEventActivity.class);
		startActivity(intent);
	}

	protected void intent2Browser() {
		Intent intent = new Intent();        
        intent.setAction(Intent.ACTION_VIEW);    
        Uri content_url = Uri.parse("http://www.busticket.example/static/common/html/share.html");   
        intent.setData(content_url);  
        startActivity(intent);
	}

	private void initData() {
		// A refresh restarts paging from offset 0 and clears isEnd, so the list can grow again
		// after the end was reached.
		if (isRefresh) {
			mIndex = 0;
			isEnd = false;
		}
		isRefreshing = true;
		getTicketList();
	}

	private void getTicketList() {
		RequestParams params = new RequestParams();
		params.put("rn", mCount);
		params.put("index", mIndex);
		// The mode is captured when the request is sent, so a later change to isRefresh by
		// onScroll cannot turn a load-more response into a refresh or the reverse.
		final boolean refresh = isRefresh;
		DabaHttpClient.getMyTickets(mContext,
				UrlConstants.DabaTicket.DABA_TICKET_LIST, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							mFooterText.setVisibility(View.GONE);
							if(refresh){
								mIndex = 0;
								mListView.onRefreshComplete();			
							}
							isRefreshing = false;
							// The response body is decoded as GB2312 before parsing.
							String str = new String(responseBody, "GB2312");
							DabaLog.d("daba_line", "onSuccess+str+" + str);
							TicketListParser parser = new TicketListParser();
							mHashMap = parser.parse(str);
							if(mHashMap != null){
								if(refresh){
									// On refresh the old rows are dropped only after a parse has
									// succeeded, so a null parse keeps the current list.
									mList.clear();
								}
								mList.addAll((List<BaseTicket>)mHashMap.get("list"));
								mCurCount = ((List<BaseTicket>)mHashMap.get("list")).size();
								if(mCurCount == 0 || mHashMap.get("list") == null){
									isEnd = true;
								}
								// Example: with mCount 10, a first page of 10 sets mIndex to 10
								// and mCurCount to 10, so reaching the bottom requests index 10; a
								// following page of 4 sets mIndex to 14 and mCurCount to 4, which
								// ends paging.
								mIndex += mCurCount;
								mAdapter.notifyDataSetChanged();
								if(!mHashMap.isEmpty()){
									// The parsed map is emptied once its list has been copied into
									// mList.
									mHashMap.clear();
								}
							}
							dealBlankView();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						isRefreshing = false;
						mFooterText.setVisibility(View.GONE);
						// Both refresh and load-more failures reset the header and hide the
						// footer; mIndex and the list stay as they were.
						mListView.onRefreshComplete();
					}
				});
	}
	
	protected void dealBlankView() {
		// An empty list hides the list itself, banner row included, and shows the blank panel
		// instead.
		if(mList == null || mList.size() == 0){
			mListView.setVisibility(View.GONE);
			mBlank.setVisibility(View.VISIBLE);
			if(!PpApplication.getIsLogin(mContext)){
				mBlankText.setText("您尚未登录，请点击^_^");
				SpannableStringBuilder builder = new SpannableStringBuilder(mBlankText.getText().toString());
				// Colours the characters at indices 7 and 8 of the prompt, the two just before the
				// trailing emoticon.
				builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.common_text_yellow)), 7, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mBlankText.setText(builder);
				mBlankText.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent login = new Intent();
						login.setClass(mContext, LoginActivity.class);
						startActivity(login);
					}
				});
			}else{
				// Turns off the clickability set by the logged-out branch's listener, so the
				// no-ticket message does not open the login screen.
				mBlankText.setClickable(false);
				mBlankText.setText(getResources().getString(R.string.text_tip_no_ticket));
				mBlankText.setTextColor(getResources().getColor(R.color.common_text_gray));
			}
		}else{
			mListView.setVisibility(View.VISIBLE);
			mBlank.setVisibility(View.GONE);
		}
	}
	
	protected void intent2TicketDetail(BaseTicket baseTicket) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The ticket is passed whole under the key "ticket", so BaseTicket has to be Serializable
		// for putSerializable to accept it.
		bundle.putSerializable("ticket", baseTicket);
		intent.putExtras(bundle);
		intent.setClass(mContext, TicketDetailActivity.class);
		startActivity(intent);
	}

	@Override
	public void onRefresh(PullToRefreshListView refreshView, boolean fake) {
		// Pulls from the user and fakeRefresh calls from onResume both take this path and reload
		// from offset 0.
		isRefresh = true;
		initData();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last adapter row, footer included, is on screen.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Loads more only when the last page was full, nothing is in flight and the end has
			// not been reached; a short or empty page, or isEnd, stops paging until the next
			// refresh.
			if (mCurCount == mCount && !isRefreshing && mCurCount != 0 && !isEnd) {
				isRefresh = false;
				mFooterText.setVisibility(View.VISIBLE);
				initData();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_blank:
			if (mPopWindow.isShowing()) {
				mPopWindow.dismiss();
			}
			break;
		case R.id.share_wetchat:
			if (mPopWindow.isShowing()) {
				mPopWindow.dismiss();
			}
			// isTimeLine is set before shareToWeixin, which reads it to choose between a chat and
			// the timeline.
			isTimeLine = false;
			shareToWeixin();
			break;
		case R.id.share_wetchat_timeline:
			if (mPopWindow.isShowing()) {
				mPopWindow.dismiss();
			}
			isTimeLine = true;
			shareToWeixin();
			break;
		case R.id.share_cancel:
			if (mPopWindow.isShowing()) {
				mPopWindow.dismiss();
			}
			break;
			case R.id.button_bar_right_text:
				Intent suggest = new Intent();
				suggest.setClass(mContext, SuggestActivity.class);
				startActivity(suggest);
				break;
		default:
			break;
		}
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

	/** 图片滚动复用Adapter实现类 */
	private class ViewpagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mAdImages.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Pages are the ImageView objects themselves, so removal finds the view by position
			// and clears its bitmap.
			ImageView view = mAdImages.get(position);
			((ViewPager) container).removeView(view);
			view.setImageBitmap(null);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mAdImages.get(position));
			return mAdImages.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough.
			return (arg0 == arg1);
		}
	}
	
	private class MyTicketListAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;

		public MyTicketListAdapter(Context context) {
			this.mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// Reports 0 rather than failing if mList does not exist yet.
			return mList == null ? 0 : mList.size();
		}

		public Object getItem(int i) {
			return mList.get(i);
		}

		public long getItemId(int i) {
			// Row ids are just positions, so they are not stable across refreshes.
			return i;
		}

		public View getView(final int position, View view, ViewGroup viewgroup) {
			ViewHolder viewHolder = null;
			// A new row is inflated and its child views cached in a ViewHolder only when no
			// recycled view is offered; recycled rows reuse the cached lookups.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = mLayoutInflater.inflate(R.layout.layout_ticket_frag_item, null);
				viewHolder.mouth = (TextView) view.findViewById(R.id.ticket_mouth);
				viewHolder.day = (TextView) view.findViewById(R.id.ticket_day);
				viewHolder.time = (TextView) view.findViewById(R.id.ticket_time);
				viewHolder.ampm = (TextView) view.findViewById(R.id.ticket_ampm);
				viewHolder.lineStart = (TextView) view.findViewById(R.id.ticket_line_start);
				viewHolder.lineEnd = (TextView) view.findViewById(R.id.ticket_line_end);
				viewHolder.erCode = (RelativeLayout) view.findViewById(R.id.ticket_ercode_rl);
				viewHolder.state = (TextView) view.findViewById(R.id.state);
				viewHolder.stateIcon = (ImageView) view.findViewById(R.id.state_icon);
				
				
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			// boardTime holds seconds, so it is scaled to milliseconds. The formatted result must
			// split on '-' into at least five parts, with month, day, hour and minute at indices 1
			// to 4. An empty boardTime leaves the date fields blank.
			if(!"".equals(mList.get(position).boardTime)){
				String[] time = DateUtil.getTimeBySecond24(Long.parseLong(mList
						.get(position).boardTime) * 1000L).split("-");
				viewHolder.mouth.setText(time[1]);
				viewHolder.day.setText(time[2]);
				viewHolder.time.setText(time[3] + ":" + time[4]);
			}else{
				viewHolder.mouth.setText("");
				viewHolder.day.setText("");
				viewHolder.time.setText("");
			}
			viewHolder.lineStart.setText(mList.get(position).startPoint);
			viewHolder.lineEnd.setText(mList.get(position).endPoint);
			// The "available" icon needs both status and verify to equal "1"; any other
			// combination, null included, shows the other icon.
			if("1".equals(mList.get(position).status) && "1".equals(mList.get(position).verify)){
				viewHolder.stateIcon.setImageResource(R.drawable.common_keyan);
			}else{
				viewHolder.stateIcon.setImageResource(R.drawable.common_bukeyan);
			}
			// A fresh listener is set on each bind so that it captures this row's position, not
			// the position the recycled view last showed.
			viewHolder.erCode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty or missing code image URL shows a toast instead of opening the
					// image viewer.
					if(!Util.isNull(mList.get(position).erCodeImgUrl)){
						Intent intent = new Intent();
						intent.setClass(mContext, LookImageActivity.class);
						intent.putExtra("imageUrl", mList.get(position).erCodeImgUrl);
						startActivity(intent);
					}else{
						ToastUtil.showMessage(mContext, "后台暂未上传该图片");
					}
				}
			});
			return view;
		}
	}
	
	/**
	 * Caches the child views of one ticket row, attached to that row as its tag.
	 */
	static class ViewHolder {
		TextView mouth;
		TextView day;
		TextView lineStart;
		TextView lineEnd;
		TextView ampm;
		RelativeLayout bus;
		RelativeLayout erCode;
		TextView time;
		ImageView stateIcon;
		TextView state;
	}
	
	private void showSharePopWindow() {		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.common_share_dialog, null);

		ImageView imageChat = (ImageView) layout.findViewById(R.id.share_wetchat);
		ImageView imageTimeLine = (ImageView) layout.findViewById(R.id.share_wetchat_timeline);
		LinearLayout more = (LinearLayout) layout.findViewById(R.id.share_more_layout);
		TextView cancel = (TextView) layout.findViewById(R.id.share_cancel);
		TextView blank = (TextView) layout.findViewById(R.id.share_blank);
		
		// The extra share options are hidden, leaving the two WeChat targets plus cancel.
		more.setVisibility(View.GONE);

		imageChat.setOnClickListener(TabTicketFragment.this);
		imageTimeLine.setOnClickListener(TabTicketFragment.this);
		cancel.setOnClickListener(TabTicketFragment.this);
		blank.setOnClickListener(TabTicketFragment.this);

		mPopWindow = new PopupWindow(getActivity());
		mPopWindow.setContentView(layout);
		mPopWindow.setFocusable(true);// 设置允许获取焦点
		// The popup covers the whole window on a transparent background; together with outside
		// touch this lets taps outside its content dismiss it.
		mPopWindow.setOutsideTouchable(true);// 设置可以被外部触碰
		mPopWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.transparent));
		mPopWindow.setBackgroundDrawable(dw);
		
		// A popup built on this call is never already showing, so this always shows it at the
		// bottom of the title view.
		if (mPopWindow.isShowing()) {
			mPopWindow.dismiss();
		} else {
			mPopWindow.showAtLocation(mTitle, Gravity.BOTTOM, 0, 0);
			mPopWindow.update();
		}
		
	}
	
	private void shareToWeixin() {
		// Shows a long toast and stops when the WeChat package is not installed.
		if (!Util.checkIsInstalledApk(mContext, "com.tencent.mm")) {
			ToastUtil.showMessage(mContext,
					getResources().getString(R.string.share_wx_no_app),
					Toast.LENGTH_LONG);
		} else {
			// The WeChat API object is created on the first share and reused after that.
			if (mWeixinApi == null) {
				mWeixinApi = WXAPIFactory.createWXAPI(mContext,
						"YOUR_WX_APP_ID", true);
			}
			// A WeChat client too old for the API gets a toast and no share.
			if (!mWeixinApi.isWXAppSupportAPI()) {
				ToastUtil.showMessage(mContext,
						getResources().getString(
								R.string.share_wx_low_version),
						Toast.LENGTH_LONG);
			} else {
				mWeixinApi.registerApp("YOUR_WX_APP_ID");
				Bitmap temp = getWXShareBmp();
				String url = "http://www.busticket.example/static/common/html/share.html";
				// A share URL saved in PpApplication replaces the default page, appended to the
				// site base; an empty stored value keeps the default.
				if(!"".equals(PpApplication.getShareWxUrl(mContext))){
					url = "http://busticket.example/" + PpApplication.getShareWxUrl(mContext);
				}
				// Falls back to a text-only share when the share image could not be decoded.
				if (temp != null) {
					ShareUtil.sharePicWithText2Weixin(isTimeLine, mWeixinApi, temp,
							url, getResources().getString(R.string.share_coupon_text),
							getResources().getString(R.string.share_coupon_title));
				} else {
					ShareUtil.shareText2Weixin(isTimeLine, mWeixinApi,
							getResources().getString(R.string.share_coupon_text));
				}
			}
		}
	}
	//获取微信分享图片
	private Bitmap getWXShareBmp() {
		// decodeResource returns null if the drawable cannot be decoded, which makes shareToWeixin
		// send text only.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.common_share_coupon);
		return bitmap;
	}
}
