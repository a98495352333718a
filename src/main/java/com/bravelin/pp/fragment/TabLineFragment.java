/*
 * Shows a paged, pull-to-refresh list of bus lines fetched from the server, filtered by a morning
 * or evening period and by a district and street picked from two popup windows. onRefresh and
 * onScroll both go through initData to getLineList, whose response handler parses the GB2312 body,
 * appends tickets to mList and advances mIndex, the offset of the next page. The isRefresh flag
 * decides whether a response replaces the list or extends it. A period choice in the time popup,
 * or a street tap in the area popup, changes the request filters and then calls fakeRefresh on the
 * list. Tapping a line opens its schedule or its ticket purchase screen, depending on its shiftId.
 */
package com.bravelin.pp.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.pp.MySharePref;
import com.bravelin.pp.PpApplication;
import com.bravelin.pp.R;
import com.bravelin.pp.activity.BuyTicketActivity;
import com.bravelin.pp.activity.ScheduleActivity;
import com.bravelin.pp.activity.TicketDetailActivity;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.DistrictArea;
import com.bravelin.pp.data.LinePoint;
import com.bravelin.pp.data.LineTicket;
import com.bravelin.pp.parser.LineAreaParser;
import com.bravelin.pp.parser.LineFragmentParser;
import com.bravelin.pp.util.DateUtil;
import com.bravelin.pp.util.ToastUtil;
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

/**
 * Listens for its own tab and popup clicks, list scrolling for paging, and pull-to-refresh on the
 * line list.
 */
public class TabLineFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener, PullToRefreshListView.OnRefreshListener{
	private PullToRefreshListView mListView;
	private RelativeLayout mLeftLayou, mRightLayout;	
	private TextView mFooterText, mTitle, mRightText, mleftText, mrightText; 
	private View mleftLine, mrightLine;
	private ImageView mLeftBtn, mRightBtn, mleftIcon, mrightIcon;
	/**
	 * Rows shown by MyLineListAdapter; cleared on a refresh response and appended to on each page
	 * response.
	 */
	private List<LineTicket> mList;
	private LinearLayout mFooterView;
	
	private MyLineListAdapter mAdapter;
	/**
	 * Parser result for the latest response; only its "list" entry is read, and it is cleared
	 * after use.
	 */
	private HashMap<String, Object> mHashMap;	
	
	/* 区域选择弹出窗口 */
	private PopupWindow mPopWindowA;
	private ListView mAreaLeftList;
	private ListView mAreaRightList;
	/**
	 * Districts parsed from stored JSON, each with its own street list; it stays null until a
	 * non-empty stored value has been parsed.
	 */
	private List<DistrictArea> mAreaList;
	private MyLeftAdapter mLeftAdapter;
	private MyRightAdapter mRightAdapter;
	private LayoutInflater mInflater;
	
	/* 早晚班选择弹出窗口 */
	private PopupWindow mPopWindowT;
	
