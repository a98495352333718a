/*
 * Shows the tickets of one order, identified by the "oid" intent extra, as a list. Pull-to-refresh
 * calls onRefresh, which sets isRefresh and runs initData and getOrderDetail; that method posts
 * the oid to the order-detail endpoint. The parsed Order's ticket list fills mList, which the
 * adapter reads, and the screen then shows either the list or the blank view. Load-more triggers
 * only after a fetch returned exactly 100 tickets. The request carries only oid, so mIndex is
 * tracked but never sent.
 */
package com.bravelin.pp.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.LineTicket;
import com.bravelin.pp.data.Order;
import com.bravelin.pp.parser.OrderDetailParser;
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

public class OrderDetailActivity extends BaseActivity implements OnClickListener,OnScrollListener,OnRefreshListener{


	private TextView mTitle;
	private ImageView mBack;
	private MyOrderListAdapter mAdapter;
	private List<LineTicket> mList;
	private LayoutInflater mInflater;
	private PullToRefreshListView mListView;
	private LinearLayout mFooterView;
	private TextView mFooterText;
	private LinearLayout mBlank;
    private ImageView mEmpty;
	
	private int mIndex = 0;
	/**
	 * Threshold for load-more: the previous response must have held exactly this many tickets.
	 */
	private int mCount = 100;
	private int mCurCount = 0;
	private boolean isRefresh = false;
	private boolean isRefreshing = false;
	/**
	 * Replaced in onCreate by the intent extra, which is null if the caller did not supply "oid".
	 */
	private String oid = "";
	/**
	 * Last parsed order, kept in a field; only its ticket list is displayed.
	 */
	private Order mOrder;
	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // Read before initView and the first refresh so that the request has the id.
        oid = getIntent().getStringExtra("oid");
        findViewById();
        initEvent();
        initView();
        mListView.fakeRefresh();
    }
	
    private void findViewById() {
		mTitle = (TextView) findViewById(R.id.text_title);
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		mListView = (PullToRefreshListView) findViewById(R.id.refresh_order_detail);
		mBlank = (LinearLayout) findViewById(R.id.ticket_blank);	
	}
    
	private void initEvent() {
		mBack.setOnClickListener(this);
	}

	private void initView() {
		mInflater = LayoutInflater.from(mContext);
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.text_order_detail));
		
		mFooterView = (LinearLayout) mInflater.inflate(R.layout.common_footer, null);
        mFooterText = (TextView) mFooterView.findViewById(R.id.common_footer_text);
        
        mListView.setOnScrollListener(this);
        mListView.setDividerHeight(0);
        mListView.setDivider(null);
        mListView.addFooterView(mFooterView);
		mListView.setonRefreshListener(this);
		mListView.onRefreshComplete();
		mAdapter = new MyOrderListAdapter(mContext);
		mList = new ArrayList<LineTicket>();
		mListView.setAdapter(mAdapter);
		
		
	}

	private void initData(){
    	// Unlike the order list, there is no end flag to reset; paging stops only through the
    	// mCurCount check.
    	if(isRefresh){
    		mIndex = 0;
    	}
    	isRefreshing = true;
    	getOrderDetail();
    }
    private void getOrderDetail(){
    	RequestParams params = new RequestParams();
    	params.put("oid",oid);
    	DabaHttpClient.getOrderDetail(mContext,UrlConstants.DabaPay.DABA_ORDER_DETAIL, params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				try {
					mFooterText.setVisibility(View.GONE);
					// Reads the isRefresh field at response time rather than a per-request copy,
					// so replace or append follows whichever request started last.
					if(isRefresh){
						mIndex=0;
						mListView.onRefreshComplete();
					}
					isRefreshing = false;
					String str=new String(responseBody,"GB2312");
					DabaLog.d("daba_line", "onSuccess+str+"+str);
					OrderDetailParser parser = new OrderDetailParser();

					mOrder = parser.parse(str);
					if(mOrder!=null){
						if(isRefresh){
							mList.clear();
						}
						// Appends the order's tickets. A refresh returning 3 tickets leaves mList
						// with 3, mCurCount 3 and mIndex 3, which disables load-more.
						mList.addAll(mOrder.mList);
						mCurCount = mOrder.mList.size();
						mIndex = mIndex + mCurCount;
						mAdapter.notifyDataSetChanged();
					}
					dealBlankView();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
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
		// Same bottom-of-list test as the order list, without an end flag. A full 100-ticket
		// response followed by another full one keeps appending.
		if ((firstVisibleItem + visibleItemCount >= totalItemCount) && mCurCount == mCount && isRefreshing == false && mCurCount != 0 ) {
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
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.layout_my_order_detail_item, null);
				
				holder.orderId = (TextView) convertView.findViewById(R.id.order_id);
				holder.orderTip = (TextView) convertView.findViewById(R.id.order_tip);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.dateTip  = (TextView) convertView.findViewById(R.id.date_tip);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.distance = (TextView) convertView.findViewById(R.id.distance);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// The distance field is hidden on every ticket row.
			holder.distance.setVisibility(View.INVISIBLE);
			// Relabels the shared row layout for tickets: the id slot shows the line name and the
			// date slot shows boarding time.
			holder.orderTip.setText("车次");
			holder.orderId.setText(mList.get(position).lineName);
			holder.dateTip.setText("上车时间");
			if(!"".equals(mList.get(position).boardTime)){
				// boardTime is in seconds and converted to milliseconds. Only the first three "-"
				// separated parts are shown, joined with dots.
				String[] time = DateUtil.getTimeBySecond24(Long.parseLong(mList.get(position).boardTime)*1000).split("-");
				holder.date.setText(time[0]+"."+time[1]+"."+time[2]);
			}else{
				holder.date.setText("");
			}
			if(!"".equals(mList.get(position).price)){
				// Cents converted to yuan, as on the order list: "800" shows as ￥8.0.
				holder.price.setText("￥"+Double.parseDouble(mList.get(position).price)/100);
			}else{
				holder.price.setText("");
			}
			
			return convertView;
		}
		
	}
	
    /**
     * Caches the ticket row's text views in the row's tag for reuse when rows are recycled.
     */
    static class ViewHolder {	
    	TextView orderId;	
    	TextView orderTip;
    	TextView date;
    	TextView dateTip;
    	TextView distance;
    	TextView price;	
    }
}
