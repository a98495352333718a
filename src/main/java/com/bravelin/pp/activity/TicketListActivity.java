/*
 * Shows the user's tickets in a pull-to-refresh list and loads them from the server in pages of
 * mCount. A refresh (onRefresh) and a scroll to the bottom (onScroll) both go through initData and
 * getTicketList. The response handler then appends or replaces rows in mList and updates the
 * paging state. mIndex, mCurCount, isEnd and isRefreshing are shared between the scroll listener
 * and the handler, and together they decide whether another page may be requested. Tapping a row
 * opens TicketDetailActivity, and tapping a row's QR-code area opens LookImageActivity.
 */
package com.bravelin.pp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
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

import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.BaseTicket;
import com.bravelin.pp.parser.TicketListParser;
import com.bravelin.pp.util.DateUtil;
import com.bravelin.pp.util.ToastUtil;
import com.bravelin.pp.util.Util;
import com.bravelin.pp.view.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * [类介绍:车票列表]
 */
public class TicketListActivity extends BaseActivity implements View.OnClickListener,
		AbsListView.OnScrollListener, PullToRefreshListView.OnRefreshListener {

	private TextView mTitle;
	private ImageView mBack;
	private PullToRefreshListView mListView;
	private MyTicketListAdapter mAdapter;
	private List<BaseTicket> mList;
	/**
	 * Offset sent as "index": reset to 0 on refresh and advanced by the number of tickets each
	 * response brings.
	 */
	private int mIndex = 0;
	/**
	 * Page size sent as "rn"; onScroll only asks for more when the last page was exactly this
	 * size.
	 */
	private int mCount = 10;
	/**
	 * Size of the last page received; stays 0 until the first successful response, which keeps
	 * onScroll from loading.
	 */
	private int mCurCount = 0;
	private LinearLayout mFooterView;
	private TextView mFooterText;
	/**
	 * True when the next request should replace mList instead of appending to it.
	 */
	private boolean isRefresh = false;
	/**
	 * Set while a request is in flight so onScroll does not start a second one.
	 */
	private boolean isRefreshing = false;
	/**
	 * Set once a page comes back empty; only a refresh clears it.
	 */
	private boolean isEnd = false;
	private LayoutInflater mInflater;
	private LinearLayout mBlank;
	private ImageView mEmpty;
	/**
	 * Result map of the last parse; its "list" entry holds the tickets and it is cleared after
	 * use.
	 */
	private HashMap<String, Object> mHashMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_ticket);
		findViewById();
		initEvent();
		initView();
		// Starts the first load through the list's refresh path instead of calling initData
		// directly.
		mListView.fakeRefresh();
	}

	private void findViewById() {
		mTitle = (TextView) this.findViewById(R.id.text_title);
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		mListView = (PullToRefreshListView) findViewById(R.id.refresh_ticket_list);
		mBlank = (LinearLayout) findViewById(R.id.ticket_blank);
	}

	private void initEvent() {
		mBack.setOnClickListener(this);
	}

	private void initView() {
		mInflater = LayoutInflater.from(mContext);
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.tab_ticket));
		mFooterView = (LinearLayout) mInflater.inflate(R.layout.common_footer,
				null);
		mFooterText = (TextView) mFooterView
				.findViewById(R.id.common_footer_text);
		mListView.setOnScrollListener(this);
		mListView.setDividerHeight(0);
		mListView.setDivider(null);
		// The footer must be added before setAdapter, which follows below.
		mListView.addFooterView(mFooterView);
		mListView.setonRefreshListener(this);
		mListView.onRefreshComplete();
		mAdapter = new MyTicketListAdapter(mContext);
		mList = new ArrayList<BaseTicket>();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Subtracts one because the ticket list is read as if one row sits above the first
				// ticket in the list's positions. The footer row below the last ticket opens nothing.
				if (position >= 1 && position <= mList.size()) {
					intent2TicketDetail(mList.get(position - 1));
				}
				
			}
		});

	}

	protected void intent2TicketDetail(BaseTicket ticket) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("ticket", ticket);
		intent.putExtras(bundle);
		intent.setClass(mContext, TicketDetailActivity.class);
		startActivity(intent);
	}

	/**
	 * A refresh restarts paging from offset 0 and allows loading past a previous end again; a
	 * scroll load keeps both values.
	 */
	private void initData() {
		if (isRefresh == true) {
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
		// Captured so the handler uses the mode that was active when the request was sent, since
		// onScroll can change isRefresh before the response arrives.
		final boolean refresh = isRefresh;
		DabaHttpClient.getMyTickets(mContext, UrlConstants.DabaTicket.DABA_TICKET_LIST, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						try {
							mFooterText.setVisibility(View.GONE);
							if (refresh) {
								// Resetting here and adding mCurCount below leaves mIndex equal to
								// the ticket count. For example, a refresh returning 10 tickets
								// sets it to 10, so the next page asks from index 10.
								mIndex = 0;
								mListView.onRefreshComplete();
							}
							isRefreshing = false;
							// The body is decoded as GB2312. If that charset is unsupported, the
							// catch below leaves mList and the blank view unchanged.
							String str = new String(arg2, "GB2312");
							DabaLog.d("daba_line", "onSuccess+str+" + str);
							TicketListParser parser = new TicketListParser();
							mHashMap = parser.parse(str);
							if (mHashMap != null) {
								if (refresh) {
									mList.clear();
								}
								mList.addAll((List<BaseTicket>) mHashMap.get("list"));
								mCurCount = ((List<?>) mHashMap.get("list")).size();
								// An empty page marks the end, so onScroll stops requesting.
								if (mCurCount == 0 || mHashMap.get("list") == null) {
									isEnd = true;
								}
								mIndex += mCurCount;
								mAdapter.notifyDataSetChanged();
								if (!(mHashMap.isEmpty())) {
									mHashMap.clear();
								}
							}
							// Swaps between the list and the blank placeholder after each
							// successful response.
							dealBlankView();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						// Paging state is left as it was, so a later pull or scroll retries from
						// the same mIndex.
						isRefreshing = false;
						mFooterText.setVisibility(View.GONE);
						mListView.onRefreshComplete();
					}

				});
	}

	/**
	 * Shows mBlank instead of the list when there are no tickets.
	 */
	protected void dealBlankView() {
		if (mList == null || mList.size() == 0) {
			mListView.setVisibility(View.GONE);
			mBlank.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mBlank.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_bar_left:
			intent2Main();
			break;
		default:
			break;
		}

	}

	private void intent2Main() {
		Intent main = new Intent();
		main.setClass(mContext, MainActivity.class);
		startActivity(main);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Opens MainActivity and returns without calling super.onKeyDown, so the default back
		// handling of that call is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			intent2Main();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRefresh(PullToRefreshListView refreshView, boolean fake) {
		// Every pull is a full reload; initData resets mIndex and isEnd because of this flag.
		isRefresh = true;
		initData();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Loads the next page only when the last row is visible, the previous page was full, and
		// no request is running. For example, after 10 tickets the footer comes into view and
		// index 10 is requested. If a page returns 7 tickets, mCurCount becomes 7 and loading
		// stops.
		if ((firstVisibleItem + visibleItemCount >= totalItemCount)
				&& mCurCount == mCount && !isRefreshing && mCurCount != 0) {
			if (isEnd) {
				return;
			}
			// Append mode, with the footer text shown until the handler hides it.
			isRefresh = false;
			mFooterText.setVisibility(View.VISIBLE);
			initData();
		}

	}

	/**
	 * 车票列表适配器
	 */
	private class MyTicketListAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;

		public MyTicketListAdapter(Context context) {
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {// 得到item的总数
			// mList is created after setAdapter, so a null list counts as zero rows.
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {// 返回item项内容
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {// 返回item项的id
			return position;
		}

		/**
		 * Fills one ticket row, reusing convertView and its ViewHolder when the list recycles a
		 * row.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {// 返回每个item项的视图
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(
						R.layout.layout_ticket_frag_item, null);
				holder.mouth = (TextView) convertView
						.findViewById(R.id.ticket_mouth);
				holder.day = (TextView) convertView
						.findViewById(R.id.ticket_day);
				holder.time = (TextView) convertView
						.findViewById(R.id.ticket_time);
				holder.ampm = (TextView) convertView
						.findViewById(R.id.ticket_ampm);
				holder.lineStart = (TextView) convertView
						.findViewById(R.id.ticket_line_start);
				holder.lineEnd = (TextView) convertView
						.findViewById(R.id.ticket_line_end);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				holder.stateIcon = (ImageView) convertView
						.findViewById(R.id.state_icon);
				holder.erCode = (RelativeLayout) convertView
						.findViewById(R.id.ticket_ercode_rl);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// boardTime is in seconds and is multiplied by 1000 for DateUtil. Parts 1 to 4 of the
			// dash-split result are shown as month, day and hour:minute, so the result must have
			// at least five parts. An empty boardTime blanks the three fields, which also clears
			// text left over from a recycled row.
			if(!"".equals(mList.get(position).boardTime)){
				String time = DateUtil
						.getTimeBySecond24(Long.parseLong(mList.get(position).boardTime)*1000);
				String times[] = time.split("-");
				holder.mouth.setText(times[1]);
				holder.day.setText(times[2]);
				holder.time.setText(times[3] + ":" + times[4]);
			} else {
				holder.mouth.setText("");
				holder.day.setText("");
				holder.time.setText("");
			}
			
			holder.lineStart.setText(mList.get(position).startPoint);
			holder.lineEnd.setText(mList.get(position).endPoint);
			// The "verifiable" icon needs both status and verify to equal "1"; any other value
			// shows the other icon.
			if ("1".equals(mList.get(position).status)
					&& "1".equals(mList.get(position).verify)) {
				// 可验证
				holder.stateIcon.setImageResource(R.drawable.common_keyan);
			} else {
				// 不可验证
				holder.stateIcon.setImageResource(R.drawable.common_bukeyan);
			}
			// A new listener is set on every bind so a recycled row opens the QR image of its
			// current position.
			holder.erCode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without an image URL, a toast is shown instead of opening the viewer.
					if(!Util.isNull(mList.get(position).erCodeImgUrl)){
						Intent intent = new Intent();
						intent.setClass(mContext, LookImageActivity.class);
						intent.putExtra("imageUrl",mList.get(position).erCodeImgUrl);
						startActivity(intent);
					} else {
						ToastUtil.showMessage(mContext, "后台暂未上传该图片");
					}
					
					
				}
			});
			return convertView;
		}

	}

	/**
	 * Holds a row's child views, attached as the row's tag, so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		TextView mouth;
		TextView day;
		TextView time;
		TextView ampm;
		TextView lineStart;
		TextView lineEnd;
		ImageView stateIcon;
		TextView state;
		RelativeLayout bus;
		RelativeLayout erCode;
	}

}