	private int mIndex = 0; //获取到数据的总行数 用于作为下一次请求的起点
	private int mCount = 10; // 每页加载的数量
	private int mCurCount = 0; // 本次加载到的数量
	/**
	 * True when the next response must replace the list (pull or fake refresh), false when it must
	 * extend it (scroll paging).
	 */
	private boolean isRefresh = false;
	/**
	 * Set while a request is in flight, so onScroll cannot start a second page load at the same
	 * time.
	 */
	private boolean isRefreshing = false;
	/**
	 * Set once a page comes back empty, which stops further scroll loading until a refresh clears
	 * it.
	 */
	private boolean isEnd = false;
	private boolean isMorning = true; //早班车或晚班车
	private boolean isLastMor = true; //上一次选择是否为早班车
	/**
	 * Index in mAreaList of the district highlighted in the area popup; the right list shows that
	 * district's streets.
	 */
	private int location = 0;
	/**
	 * Filter ids sent with each line request; both stay "0" until a street is tapped in the area
	 * popup.
	 */
	private String mCurDistrictId = "0";
	private String mCurStreetId = "0";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_line, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order matters: views must be found before listeners are attached, and resetParams
		// must set isMorning before initView picks the period label. fakeRefresh runs last, once
		// the adapter is in place.
		findViewById();
		initEvent();
		resetParams();
		initView(); 
		mListView.fakeRefresh();
	}
	
	/**
	 * Both flags start from the same DateUtil value, so the first period choice only reloads when
	 * it differs from the default.
	 */
	private void resetParams(){
		isMorning = DateUtil.getIsShowMoring();
		isLastMor = DateUtil.getIsShowMoring();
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
	
	private void findViewById(){
		// Views are looked up through the activity, which works here because the fragment's view
		// is attached by onActivityCreated.
		mListView = (PullToRefreshListView)getActivity().findViewById(R.id.pull_to_refresh);
		mLeftBtn = (ImageView)getActivity().findViewById(R.id.button_bar_left);
		mRightBtn = (ImageView)getActivity().findViewById(R.id.button_bar_right);
		mRightText = (TextView)getActivity().findViewById(R.id.button_bar_right_text);
		mTitle = (TextView)getActivity().findViewById(R.id.text_title);
		mLeftLayou = (RelativeLayout)getActivity().findViewById(R.id.tab_left_layou);
		mRightLayout = (RelativeLayout)getActivity().findViewById(R.id.tab_right_layou);
		mleftIcon = (ImageView)getActivity().findViewById(R.id.tab_left_icon);
		mleftText = (TextView)getActivity().findViewById(R.id.tab_left_text);
		mleftLine = (View)getActivity().findViewById(R.id.tab_left_line);
		mrightIcon  = (ImageView)getActivity().findViewById(R.id.tab_right_icon);
		mrightText  = (TextView)getActivity().findViewById(R.id.tab_right_text);
		mrightLine  = (View)getActivity().findViewById(R.id.tab_right_line);
		
		mRightText.setVisibility(View.VISIBLE);
		mLeftBtn.setVisibility(View.INVISIBLE);
		mRightBtn.setVisibility(View.INVISIBLE);
		// Shared by the footer inflation and both popup adapters.
		mInflater = LayoutInflater.from(mContext);
		mListView.setVerticalScrollBarEnabled(false);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData(){
		// A refresh restarts paging, so the request goes out with index 0 and any earlier
		// end-of-list state is dropped.
		if (isRefresh) {
			mIndex = 0;
			isEnd = false;
		}		
		isRefreshing = true;
		getLineList();
	}
	
	/**
	 * 加载线路列表
	 */
	private void getLineList(){
		RequestParams params = new RequestParams();
		// The server takes period 1 for morning lines and 2 for evening lines.
		if (isMorning) {
			params.put("period", 1);
		}else {
			params.put("period", 2);
		}
		params.put("street", mCurStreetId);
		params.put("district", mCurDistrictId);
		// Asks for mCount rows starting at row mIndex, e.g. rn=10 and index=20 for the third page.
		params.put("rn", mCount);
		params.put("index", mIndex);
		DabaHttpClient.getLinesDaba(mContext, UrlConstants.DabaLine.URL_LINE_ALLLIST, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					mFooterText.setVisibility(View.GONE);
					// A refresh response replaces the rows: the old list is cleared here before
					// the new page is appended below.
					if (isRefresh) {
						mIndex = 0;
						mListView.onRefreshComplete();
						mList.clear();
					}
					isRefreshing = false;
					
					if (arg2 != null) {
						// The response body is decoded as GB2312 before parsing.
						String str = new String(arg2, "GB2312");
						DabaLog.d("daba_line", "onSuccess+str+"+str);
						LineFragmentParser parser = new LineFragmentParser();
						mHashMap = parser.parse(str);
						if (mHashMap != null) {
							mList.addAll((List<LineTicket>) mHashMap.get("list"));
							mCurCount = ((List<LineTicket>) mHashMap.get("list")).size();
							// A page with no rows marks the end, so onScroll will not request
							// more.
							if (mCurCount == 0 || mHashMap.get("list") == null) {
								isEnd = true;
							}
							// Advances the offset by the rows received: two full pages of 10 leave
							// mIndex at 20.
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
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {
				// Clearing the flags on failure lets a later scroll or pull try again instead of
				// staying locked.
				isRefreshing = false;
				mFooterText.setVisibility(View.GONE);
				mListView.onRefreshComplete();
			}
		});
	}
	
	private void initEvent(){
		mRightText.setOnClickListener(this);
		mLeftLayou.setOnClickListener(this);
		mRightLayout.setOnClickListener(this);
	}
	
	private void initView(){
		mTitle.setText(getResources().getString(R.string.tab_line));
		mFooterView = (LinearLayout) mInflater.inflate(R.layout.common_footer, null);
		mFooterText = (TextView) mFooterView.findViewById(R.id.common_footer_text);
		// Sets the tab label from the period chosen by resetParams: the morning label when true,
		// the evening label otherwise.
		if (isMorning) {
			mleftText.setText("早班车");
		}else {
			mleftText.setText("晚班车");
		}
		
		mListView.setOnScrollListener(this);
		mListView.setDividerHeight(0);
		mListView.setDivider(null);
		// The footer holds the loading text that onScroll shows and the response handlers hide.
		mListView.addFooterView(mFooterView);
		mListView.setonRefreshListener(this);
		mListView.onRefreshComplete();
		
		mAdapter = new MyLineListAdapter(mContext);
		// Created after the adapter, but getCount treats a null mList as empty.
		mList = new ArrayList<LineTicket>();
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Row 0 of the list view is not backed by mList, so the data index is position -
				// 1. The header and footer rows open nothing.
				if (position >= 1 && position <= mList.size()) {
					if("0".equals(mList.get(position- 1).shiftId)){
						intent2Schedule(mList.get(position - 1).lineId);	
					}else{
						intent2BuyDetail(mList.get(position - 1).shiftId);
					}
				}
				// The analytics event is sent for every tap, header and footer rows included.
				MobclickAgent.onEvent(mContext, "item_line");
			}
		});
	}
	
	/**
	 * Opens the schedule screen for a line that has no concrete shift, passing its line id as
	 * "lineId".
	 */
	protected void intent2Schedule(String lineId) {
		Intent intent = new Intent();
		intent.putExtra("lineId", lineId);
		intent.setClass(mContext, ScheduleActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Opens the purchase screen for a specific shift, passing the id as "shiftId".
	 */
	protected void intent2BuyDetail(String shiftId) {
		Intent intent = new Intent();
		intent.putExtra("shiftId", shiftId);
		intent.setClass(mContext, BuyTicketActivity.class);
		startActivity(intent);
	}
	

	@Override
	public void onRefresh(PullToRefreshListView refreshView, boolean fake) {
		DabaLog.d("daba_line", "onRefresh");
		isRefresh = true;
		initData();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads the next page only when the last row is visible and the previous page was full,
		// e.g. 10 of 10 rows. A short page such as 4 rows means the end was reached, so scrolling
		// further requests nothing.
		if ((firstVisibleItem + visibleItemCount) >= totalItemCount
				&& mCurCount == mCount && !isRefreshing && mCurCount != 0 && !isEnd) {
			isRefresh = false;
			// Shows the footer's loading text while the page request runs; getLineList hides it
			// again on success or failure.
			mFooterView.setVisibility(View.VISIBLE);
			mFooterText.setVisibility(View.VISIBLE);
			initData();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pop_area_blank:
				if (mPopWindowA.isShowing()) {
					mPopWindowA.dismiss();
				}
			break;
			
			case R.id.pop_time_moring:
				if (mPopWindowT.isShowing()) {
					mPopWindowT.dismiss();
				}
				isMorning = true;
				// isLastMor holds the period of the loaded list, so the list only reloads when the
				// choice actually changes; picking the current period just closes the popup.
				if (!isLastMor) {
					mFooterView.setVisibility(View.GONE);
					// Scrolls back to the top and hides the paging footer before the reload, so
					// the new period's list starts clean.
					mListView.setSelection(0);
					mListView.fakeRefresh();
					isLastMor = true;
				}
				refreshTabView();
			break;
			
			case R.id.pop_time_night:
				if (mPopWindowT.isShowing()) {
					mPopWindowT.dismiss();
				}
				isMorning = false;
				if (isLastMor) {
					mFooterView.setVisibility(View.GONE);
					mListView.setSelection(0);
					mListView.fakeRefresh();
					isLastMor = false;
				}
				refreshTabView();
			break;
			
			case R.id.pop_time_blank:
				if (mPopWindowT.isShowing()) {
					mPopWindowT.dismiss();
				}
			break;
			
			// Closes the area popup first, so at most one of the two popups is open at a time.
			case R.id.tab_left_layou:
				if(mPopWindowA!=null){
					mPopWindowA.dismiss();
				}
				refreshTabView();
				showTimePopWindow();
				
			break;
			
			case R.id.tab_right_layou:
				if(mPopWindowT!=null){
					mPopWindowT.dismiss();
				}
				refreshTabView();
				showAreaPopWindow();
			break;
			
			case R.id.button_bar_right_text:
				// The ticket screen needs a logged-in user; otherwise a login prompt is shown.
				if (PpApplication.getIsLogin(mContext)) {
					intent2CheckTicket();
				}else {
					ToastUtil.showMessage(mContext, "登录才能查看凭证哦");
				}
				
				MobclickAgent.onEvent(mContext, "fast_ticket");				
			break;

			default:
			break;
		}
	}
	
	/**
	 * Keeps the left tab label in step with isMorning after every period change or popup open.
	 */
	private void refreshTabView(){
		if (isMorning) {
			mleftText.setText("早班车");
		}else {
			mleftText.setText("晚班车");
		}
	}
	
	private void intent2CheckTicket() {
		Intent intent = new Intent();
		intent.setClass(mContext, TicketDetailActivity.class);		
		getActivity().startActivity(intent);
		// Opens the ticket screen with a slide-in from the top.
		getActivity().overridePendingTransition(R.anim.activity_in_from_top, 0);
	}
	
	/**
	 * Builds a new period popup on each open, filling the screen below the left tab. Its three
	 * items route to onClick, and its dismiss listener resets the tab arrow and text colour.
	 */
	private void showTimePopWindow(){
		View layout;
		LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = mLayoutInflater.inflate(R.layout.common_pop_time, null);

		TextView moring = (TextView)layout.findViewById(R.id.pop_time_moring);
		TextView night = (TextView)layout.findViewById(R.id.pop_time_night);
		TextView blank = (TextView)layout.findViewById(R.id.pop_time_blank);
		
		moring.setOnClickListener(this);
		night.setOnClickListener(this);
		blank.setOnClickListener(this);
		
		mPopWindowT = new PopupWindow(getActivity());
		mPopWindowT.setContentView(layout);
		mPopWindowT.setFocusable(true);
		mPopWindowT.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
		mPopWindowT.setHeight(LinearLayout.LayoutParams.FILL_PARENT);

		// A background drawable is set on the window, here a transparent colour.
		ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.transparent));
		mPopWindowT.setBackgroundDrawable(dw);

		if (mPopWindowT.isShowing()) {
			mPopWindowT.dismiss();
			mleftIcon.setImageResource(R.drawable.arrow_down);
			mleftText.setTextColor(getResources().getColor(R.color.common_text_gray2));
		} else {// 没有显示的， 获取焦点，显示蒙版效果
			// While open, the left tab shows the up arrow and yellow text; the dismiss listener
			// below puts back the down arrow and gray text.
			mPopWindowT.showAsDropDown(mLeftLayou);
			mPopWindowT.update();
			mleftIcon.setImageResource(R.drawable.arrow_up_y);
			mleftText.setTextColor(getResources().getColor(R.color.common_text_yellow));
		}
		// 监听弹窗关闭
		mPopWindowT.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mleftIcon.setImageResource(R.drawable.arrow_down);
				mleftText.setTextColor(getResources().getColor(R.color.common_text_gray2));
			}
		});
		
		refreshTabView();
	}	
	
	/**
	 * Rebuilds the two-column area popup on each open, after re-reading the stored district data,
	 * so the newest saved JSON is shown.
	 */
	private void showAreaPopWindow(){
		parseAreaData();
		View layout;
		LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = mLayoutInflater.inflate(R.layout.common_pop_area, null);

		mAreaLeftList = (ListView)layout.findViewById(R.id.area_left_listview);
		mAreaRightList = (ListView)layout.findViewById(R.id.area_right_listview);
		TextView blank = (TextView)layout.findViewById(R.id.pop_area_blank);
	
		mLeftAdapter = new MyLeftAdapter();
		mRightAdapter = new MyRightAdapter();
		
		mAreaLeftList.setDividerHeight(0);
		mAreaRightList.setDividerHeight(0);
		mAreaLeftList.setAdapter(mLeftAdapter);
		mAreaRightList.setAdapter(mRightAdapter);
		
		blank.setOnClickListener(this);
		
		mPopWindowA = new PopupWindow(getActivity());
		mPopWindowA.setContentView(layout);
		mPopWindowA.setFocusable(true);
		mPopWindowA.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
		mPopWindowA.setHeight(LinearLayout.LayoutParams.FILL_PARENT);

		ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.transparent));
		mPopWindowA.setBackgroundDrawable(dw);

		// While open, the right tab shows the up arrow and yellow text; the dismiss listener
		// resets them.
		if (mPopWindowA.isShowing()) {
			mPopWindowA.dismiss();
			mrightIcon.setImageResource(R.drawable.arrow_down);
			mrightText.setTextColor(getResources().getColor(R.color.common_text_gray2));
		} else {// 没有显示的， 获取焦点，显示蒙版效果
			mPopWindowA.showAsDropDown(mRightLayout);
			mPopWindowA.update();
			mrightIcon.setImageResource(R.drawable.arrow_up_y);
			mrightText.setTextColor(getResources().getColor(R.color.common_text_yellow));
		}
		// 监听弹窗关闭
		mPopWindowA.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mrightIcon.setImageResource(R.drawable.arrow_down);
				mrightText.setTextColor(getResources().getColor(R.color.common_text_gray2));
			}
		});
		
		refreshTabView();
	}	
	
	/**
	 * Reads the district and street JSON from shared preferences under "lineAreaDataJson". An
	 * empty stored value leaves the previous mAreaList, possibly null, unchanged.
	 */
	private void parseAreaData(){
		LineAreaParser parser = new LineAreaParser();
		String data = MySharePref.getMySharedPreferences(mContext).getValue("lineAreaDataJson", "");
		if (!"".equals(data)) {
			mAreaList = parser.parse(data);
		}
	}

	/**
	 * Left column of the area popup: one row per district, with the row at location highlighted.
	 */
	private class MyLeftAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return (mAreaList == null) ? 0 : mAreaList.size();
		}

		@Override
		public Object getItem(int position) {
			return mAreaList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.common_pop_item, null);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);
				holder.poplayout = (RelativeLayout)convertView.findViewById(R.id.common_pop_rl);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.name.setText(mAreaList.get(position).name);
			// The selected district has no arrow and a title-coloured background; the other rows
			// keep the arrow and the normal item background.
			if (location == position) {
				holder.arrow.setVisibility(View.GONE);
				holder.poplayout.setBackgroundColor(getResources().getColor(R.color.common_title_bg));
			}else {
				holder.arrow.setVisibility(View.VISIBLE);
				holder.poplayout.setBackgroundColor(getResources().getColor(R.color.common_pop_item_bg));
			}
			holder.poplayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selecting a district only changes location; both adapters are notified so
					// the highlight moves and the right column swaps to that district's streets.
					location = position;
					mLeftAdapter.notifyDataSetChanged();
					mRightAdapter.notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
	}

	
	/**
	 * Right column of the area popup: the streets of the district at location. It shows no rows
	 * until area data has been parsed.
	 */
	private class MyRightAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return (mAreaList == null) ? 0 :mAreaList.get(location).mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mAreaList.get(location).mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.common_pop_item, null);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);
				holder.poplayout = (RelativeLayout)convertView.findViewById(R.id.common_pop_rl);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.arrow.setVisibility(View.GONE);
			
			holder.name.setText(mAreaList.get(location).mList.get(position).name);
			holder.poplayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The street and its parent district become the filters for the next request;
					// the popup closes and the list reloads with them.
					mCurStreetId = mAreaList.get(location).mList.get(position).streetId;
					mCurDistrictId = mAreaList.get(location).districtId;
					if (mPopWindowA.isShowing()) {
						mPopWindowA.dismiss();
					}
					
					// Hides the paging footer before the reload, as a period change does.
					mFooterView.setVisibility(View.GONE);
					mListView.fakeRefresh();
				}
			});
			
			return convertView;
		}
	}

	
	/**
	 * Shared by all three adapters: the first seven fields belong to line rows, the last three to
	 * popup rows.
	 */
	static class ViewHolder{
		ImageView arrowTip;
		TextView start;
		TextView end;
		TextView stops;
		TextView price;
		TextView priceOrg;
		LinearLayout layout;
		
		TextView name;
		ImageView arrow;
		RelativeLayout poplayout;
		
	}
	
	/**
	 * Binds each LineTicket in mList to a line row showing route ends, stop names and prices.
	 */
	private class MyLineListAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		public MyLineListAdapter(Context context) {
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return (mList == null) ? 0 : mList.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(
						R.layout.layout_line_frag_item, null);
				holder.start = (TextView) convertView.findViewById(R.id.start_name);
				holder.end = (TextView) convertView.findViewById(R.id.end_name);
				holder.stops = (TextView) convertView.findViewById(R.id.stop_points);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.priceOrg = (TextView) convertView.findViewById(R.id.price_org);
				holder.layout = (LinearLayout)convertView.findViewById(R.id.line_layout_item);
				holder.arrowTip = (ImageView)convertView.findViewById(R.id.line_arrow_tip);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			// Only an isFrequent value of "1" shows the tip arrow; any other value hides it, which
			// also resets recycled rows.
			if ("1".equals(mList.get(position).isFrequent)) {
				holder.arrowTip.setVisibility(View.VISIBLE);
			}else {
				holder.arrowTip.setVisibility(View.GONE);
			}
			
			holder.start.setText(mList.get(position).startPoint);
			holder.end.setText(mList.get(position).endPoint);
			
			StringBuilder builder  = new StringBuilder();
			// Each stop name is followed by "、", and the last one is cut off below, e.g. stops A
			// and B give "A、" then "A、B、", shown as "A、B".
			if (mList.get(position).mListPoint.size()>0) {
				for (LinePoint point : mList.get(position).mListPoint) {
					builder.append(point.name + "、");
				}
			}
			// 去掉末尾多余的分隔符
			String stops = builder.toString();
			holder.stops.setText(stops.length() > 0 ? stops.substring(0, stops.length()-1) : stops);
			
			if (!"".equals(mList.get(position).price)) {
				// Prices are stored as strings in hundredths and shown as a decimal, e.g. "350"
				// becomes "￥3.5"; an empty string shows nothing.
				holder.price.setText("￥" + Double.parseDouble(mList.get(position).price)/100);
			}else {
				holder.price.setText("");
			}
			
			if(!"".equals(mList.get(position).priceOrg)){
				holder.priceOrg.setText("￥" + Double.parseDouble(mList.get(position).priceOrg)/100);
				holder.priceOrg.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //加删除线
			}else {
				holder.priceOrg.setText("");
				// A recycled row may still have strike-through from an earlier item, so the flag
				// is cleared when there is no original price.
				holder.priceOrg.getPaint().setFlags(holder.priceOrg.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
		
			// Same routing as the list's item click: a shiftId of "0" opens the schedule, any
			// other value opens purchase. Here position already indexes mList directly.
			holder.layout.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if("0".equals(mList.get(position).shiftId)){
						intent2Schedule(mList.get(position).lineId);	
					}else{
						intent2BuyDetail(mList.get(position).shiftId);
					}
				}
			});
			return convertView;
		}
	}
	
}
