/*
 * Lists the schedules of one route, with the route id taken from the "lineId" extra. onCreate
 * binds views, gives the adapter an empty list and then requests the schedule list; the parser's
 * map yields the route under "route" and the schedules under "schedules". On success the header
 * shows the start, end and stops on the way, and the adapter is refreshed. On a failed request or
 * an empty result the blank layout is shown. mScheList is shared by the response callback, the
 * adapter and both click handlers, and tapping a row or its buy button opens BuyTicketActivity
 * with that schedule's id.
 */
package com.bravelin.pp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.LineTicket;
import com.bravelin.pp.data.Schedule;
import com.bravelin.pp.parser.ScheduleParser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 班次列表
 * */
public class ScheduleActivity extends BaseActivity implements View.OnClickListener{

	private ImageView mBack;
	private TextView mTitle;
	private RelativeLayout mLoading;
	private RelativeLayout mBlank;
	private TextView mStart;//起点名称
	private TextView mEnd;//终点名称
	private TextView mStops;//途经站名称
	private ListView mListView;
	private MyAdapter mAdapter;
	private LineTicket mTicket;
	private List<Schedule> mScheList = null;
	private String lineId = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);
		// The starting intent must carry extras holding "lineId"; this value is later sent as
		// route_id.
		lineId = getIntent().getExtras().getString("lineId");
		findViewById();
		initEvent();
		initView();
		// The fetch runs last because its callbacks use mAdapter and the views set up by the calls
		// above.
		initData();
	}

	private void initData(){
		getScheduleList();
	}
	
	/**
	 *班次列表
	 */
	private void  getScheduleList(){
		// The loading layout stays visible until one of the two callbacks hides it.
		mLoading.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("route_id", lineId);
		DabaHttpClient.getScheList(mContext, UrlConstants.DabaLine.URL_SCHE_LIST, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] data,
					Throwable arg3) {
				try {
					mLoading.setVisibility(View.GONE);
					mBlank.setVisibility(View.VISIBLE);
					if(data != null){
						String dataBack = new String(data, "GB2312");
						DabaLog.d("daba_line", "onFailure+data+" + dataBack);
					}
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] data) {
				mLoading.setVisibility(View.GONE);
				try {
					String dataBack = new String(data, "GB2312");
					DabaLog.d("daba_line", "onSuccess+data+" + dataBack);
					ScheduleParser parser = new ScheduleParser();
					Map<String, Object> mMap = new HashMap<String, Object>();
					mMap = parser.parse(dataBack);
					// A null map is treated as no result: the blank layout is shown, and the
					// previous list and header are left as they were.
					if(mMap == null){
						mBlank.setVisibility(View.VISIBLE);
						return;
					}
					mTicket = (LineTicket)mMap.get("route");
					// The parsed list replaces mScheList by reference and may be null, which is
					// why the adapter checks for null.
					mScheList = (List<Schedule>) mMap.get("schedules");
					if(mScheList == null || mScheList.size() == 0 || mTicket == null){
						mBlank.setVisibility(View.VISIBLE);
						// The adapter is notified here too, so rows from an earlier list
						// disappear; a null list gives a count of 0.
						mAdapter.notifyDataSetChanged();
					}else{
						refreshViews();
						mAdapter.notifyDataSetChanged();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}	
			}

			
		});
	}
	
	private void initEvent(){
		mBack.setOnClickListener(this);
	}
	
	private void initView(){
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.schedule));
		// Starts with an empty list so the adapter can draw before the response arrives.
		mScheList = new ArrayList<Schedule>();
		mAdapter = new MyAdapter(mContext);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes mScheList directly, matching the order the adapter draws.
				intent2Detail(mScheList.get(position).scheId);
			}
		});
	}
	
	private void findViewById(){
		
		mTitle = (TextView)findViewById(R.id.text_title);
		mBack = (ImageView)findViewById(R.id.button_bar_left);
		mLoading = (RelativeLayout)findViewById(R.id.loading_layout);
		mBlank = (RelativeLayout)findViewById(R.id.blank_layout);
		mStart = (TextView)findViewById(R.id.sche_start_name);
		mEnd = (TextView)findViewById(R.id.sche_end_name);
		mStops = (TextView)findViewById(R.id.sche_stop_name);
		mListView = (ListView)findViewById(R.id.sche_listview);
	}

	private void refreshViews(){
		if(mTicket == null || mScheList == null || mScheList.size() == 0){
			return;
		}
		mStart.setText(mTicket.startPoint);
		mEnd.setText(mTicket.endPoint);
		StringBuilder builder = new StringBuilder();
		if(mTicket.mListPoint != null && mTicket.mListPoint.size() != 0){
			for(int i = 0; i<mTicket.mListPoint.size(); ++i){
				// Each stop name is followed by "、", so stops A and B build "A、B、", which the step
				// below trims to "A、B".
				builder.append(mTicket.mListPoint.get(i).name + "、");
			}
		}
		// drop the trailing separator, if any
		if(builder.length() > 0){
			mStops.setText(builder.toString().substring(0, builder.toString().length() - 1));
		}else{
			mStops.setText("");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_bar_left:
				onBackPressed();
				break;
		}
	}
	
	protected void intent2Detail(String scheId){
		Intent intent = new Intent();
		intent.putExtra("shiftId", scheId);
		intent.setClass(mContext, BuyTicketActivity.class);
		startActivity(intent);
	}
	private class MyAdapter extends BaseAdapter{

		private LayoutInflater mLayoutInflater;
		public MyAdapter(Context context){
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
		@Override
		public int getCount() {
			// A null list, as left by a response without schedules, reports zero rows instead of
			// throwing.
			return mScheList == null ? 0 : mScheList.size();
		}

		@Override
		public Object getItem(int position) {
			return mScheList == null ? null : mScheList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The row layout is inflated only for a new view. Its child views are cached in a
			// ViewHolder stored as the tag, and a recycled view reuses that holder instead of
			// looking the children up again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.layout_sche_list_item, null);
				holder.name = (TextView)convertView.findViewById(R.id.sche_item_name);
				holder.startTime = (TextView)convertView.findViewById(R.id.sche_item_start_time);
				holder.endTime = (TextView)convertView.findViewById(R.id.sche_item_end_time);
				holder.buy = (TextView)convertView.findViewById(R.id.sche_item_buy);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(mScheList.get(position).name);
			holder.startTime.setText(mScheList.get(position).startTime);
			holder.endTime.setText(mScheList.get(position).endTime);
			// A new listener is set on every bind, so a recycled row's buy button always opens the
			// schedule at the position the row now shows.
			holder.buy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					intent2Detail(mScheList.get(position).scheId);
				}
			});
			return convertView;
		}
	}
	
	/**
	 * Static, so holders keep no reference to the activity.
	 */
	static class ViewHolder {
		TextView name;
		TextView startTime;
		TextView endTime;
		TextView buy;
    }
}
