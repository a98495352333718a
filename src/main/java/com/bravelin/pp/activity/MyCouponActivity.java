/*
 * Lists the user's coupons page by page in a pull-to-refresh list, in one of two modes chosen by
 * the type extra. Type 0 shows all coupons; any other value lets the user pick a usable coupon and
 * returns its id and fee to the caller. A pull calls onRefresh, which resets paging, and reaching
 * the list bottom after a full page loads the next page through onScroll. Both paths share
 * getCouponList, whose callback replaces or appends rows in mList, advances mIndex and sets isEnd.
 * The adapter renders straight from mList.
 */
package com.bravelin.pp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import com.bravelin.pp.MySharePref;
import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.Coupon;
import com.bravelin.pp.parser.CouponListParser;
import com.bravelin.pp.util.DateUtil;
import com.bravelin.pp.util.ToastUtil;
import com.bravelin.pp.view.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 我的优惠券
 * @ClassName: MyCouponActivity
 */

public class MyCouponActivity extends BaseActivity implements View.OnClickListener,AbsListView.OnScrollListener,PullToRefreshListView.OnRefreshListener{
	
	private TextView mTitle;
	private ImageView mBack;
	private PullToRefreshListView mListView;
	private RelativeLayout mBlank;
	private ImageView mEmpty;
	
	private LayoutInflater mInflater;
	private LinearLayout mFooterView;
	private TextView mFooterText;
	private MyCouponListAdapter mAdapter;
	private List<Coupon> mList;
	
