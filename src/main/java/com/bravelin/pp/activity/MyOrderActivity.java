/*
 * Shows a paged list of orders fetched from the personal-orders endpoint and opens a detail screen
 * for a tapped row. Pull-to-refresh calls onRefresh, which sets isRefresh and goes through
 * initData to getOrderList; reaching the bottom of the list takes the same path with isRefresh
 * false to append the next page. The response handler parses the body and either replaces or
 * appends to mList, which the adapter reads directly. It then advances the mIndex offset and
 * switches between the list and the blank view.
 */
package com.bravelin.pp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.Order;
import com.bravelin.pp.parser.OrderListParser;
import com.bravelin.pp.util.DateUtil;
import com.bravelin.pp.view.PullToRefreshListView;
import com.bravelin.pp.view.PullToRefreshListView.OnRefreshListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class MyOrderActivity extends BaseActivity implements OnClickListener,OnScrollListener,OnRefreshListener{


	private TextView mTitle;
	private ImageView mBack;
	private MyOrderListAdapter mAdapter;
	private List<Order> mList;
	private LayoutInflater mInflater;
	private PullToRefreshListView mListView;
	private LinearLayout mFooterView;
	private TextView mFooterText;
	private LinearLayout mBlank;
    private ImageView mEmpty;
	
	/**
	 * Offset sent as "index". It grows by each page's size and returns to 0 on refresh, so after
	 * two full pages of 10 it is 20.
	 */
	private int mIndex = 0;
	/**
	 * Page size sent as "rn". onScroll only loads more when the last page held exactly this many
	 * orders.
	 */
	private int mCount = 10;
	/**
	 * Size of the most recently parsed page; 0 until the first success.
	 */
	private int mCurCount = 0;
	/**
	 * Chooses between replacing mList (pull-to-refresh) and appending to it (load-more).
	 */
	private boolean isRefresh = false;
	/**
	 * True while a request is in flight, which stops onScroll from starting a second load-more.
	 */
	private boolean isRefreshing = false;
	/**
	 * Set when a page comes back empty or unparseable; only a refresh clears it.
	 */
	private boolean isEnd = false; //没有更多

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);
        findViewById();
        initEvent();
        initView();
        // Called after initView so that mList, mAdapter and the footer exist before any load
        // result touches them.
        mListView.fakeRefresh();
    }
	
    private void findViewById() {
		mTitle = (TextView) findViewById(R.id.text_title);
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		mListView = (PullToRefreshListView) findViewById(R.id.refresh_order_list);
		mBlank = (LinearLayout) findViewById(R.id.ticket_blank);	
	}
    
	private void initEvent() {
		mBack.setOnClickListener(this);
	}

	private void initView() {
		mInflater = LayoutInflater.from(mContext);
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.text_my_order));
		
		mFooterView = (LinearLayout) mInflater.inflate(R.layout.common_footer, null);
        mFooterText = (TextView) mFooterView.findViewById(R.id.common_footer_text);
        
        mListView.setOnScrollListener(this);
        mListView.setDividerHeight(0);
        mListView.setDivider(null);
        // The footer is added before setAdapter because older ListView versions reject footers
        // added after an adapter is set; its text is shown only during load-more.
        mListView.addFooterView(mFooterView);
		mListView.setonRefreshListener(this);
		mListView.onRefreshComplete();
		mAdapter = new MyOrderListAdapter(mContext);
		// Created after the adapter, which reads mList lazily and reports 0 rows while it is null.
		mList = new ArrayList<Order>();
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new OnItemClickListener() {
		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions are one ahead of mList, so position 1 maps to mList.get(0). The
				// pull-to-refresh header and the loading footer open nothing.
				if(position >= 1 && position <= mList.size()){
					intent2OrderDetail(mList.get(position-1).oid);
				}
			}
		});
	}
	
	/**
	 * Passes the order id under "oid", the key OrderDetailActivity reads in onCreate.
	 */
	protected void intent2OrderDetail(String oid) {
		Intent intent = new Intent();
		intent.setClass(mContext, OrderDetailActivity.class);
		intent.putExtra("oid", oid);
		startActivity(intent);
	}

	/**
	 * A refresh restarts from offset 0 and clears the end flag before fetching; the in-flight flag
	 * is raised before the request is sent.
	 */
	private void initData(){
    	if(isRefresh){
    		mIndex = 0;
    		isEnd = false;
    	}
    	isRefreshing = true;
    	getOrderList();
    }
    private void getOrderList(){
    	RequestParams params = new RequestParams();
    	params.put("rn",mCount);
    	params.put("index", mIndex);
    	
    	DabaLog.d("daba_line", "rn+"+mCount+",+mIndex+"+mIndex);
    	// Kept per request, so a load-more answered after a pull-to-refresh still appends.
    	final boolean refresh = isRefresh;
    	DabaHttpClient.getOrderList(mContext,UrlConstants.DabaPersonal.DABA_MY_ORDERS, params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				try {
					mFooterText.setVisibility(View.GONE);
					if(refresh){
						// Zeroes the offset again at response time, so a load-more that advanced
						// it meanwhile does not shift the restarted count.
						mIndex=0;
						mListView.onRefreshComplete();
					}
					isRefreshing = false;
					// The body is decoded as GB2312; only the encoding failure is caught here, so
					// other exceptions from parsing escape the handler.
					String str=new String(responseBody,"GB2312");
					DabaLog.d("daba_line", "onSuccess+str+"+str);
					OrderListParser parser = new OrderListParser();
					List<Order> mOrders = new ArrayList<Order>();
					// The empty list created above is replaced by whatever parse returns, possibly
					// null.
					mOrders = parser.parse(str);
					if(mOrders!=null){
						if(refresh){
							mList.clear();
						}
						mList.addAll(mOrders);
						
						// A full page of 10 at offset 0 makes mIndex 10 and leaves load-more
						// possible. A page of 4 sets mCurCount 4, which no longer equals mCount
						// and stops paging. A page of 0 also sets isEnd.
						mCurCount = mOrders.size();
						if(mCurCount == 0)
							isEnd = true;
						mIndex = mIndex + mCurCount;
						mAdapter.notifyDataSetChanged();
					}else{
						// An unparseable response ends paging but leaves the shown orders in
						// place.
						isEnd = true;
					}
					
					// Runs for null results too, so an empty first load shows the blank view.
					dealBlankView();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// Offset and counts stay untouched on failure, so the next qualifying scroll
				// requests the same page again.
				isRefreshing = false;
				mFooterText.setVisibility(View.GONE);
				mListView.onRefreshComplete();
			}
		});
    }
    
    protected void dealBlankView() {
		if(mList != null&&mList.size()!=0){
			mListView.setVisibility(View.VISIBLE);
			mBlank.setVisibility(View.GONE);
		}else{
			mListView.setVisibility(View.GONE);
			mBlank.setVisibility(View.VISIBLE);
		}
	}
    
    

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_bar_left:
				onBackPressed();
				break;
		default:
			break;
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// The count totalItemCount includes the header and footer rows. Load-more fires once the
		// last visible row reaches it, the previous page was full (10), no request is pending and
		// the end has not been reached.
		if ((firstVisibleItem + visibleItemCount >= totalItemCount) && mCurCount == mCount && isRefreshing == false && mCurCount != 0 && !isEnd) {
            isRefresh = false;
            mFooterText.setVisibility(View.VISIBLE);
            initData();
        }
	}
	
	@Override
	public void onRefresh(PullToRefreshListView view,boolean fakeRefresh) {
		isRefresh = true;
		initData();
	}
	
	private class MyOrderListAdapter extends BaseAdapter{

		private LayoutInflater mLayoutInflater;
		
		public MyOrderListAdapter(Context context) {
			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// Guards the window before initView assigns mList.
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
			ViewHolder holder;
			// Inflates and caches views only for new rows; recycled rows reuse the holder stored
			// in their tag.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.layout_my_order_item, null);
				
				holder.orderId = (TextView) convertView.findViewById(R.id.order_id);
				holder.orderTip = (TextView) convertView.findViewById(R.id.order_tip);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.dateTip  = (TextView) convertView.findViewById(R.id.date_tip);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.state = (TextView) convertView.findViewById(R.id.state);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Restored on every bind because a recycled row may still be INVISIBLE from an
			// unlabeled stage.
			holder.state.setVisibility(View.VISIBLE);
			holder.orderId.setText(mList.get(position).oid);
			if(!"".equals(mList.get(position).createtime)){
				// createtime is in seconds and is multiplied by 1000 for milliseconds. The
				// formatted text is split on "-" and six parts are read; a non-numeric value
				// throws NumberFormatException.
				String[] time = DateUtil.getTimeBySecond24(Long.parseLong(mList.get(position).createtime)*1000).split("-");
				holder.date.setText(time[0]+"年"+time[1]+"月"+time[2]+"日"+"  "+time[3]+":"+time[4]+":"+time[5]);
			}else{
				holder.date.setText("");
			}
			if(!"".equals(mList.get(position).price)){
				// Price is in cents: "1250" becomes 12.5 and shows as ￥12.5, since Double's string
				// form drops the trailing zero.
				holder.price.setText("￥"+Double.parseDouble(mList.get(position).price)/100);
			}else{
				holder.price.setText("");
			}
			// Only status "1" uses stage to pick the label: "1" shows cancelled, "40" paid, "20"
			// awaiting ticketing, and any other stage shows no label. Any other status shows cancelled.
			if("1".equals(mList.get(position).status)){
				if("1".equals(mList.get(position).stage)){
					holder.state.setText("已取消");
					holder.state.setGravity(Gravity.CENTER);
					holder.state.setTextColor(getResources().getColor(R.color.white));
					holder.state.setBackgroundResource(R.drawable.common_bg_grey);
				}else if("40".equals(mList.get(position).stage)){
					holder.state.setText("已支付");
					holder.state.setGravity(Gravity.CENTER);
					holder.state.setTextColor(getResources().getColor(R.color.common_btn_green));
					holder.state.setBackgroundResource(R.drawable.common_border_green);
				}else if("20".equals(mList.get(position).stage)){
					holder.state.setText("待出票");
					holder.state.setGravity(Gravity.CENTER);
					holder.state.setTextColor(getResources().getColor(R.color.common_btn_green));
					holder.state.setBackgroundResource(R.drawable.common_border_green);
				}else{
					holder.state.setVisibility(View.INVISIBLE);
				}
			}else{
				holder.state.setText("已取消");
				holder.state.setGravity(Gravity.CENTER);
				holder.state.setTextColor(getResources().getColor(R.color.white));
				holder.state.setBackgroundResource(R.drawable.common_bg_grey);
			}
			return convertView;
		}
		
	}
	
    /**
     * Holds one row's text views so that getView can rebind without repeated lookups.
     */
    static class ViewHolder {	
    	TextView orderId;	
    	TextView orderTip;
    	TextView date;
    	TextView dateTip;
    	TextView price;	
    	TextView state;
    }
}
