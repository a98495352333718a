/*
 * Shows a paged list of bus lines loaded from the server, filtered by a morning or evening period
 * and by a district and street. A pull or fake refresh resets the offset and replaces the list,
 * and scrolling to the bottom appends the next page while the last page came back full. Two popup
 * windows pick the period and the area; each choice updates the request fields and tab labels,
 * then reloads through fakeRefresh. The flags mIndex, mCurCount, isEnd, isRefresh and isRefreshing
 * are shared between the request callback and the scroll and refresh listeners. Tapping a row
 * opens either a schedule or ticket purchase, depending on its shiftId.
 */
package com.bravelin.pp.activity;

import android.annotation.SuppressLint;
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
 * The activity is its own click, scroll and refresh listener, so onClick dispatches by view id for
 * the title bar, both tab headers and the popup contents.
 */
public class LineListActivity extends BaseActivity implements View.OnClickListener,
		AbsListView.OnScrollListener, PullToRefreshListView.OnRefreshListener {

	private PullToRefreshListView mListView;
	private LinearLayout mFooterView;
	private TextView mFooterText;
	private MyLineListAdapter mAdapter;
	private ImageView mLeftBtn;
	private ImageView mRightBtn;
	private LayoutInflater mInflater;
	private TextView mTitle;
	/**
	 * Holds the rows shown. A refresh clears it on success and a load-more appends to it; it is
	 * created in initView, so it is null before that.
	 */
	private List<LineTicket> mList;
	private HashMap<String, Object> mHashMap;
	/**
	 * Offset of the next page sent as "index". It grows by the size of each returned page, so
	 * after two full pages of 10 it is 20.
	 */
	private int mIndex = 0;
	/**
	 * Page size sent as "rn". It is also compared with mCurCount in onScroll to tell whether
	 * another page may exist.
	 */
	private int mCount = 10;
	/**
	 * Number of rows in the most recent page returned.
	 */
	private int mCurCount = 0;
	/**
	 * True when the current request is a pull refresh whose result replaces the list, false for a
	 * load-more whose result is appended.
	 */
	private boolean isRefresh = false;
	/**
	 * True while a request is in flight, which stops onScroll from starting a second one.
	 */
	private boolean isRefreshing = false;
	private boolean isEnd = false;
	
	//检票信息
	private TextView mRightText;
	
	//下拉菜单
	private ImageView mleftIcon;
	private TextView mleftText;
	private View mleftLine;
	private RelativeLayout mLeftLayou;
	private PopupWindow mPopWindowT;
	/**
	 * isMorning is the period to request; isLastMor is the period of the list now loaded, so
	 * picking the same period again does not reload.
	 */
	private boolean isMorning = true;
	private boolean isLastMor = true;

	private ImageView mrightIcon;
	private TextView mrightText;
	private View mrightLine;
	private RelativeLayout mRightLayout;
	private PopupWindow mPopWindowA;

	private ListView mAreaLeftList;
	private ListView mAreaRightList;
	private MyLeftAdapter mLeftAdapter;
	private MyRightAdapter mRightAdapter;
	/**
	 * Index into mAreaList of the district highlighted in the left popup list; the right list
	 * shows that district's streets.
	 */
	private int location = 0;
	private List<DistrictArea> mAreaList;
	/**
	 * Both ids start as "0" and are sent unchanged until a street is picked in the area popup.
	 */
	private String mCurDistrictId = "0";
	private String mCurStreetId = "0";
	
	/**
	 * Text shown on the right tab header, set from the chosen street or district.
	 */
	private String mAreaTitle = "区域";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tab_line);
		// Views must be found before initEvent attaches listeners, and resetParams must run before
		// initView reads isMorning for the tab label. initView creates the list and adapter before
		// the refresh is requested.
		findViewById();
		initEvent();
		resetParams();
		initView();
		mListView.fakeRefresh();
	}
	
	private void resetParams(){
		// Both flags start from the same value, so the first period pick is compared against the
		// period actually loaded.
		isMorning  = DateUtil.getIsShowMoring();
		isLastMor = DateUtil.getIsShowMoring();
		mIndex = 0;
		mCurCount = 0;
		isEnd = false;
	}

	@SuppressLint("ResourceAsColor")
	private void findViewById() {
		mListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh);
		mLeftBtn = (ImageView) findViewById(R.id.button_bar_left);
		mRightBtn = (ImageView) findViewById(R.id.button_bar_right);
		mRightText = (TextView) findViewById(R.id.button_bar_right_text);
		mTitle = (TextView) findViewById(R.id.text_title);

		// tab Control
		mLeftLayou = (RelativeLayout) findViewById(R.id.tab_left_layou);
		mRightLayout = (RelativeLayout) findViewById(R.id.tab_right_layou);
		mleftIcon = (ImageView) findViewById(R.id.tab_left_icon);
		mleftText = (TextView) findViewById(R.id.tab_left_text);
		mleftLine = (View) findViewById(R.id.tab_left_line);
		mrightIcon = (ImageView) findViewById(R.id.tab_right_icon);
		mrightText = (TextView) findViewById(R.id.tab_right_text);
		mrightLine = (View) findViewById(R.id.tab_right_line);

		mRightText.setVisibility(View.VISIBLE);
		mLeftBtn.setVisibility(View.VISIBLE);
		mRightBtn.setVisibility(View.INVISIBLE);
		mInflater = LayoutInflater.from(mContext);
		mListView.setVerticalScrollBarEnabled(false);
	}

	private void initData() {
		// A refresh starts again from the first page and clears the end marker.
		if(isRefresh){
			mIndex = 0;
			isEnd = false;
		}
		// Set before the request is sent so a scroll event during the wait cannot fire a duplicate
		// load.
		isRefreshing = true;
		getLineList();
	}

	private void getLineList() {
		RequestParams params = new RequestParams();
		// The period is sent as 1 for morning and 2 otherwise.
		if (isMorning) {
			params.put("period", 1);
		} else {
			params.put("period", 2);
		}
		params.put("street", mCurStreetId);
		params.put("district", mCurDistrictId);
		// Paging is by offset: with a page size of 10, the third page is requested with rn 10 and
		// index 20.
		params.put("rn", mCount);
		params.put("index", mIndex);
		DabaHttpClient.getLinesDaba(mContext, UrlConstants.DabaLine.URL_LINE_ALLLIST, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							mFooterText.setVisibility(View.GONE);
							// The list is cleared here on success rather than when the request
							// starts, so old rows stay visible until new ones arrive.
							if(isRefresh){
								mIndex = 0;
								mListView.onRefreshComplete();
								mList.clear();
							}
							isRefreshing = false;
							if (null != arg2) {

								// The response bytes are decoded as GB2312; if that charset is
								// unsupported, the exception is caught below and nothing is shown.
								String str = new String(arg2, "GB2312");
								DabaLog.d("daba_line", "onSuccess+str+" + str);
								LineFragmentParser mLineFrgParser = new LineFragmentParser();

								mHashMap = mLineFrgParser.parse(str);
								if (null != mHashMap) {
									mList.addAll((List<LineTicket>) mHashMap.get("list"));
									mCurCount = ((List<LineTicket>) mHashMap.get("list")).size();
									if(mCurCount == 0 || mHashMap.get("list") == null  ){
										isEnd = true;
									}
									// For example, with mIndex at 10, a full page of 10 moves it
									// to 20. A page of 4 moves it to 14, and onScroll then stops
									// loading because 4 differs from mCount.
									mIndex = mIndex + mCurCount;
									
									DabaLog.d("daba_line", "mList+size+" + mList.size());
									mAdapter.notifyDataSetChanged();
									// The map is emptied after its list is copied into mList.
									if(!mHashMap.isEmpty()){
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
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						// On failure the list is left as it was, but the in-flight flag, footer
						// text and refresh indicator are all cleared so the user can try again.
						isRefreshing = false;
						mFooterText.setVisibility(View.GONE);
						mListView.onRefreshComplete();
					}
				});
	}

	private void initEvent() {
		mRightText.setOnClickListener(this);
		mLeftLayou.setOnClickListener(this);
		mRightLayout.setOnClickListener(this);
		mLeftBtn.setOnClickListener(this);
	}

	@SuppressLint("ResourceAsColor")
	private void initView() {
		//下拉选项卡
		mTitle.setText(getResources().getString(R.string.tab_line));
		
		// The footer holds the loading text shown during a load-more; it is added to the list
		// below.
		mFooterView = (LinearLayout) mInflater.inflate(
				R.layout.common_footer, null);
		mFooterText = (TextView) mFooterView
				.findViewById(R.id.common_footer_text);
		
		if(isMorning){
			mleftText.setText("早班车");
		}else{
			mleftText.setText("晚班车");
		}
		
		mListView.setOnScrollListener(this);
		mListView.setDividerHeight(0);
		mListView.setDivider(null);
		mListView.addFooterView(mFooterView);
		mListView.setonRefreshListener(this);
		mListView.onRefreshComplete();
		mAdapter = new MyLineListAdapter(mContext);
		// The adapter is built before mList exists, which is covered by the null guard in its
		// getCount.
		mList = new ArrayList<LineTicket>();
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The click position is one ahead of the mList index; the header and footer rows
				// open nothing. A shiftId of "0" opens the line's schedule, and any other value
				// opens ticket purchase for that shift.
				if(arg2 >= 1 && arg2 <= mList.size()){
					if("0".equals(mList.get(arg2-1).shiftId)){
						intent2Schedule(mList.get(arg2-1).lineId);
					}else{
						intent2BuyDetail(mList.get(arg2-1).shiftId);
					}
				}
				
				// The analytics event is logged for every item click, including the header and
				// footer rows.
				MobclickAgent.onEvent(mContext, "item_line");
			}
		});
	}

	/**
	 * Opens the schedule screen for a row whose shiftId is "0", passing its lineId.
	 */
	protected void intent2Schedule(String lineId) {
		Intent intent = new Intent();
		intent.putExtra("lineId", lineId);
		intent.setClass(mContext, ScheduleActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens ticket purchase for a row with a real shift, passing its shiftId.
	 */
	protected void intent2BuyDetail(String shiftId) {
		Intent intent = new Intent();
		intent.putExtra("shiftId", shiftId);
		intent.setClass(mContext, BuyTicketActivity.class);
		startActivity(intent);
	}

	@Override
	public void onRefresh(PullToRefreshListView refreshView,
			boolean fake) {
		DabaLog.d("daba_line", "onRefresh");
		// Every refresh, whether real or fake, runs in replace mode, so initData resets the offset
		// and the result replaces the list.
		isRefresh = true;
		initData();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// This fires once the last row is visible. Another page is requested only if the last page
		// was full, nothing is in flight and the end was not reached. A first page of 10 rows
		// triggers a load, but a page of 7 does not.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			if (mCurCount == mCount && !isRefreshing && mCurCount != 0 && !isEnd) {
				isRefresh = false;
				// The footer's loading text is hidden again by the success or failure callback.
				mFooterView.setVisibility(View.VISIBLE);
				mFooterText.setVisibility(View.VISIBLE);
				initData();
			}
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
			// The list is reloaded only when the period actually changes: it scrolls to the top,
			// hides the footer and fakes a refresh. The tab label is updated in either case.
			if(!isLastMor){
				mFooterView.setVisibility(View.GONE);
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
			if(isLastMor){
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
		case R.id.tab_left_layou:
			// Opening one tab's popup first dismisses the other tab's popup.
			if (mPopWindowA != null) {
				mPopWindowA.dismiss();
				
			}
			refreshTabView();
			showTimePopWindow();
			break;
		case R.id.tab_right_layou:
			if (mPopWindowT != null) {
				mPopWindowT.dismiss();
			}
			refreshTabView();
			showAreaPopWindow();
			break;
		case R.id.button_bar_left:
			onBackPressed();
			break;
		case R.id.button_bar_right_text:
			// Viewing the ticket needs a logged-in user; otherwise a toast is shown instead.
			if (PpApplication.getIsLogin(mContext)) {
				intent2CheckTicket();
			}else{
				ToastUtil.showMessage(mContext, "登录才能查看凭证哦");
			}
			MobclickAgent.onEvent(mContext, "fast_ticket");
			break;
		default:
			break;
		}
	}

	/**
	 * Syncs both tab header labels from isMorning and mAreaTitle; it is called after every popup
	 * or filter change.
	 */
	private void refreshTabView(){
			if(isMorning){
				mleftText.setText("早班车");
			}else{
				mleftText.setText("晚班车");
			}
		mrightText.setText(mAreaTitle);
	}
	private void intent2CheckTicket() {
		Intent intent = new Intent();
		intent.setClass(mContext, TicketDetailActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_in_from_top, 0);
	}
	
	/**
	 * Builds a new time popup on each call and replaces the previous mPopWindowT. It shows the
	 * popup under the left tab, highlights the tab, and resets the tab styling when the popup is
	 * dismissed.
	 */
	private void showTimePopWindow() {
		// 一个自定义的布局，作为显示的内容
		View contentView = ((LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.common_pop_time, null);
		TextView txtMoring = (TextView) contentView.findViewById(R.id.pop_time_moring);
		TextView txtNight = (TextView) contentView.findViewById(R.id.pop_time_night);
		TextView txtBlank = (TextView) contentView.findViewById(R.id.pop_time_blank);
		txtMoring.setOnClickListener(this);
		txtNight.setOnClickListener(this);
		txtBlank.setOnClickListener(this);
		mPopWindowT = new PopupWindow(LineListActivity.this);

		mPopWindowT.setContentView(contentView);
		// 使其聚集
		mPopWindowT.setFocusable(true);
		mPopWindowT.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopWindowT.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.transparent));
		// 点back键和其他地方使其消失,设置了这个才能触发OnDismisListener
		mPopWindowT.setBackgroundDrawable(dw);
		if (mPopWindowT.isShowing()) {
			mPopWindowT.dismiss();
			mleftIcon.setImageResource(R.drawable.arrow_down);
			mleftText.setTextColor(getResources().getColor(R.color.common_text_gray2));
		} else {
			mPopWindowT.showAsDropDown(mLeftLayou);
			mPopWindowT.update();
			mleftIcon.setImageResource(R.drawable.arrow_up_y);
			mleftText.setTextColor(getResources().getColor(R.color.common_text_yellow));
		}
		// The listener restores the left tab however the popup closes, whether by back, an outside
		// touch or an option click.
		mPopWindowT.setOnDismissListener(new PopupWindow.OnDismissListener() {
			// 在dismiss中恢复箭头和文字颜色
			public void onDismiss() {
				mleftIcon.setImageResource(R.drawable.arrow_down);
				mleftText.setTextColor(getResources().getColor(R.color.common_text_gray2));
			}
		});
		refreshTabView();
	}

	@SuppressLint("ResourceAsColor")
	private void showAreaPopWindow() {
		// 一个自定义的布局，作为显示的内容
		parseAreaData();
		View contentView = ((LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.common_pop_area, null);
		mAreaLeftList = (ListView) contentView.findViewById(R.id.area_left_listview);
		mAreaRightList = (ListView) contentView.findViewById(R.id.area_right_listview);
		// Clicks on the blank area go to onClick, which only dismisses the popup.
		View blankView = (TextView) contentView.findViewById(R.id.pop_area_blank);
		
		mLeftAdapter = new MyLeftAdapter();
		mRightAdapter = new MyRightAdapter();
		
		mAreaLeftList.setDividerHeight(0);
		mAreaRightList.setDividerHeight(0);
		
		mAreaLeftList.setAdapter(mLeftAdapter);
		mAreaRightList.setAdapter(mRightAdapter);
		
		blankView.setOnClickListener(this);
		mPopWindowA = new PopupWindow(LineListActivity.this);

		mPopWindowA.setContentView(contentView);
		// 使其聚集
		mPopWindowA.setFocusable(true);
		mPopWindowA.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopWindowA.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.transparent));
		// 点back键和其他地方使其消失,设置了这个才能触发OnDismisListener
		mPopWindowA.setBackgroundDrawable(dw);
		if (mPopWindowA.isShowing()) {
			mPopWindowA.dismiss();
			mrightIcon.setImageResource(R.drawable.arrow_down);
			mrightText.setTextColor(getResources().getColor(R.color.common_text_gray2));
		} else {
			mPopWindowA.showAsDropDown(mRightLayout);
			mPopWindowA.update();
			mrightIcon.setImageResource(R.drawable.arrow_up_y);
			mrightText.setTextColor(getResources().getColor(R.color.common_text_yellow));
		}
		mPopWindowA.setOnDismissListener(new PopupWindow.OnDismissListener() {
			// 在dismiss中恢复箭头和文字颜色
			public void onDismiss() {
				mrightIcon.setImageResource(R.drawable.arrow_down);
				mrightText.setTextColor(getResources().getColor(R.color.common_text_gray2));
			}
		});
		refreshTabView();
	}

	private void parseAreaData() {
		LineAreaParser mParser = new LineAreaParser();
		String jsonStr = MySharePref.getMySharedPreferences(mContext).getValue("lineAreaDataJson", "");
		// If nothing is stored, mAreaList keeps its previous value. When that value is null, both
		// area adapters report zero rows.
		if(!"".equals(jsonStr)){
			mAreaList = mParser.parse(jsonStr);
		}
	}
	
	/**
	 * Reads the activity's mList directly, so notifyDataSetChanged after each page is enough to
	 * redraw.
	 */
	private class MyLineListAdapter extends BaseAdapter{

		private LayoutInflater mLayoutInflater; 
		
		public MyLineListAdapter(Context context){
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder mViewHolder;
			if(convertView == null){
				mViewHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.layout_line_frag_item, null);
				mViewHolder.start = (TextView) convertView.findViewById(R.id.start_name);
				mViewHolder.end = (TextView) convertView.findViewById(R.id.end_name);
				mViewHolder.stops = (TextView) convertView.findViewById(R.id.stop_points);
				mViewHolder.price = (TextView) convertView.findViewById(R.id.price);
				mViewHolder.priceOrg = (TextView) convertView.findViewById(R.id.price_org);
				mViewHolder.layout = (LinearLayout) convertView.findViewById(R.id.line_layout_item);
				mViewHolder.arrowTip = (ImageView) convertView.findViewById(R.id.line_arrow_tip);
				
				convertView.setTag(mViewHolder);
			}else{
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			
			// A tip arrow is shown only when isFrequent is "1"; it is hidden otherwise because row
			// views are recycled.
			if("1".equals(mList.get(position).isFrequent)){
				mViewHolder.arrowTip.setVisibility(View.VISIBLE);
			}else{
				mViewHolder.arrowTip.setVisibility(View.GONE);
			}
			
			mViewHolder.start.setText(mList.get(position).startPoint);
			mViewHolder.end.setText(mList.get(position).endPoint);
			// Stop names are joined with a separator after each name, and the trailing one is cut
			// below, so stops A and B give "A、B".
			StringBuilder builder = new StringBuilder();
			if(mList.get(position).mListPoint.size() > 0){
				for(LinePoint point : mList.get(position).mListPoint){
					builder.append(point.name+"、");
				}
			}
			// 去掉末尾的分隔符
			String stops = builder.toString();
			mViewHolder.stops.setText(stops.length() > 0 ? stops.substring(0, stops.length()-1) : stops);
			
			// Prices are stored in hundredths, so "1250" is shown as ￥12.5; an empty price leaves
			// the text blank.
			if(!"".equals(mList.get(position).price)){
				mViewHolder.price.setText("￥" + Double.parseDouble(mList.get(position).price)/100);
			}else{
				mViewHolder.price.setText("");
			}
			
			if(!"".equals(mList.get(position).priceOrg)){
				mViewHolder.priceOrg.setText("￥" + Double.parseDouble(mList.get(position).priceOrg)/100);
				// The original price is struck through. The flag is removed in the empty case
				// because a recycled view may still carry it.
				mViewHolder.priceOrg.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			}else{
				mViewHolder.priceOrg.setText("");
				mViewHolder.priceOrg.getPaint().setFlags(mViewHolder.priceOrg.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
			
			// Clicks on the row's inner layout follow the same shiftId rule as the list click.
			// Here position is the adapter index, with no header offset.
			mViewHolder.layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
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
	
	/**
	 * The left popup list shows the districts and highlights the one at location.
	 */
	private class MyLeftAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mAreaList == null ? 0 : mAreaList.size();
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
			ViewHolder mViewHolder;
			if(convertView == null){
				mViewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.common_pop_item, null);
				mViewHolder.name = (TextView) convertView.findViewById(R.id.name);
				mViewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				mViewHolder.poplayout = (RelativeLayout) convertView.findViewById(R.id.common_pop_rl);
				
				convertView.setTag(mViewHolder);
			}else{
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			
			mViewHolder.name.setText(mAreaList.get(position).name);
			// The selected district shows no arrow and uses the title background; the others show
			// an arrow and the plain popup background.
			if(location == position){
				mViewHolder.arrow.setVisibility(View.GONE);
				mViewHolder.poplayout.setBackgroundColor(getResources().getColor(R.color.common_title_bg));
			}else{
				mViewHolder.arrow.setVisibility(View.VISIBLE);
				mViewHolder.poplayout.setBackgroundColor(getResources().getColor(R.color.common_pop_item_bg));
			}
			mViewHolder.poplayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Choosing a district redraws both lists, so the right list switches to that
					// district's streets.
					location = position;
					mLeftAdapter.notifyDataSetChanged();
					mRightAdapter.notifyDataSetChanged();
				}
			});
			
			return convertView;
		}

	}
	
	/**
	 * The right popup list shows the streets of the district at location.
	 */
	private class MyRightAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mAreaList == null ? 0 :mAreaList.get(location).mList.size();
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
			ViewHolder mViewHolder;
			if(convertView == null){
				mViewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.common_pop_item, null);
				mViewHolder.name = (TextView) convertView.findViewById(R.id.name);
				mViewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				mViewHolder.poplayout = (RelativeLayout) convertView.findViewById(R.id.common_pop_rl);
				
				convertView.setTag(mViewHolder);
			}else{
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			mViewHolder.arrow.setVisibility(View.GONE);
			mViewHolder.name.setText(mAreaList.get(location).mList.get(position).name);
			mViewHolder.poplayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Picking a street sets both filter ids, closes the popup, updates the tab
					// title and reloads the list through a fake refresh.
					mCurStreetId = mAreaList.get(location).mList.get(position).streetId;
					mCurDistrictId = mAreaList.get(location).districtId;
					if (mPopWindowA.isShowing()) {
						mPopWindowA.dismiss();
					}
					mFooterView.setVisibility(View.GONE);
					// Title rule: a street other than the first uses the street name. The first
					// entry of any district but the first uses the district name, and the first
					// entry of the first district restores the default title. For example,
					// location 2 with position 0 gives the district name.
					if(position != 0){
						mAreaTitle = mAreaList.get(location).mList.get(position).name;
					}else {
						if(location != 0 && position == 0){
							mAreaTitle = mAreaList.get(location).name;
						}else{
							mAreaTitle = "区域";
						}
					}
					refreshTabView();
					mListView.fakeRefresh();
				}
			});
			return convertView;
		}

	}
	
	/**
	 * Shared by all three adapters. The first seven fields serve line rows; arrow, name and
	 * poplayout serve popup rows.
	 */
	static class ViewHolder{
		TextView start;
		TextView end;
		TextView stops;
		TextView price;
		TextView priceOrg;
		ImageView arrowTip;
		LinearLayout layout;
		
		ImageView arrow;
		TextView name;
		RelativeLayout poplayout;
	}
}