	/**
	 * Offset sent as index: the number of coupons already loaded, e.g. 0 at first and 10 after a
	 * full first page.
	 */
	private int mIndex = 0;
	/**
	 * Page size sent as rn. A page returning exactly this many items is what lets onScroll ask for
	 * another.
	 */
	private int mCount = 10;	
	/**
	 * Size of the most recent page; 0 or any value below mCount stops further loading on scroll.
	 */
	private int mCurCount = 0;		
	/**
	 * isRefresh chooses between replacing and appending for the next request, isRefreshing blocks
	 * overlapping load-more requests, and isEnd is set once an empty or null page arrives.
	 */
	private boolean isRefresh = false;
	private boolean isRefreshing = false;
	private boolean isEnd = false;
	private int type; //全部或可用
	private String mCouponUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_coupon);
		// Read before initView, which picks the title from it. Type 0 also resets the
		// isHasNewCoupon preference to 0.
		type = getIntent().getIntExtra("type",0);
		if(type == 0){
			mCouponUrl = UrlConstants.DabaPersonal.DABA_MY_COUPON;
			MySharePref.getMySharedPreferences(mContext).setIntValue("isHasNewCoupon",0);
		}else{
			mCouponUrl = UrlConstants.DabaPersonal.DABA_MY_AVACOUPON;
		}
		findViewById();
		initEvent();
		initView();
		// The first page is requested through the list's own refresh call rather than by calling
		// initData directly.
		mListView.fakeRefresh();
	}

	private void findViewById(){
		mTitle = (TextView) findViewById(R.id.text_title);
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		mListView = (PullToRefreshListView) findViewById(R.id.refresh_coupon_list);
		mBlank = (RelativeLayout) findViewById(R.id.ticket_blank);
		
	}
	
	private void initEvent(){
		mBack.setOnClickListener(this);
	}
	
	private void initView(){
		mInflater = LayoutInflater.from(mContext);
		mBack.setVisibility(View.VISIBLE);
		if(type == 0){
			mTitle.setText(getResources().getString(R.string.text_my_coupon));
		}else{
			mTitle.setText(getResources().getString(R.string.text_select_coupon));
		}
		mFooterView = (LinearLayout) mInflater.inflate(R.layout.common_footer,null);
		mFooterText = (TextView) mFooterView.findViewById(R.id.common_footer_text);
		mListView.setOnScrollListener(this);
		mListView.setDividerHeight(0);
		mListView.setDivider(null);
		mListView.addFooterView(mFooterView);
		mListView.setonRefreshListener(this);
		mListView.onRefreshComplete();
		mAdapter = new MyCouponListAdapter(mContext);
		mList = new ArrayList<Coupon>();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row positions are shifted by one, so coupon i is at position i + 1. Position 0
				// and the footer after the last coupon are therefore ignored.
				if(position >= 1 && position <= mList.size()){
					// Taps only act in select mode. A status "1" coupon is returned with RESULT_OK
					// and the screen closes; any other status shows a toast.
					if(type != 0){
						if("1".equals(mList.get(position - 1).status)){
							Intent intent = new Intent();
							intent.putExtra("couponId", mList.get(position - 1).coupon_id);
							intent.putExtra("fee", mList.get(position - 1).fee);
							setResult(RESULT_OK,intent);
							onBackPressed();
						}else{
							ToastUtil.showMessage(mContext,"请选择可用的优惠券");
						}
					}
				}
			}
		});
	}	
	
	protected void intent2OrderDetail(String orderId){
		Intent intent = new Intent();
		intent.setClass(mContext,OrderDetailActivity.class);
		intent.putExtra("oid",orderId);
		startActivity(intent);
	}
	
	/**
	 * A refresh restarts from offset 0 and clears isEnd, while load-more keeps the current offset.
	 */
	private void initData(){
		if(isRefresh){
			mIndex = 0;
			isEnd = false;
		}
		isRefreshing = true;
		getCouponList();
	}
	
	private void getCouponList(){
		RequestParams params = new RequestParams();
		params.put("rn", mCount);
		params.put("index",mIndex);
		DabaLog.d("daba_line","rn+" + mCount + ",+mIndex+" + mIndex);
		// Captured now because a later onRefresh or onScroll can change isRefresh before this
		// reply arrives, and the callback must act in the mode the request was sent with.
		final boolean refresh = isRefresh;
		DabaHttpClient.getCouponList(mContext, mCouponUrl, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try{
					mFooterText.setVisibility(View.GONE);
					if(refresh){
						// On a refresh the index restarts at 0 before the new page size is added
						// below, so after a 10-item refresh mIndex is 10.
						mIndex = 0;
						mListView.onRefreshComplete();
					}
					isRefreshing = false;
					String str = new String(responseBody,"GB2312");
					DabaLog.d("daba_line","onSuccess+str+" + str);
					CouponListParser parser = new CouponListParser();
					List<Coupon> coupons = new ArrayList<Coupon>();
					coupons = parser.parse(str);
					// A null result is treated as the end of the data: isEnd is set and mList is
					// left as it was, even on a refresh.
					if(coupons != null){
						if(refresh){
							mList.clear();
						}
						mList.addAll(coupons);
						mCurCount = coupons.size();
						// An empty page marks the end. A short non-empty page does not set isEnd,
						// but onScroll still stops because mCurCount is below mCount.
						if(mCurCount == 0){
							isEnd = true;
						}
						mIndex += mCurCount;
						mAdapter.notifyDataSetChanged();
					}else{
						isEnd = true;
					}
					// The blank layout replaces the list whenever mList is empty after the reply.
					dealBlankView();
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Failure leaves the paging state untouched, so the same offset is requested again
				// by the next pull or bottom scroll.
				isRefreshing = false;
				mFooterText.setVisibility(View.GONE);
				mListView.onRefreshComplete();
			}
		});
	}
	
	protected void dealBlankView(){
		if(mList == null || mList.size() == 0){
			mListView.setVisibility(View.GONE);
			mBlank.setVisibility(View.VISIBLE);
		}else{
			mListView.setVisibility(View.VISIBLE);
			mBlank.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.button_bar_left:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshListView refreshView, boolean fake) {
		isRefresh = true;
		initData();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// This check holds on every scroll callback once the last row, footer included, is
		// visible; the conditions below keep it to one request per full page. For example, after
		// two pages of 10, mIndex is 20; a page of 3 then sets mCurCount to 3 and no further
		// request follows.
		if(firstVisibleItem + visibleItemCount >= totalItemCount){
			if(mCurCount == mCount && !isRefreshing && mCurCount != 0 && !isEnd){
				isRefresh = false;
				mFooterText.setVisibility(View.VISIBLE);
				initData();
			}
		}
	}
	
	
	/**
	 * Renders straight from the activity's mList, so notifyDataSetChanged must follow any change
	 * to that list.
	 */
	private class MyCouponListAdapter extends BaseAdapter {
		
		private LayoutInflater mLayoutInflater;

		public MyCouponListAdapter(Context context) {
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.layout_my_coupon_item,null);
				viewHolder.name =(TextView) convertView.findViewById(R.id.coupon_name);
				viewHolder.time = (TextView) convertView.findViewById(R.id.coupon_time);
				viewHolder.line = (ImageView) convertView.findViewById(R.id.coupon_line);
				viewHolder.state = (TextView) convertView.findViewById(R.id.coupon_state);
				viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.coupon_layout);
				// Child views are cached in the row's tag, so recycled rows skip the findViewById
				// lookups.
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// endTime is in seconds and is multiplied by 1000 to give milliseconds for DateUtil.
			// Only the first three '-'-separated fields of the result are shown.
			if(!"".equals(mList.get(position).endTime)){
				String[] time = DateUtil.getTimeBySecond24(Long.parseLong(mList.get(position).endTime) * 1000).split("-");
				viewHolder.time.setText("有效期至 " + time[0] + "-" + time[1] + "-" + time[2]);
			}else{
				viewHolder.time.setText("");
			}
			if(!"".equals(mList.get(position).fee)){
				// The cast binds before the division, so the fee is truncated to an int and then
				// integer-divided by 100: "550" becomes 550 / 100 = 5.
				int fee = (int) (Double.parseDouble(mList.get(position).fee)) / 100;
				viewHolder.name.setText(fee + "元代金券");
			}else{
				viewHolder.name.setText("");
			}
			// Status "1" is styled as usable, "2" as used, and anything else as expired. Each
			// branch sets every colour and drawable, so a recycled row keeps nothing from its
			// previous coupon.
			if("1".equals(mList.get(position).status)){
				viewHolder.state.setText("通用券");
				viewHolder.state.setTextColor(getResources().getColor(R.color.common_text_gray2));
				viewHolder.name.setTextColor(getResources().getColor(R.color.common_text_yellow));
				viewHolder.time.setTextColor(getResources().getColor(R.color.common_text_gray));
				viewHolder.layout.setBackgroundResource(R.drawable.common_bg_write);
				viewHolder.line.setImageResource(R.drawable.common_coupon_line_gray);
			}else if("2".equals(mList.get(position).status)){
				viewHolder.state.setText("已使用");
				viewHolder.state.setTextColor(getResources().getColor(R.color.common_btn_gray));
				viewHolder.name.setTextColor(getResources().getColor(R.color.common_btn_gray));
				viewHolder.time.setTextColor(getResources().getColor(R.color.common_btn_gray));
				viewHolder.layout.setBackgroundResource(R.drawable.common_bg_write);
				viewHolder.line.setImageResource(R.drawable.common_coupon_line_gray);
			}else{
				viewHolder.state.setText("已过期");
				viewHolder.state.setTextColor(getResources().getColor(R.color.common_btn_gray));
				viewHolder.name.setTextColor(getResources().getColor(R.color.common_btn_gray));
				viewHolder.time.setTextColor(getResources().getColor(R.color.common_btn_gray));
				viewHolder.layout.setBackgroundResource(R.drawable.common_bg_write);
				viewHolder.line.setImageResource(R.drawable.common_coupon_line_gray);
			}
			return convertView;
		}
	}

	/**
	 * Holds one row's child views and is stored as that row's tag by getView.
	 */
	static class ViewHolder {
		TextView name;
		TextView time;
		ImageView line;
		TextView state;
		LinearLayout layout;
	}
}
