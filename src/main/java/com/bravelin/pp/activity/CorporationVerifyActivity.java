/*
 * Lets the user register a company email address and send a verification request. On start it
 * fetches the list of companies and shows the first one's suffix after "@"; the suffix text and
 * arrow open a dropdown to pick another, and the sure button posts the chosen corp_id with the
 * typed prefix. The list, the chosen index and the popup are shared between the network callbacks,
 * the adapter and the click handler. The "type" intent extra decides whether a skip button shows,
 * and whether success or skipping opens MainActivity or only finishes. All responses are decoded
 * as GB2312 before parsing or logging.
 */
package com.bravelin.pp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.CorpInfoData;
import com.bravelin.pp.parser.BaseParser;
import com.bravelin.pp.parser.CorpVerifyParser;
import com.bravelin.pp.util.DensityUtil;
import com.bravelin.pp.util.ToastUtil;
import com.bravelin.pp.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class CorporationVerifyActivity extends BaseActivity implements OnClickListener {
	private TextView mTitle;
	private ImageView mBack;
	private EditText mUsername;
	private TextView mSuffex;
	private TextView mSure;
	private ImageView mArrow;
	private RelativeLayout mLoading;
	private RelativeLayout mBlank;
	private RelativeLayout mSuffexLayout;

	private TextView mPass;
	/**
	 * Filled by checkName from the edit text and sent as mail_prefix.
	 */
	private String username = "";
	
	private PopupWindow mPopWindow;
	private MyAdapter mAdapter;
	/**
	 * Starts as an empty list in initView, then is replaced by the parser result, which may be
	 * null.
	 */
	private List<CorpInfoData> mCorpList = null;
	/**
	 * Index into mCorpList of the chosen company, changed only by a tap on a popup row.
	 */
	private int itemPos = 0;
	private ListView mListView;

	/**
	 * Read from the "type" extra, 0 when absent; 0 shows the skip button and sends the user to
	 * MainActivity after skipping or a successful request.
	 */
	private int type = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_corporation);
		type = getIntent().getIntExtra("type",0);
		// Views are looked up first because initEvent and initView use them, and initView creates
		// mAdapter before any popup can be opened.
		findViewById();
		initEvent();
		initView();
		initData();
	}

	private void initData() {
		getCorpList();
	}

	private void getCorpList() {
		mLoading.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		DabaHttpClient.getCorpList(mContext, UrlConstants.DabaAccount.DABA_CORPORATION_LIST, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				mLoading.setVisibility(View.GONE);
				String data;
				try {
					// If decoding throws, only the stack trace is printed and the loading layout
					// is already hidden.
					data = new String(arg2,"GB2312");
					DabaLog.d("daba_account", "onSuccess+data+"+data);
					CorpVerifyParser parser = new CorpVerifyParser();
					mCorpList = parser.parse(data);
					// For a list whose entry 0 has suffex "corp.com", the label becomes
					// "@corp.com"; itemPos is 0 here unless a row was tapped earlier.
					if(mCorpList == null || mCorpList.size() == 0){
						mBlank.setVisibility(View.VISIBLE);
					}
					else
						mSuffex.setText("@"+mCorpList.get(itemPos).suffex);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				// Any failure shows the blank layout; the body is logged only when the server sent
				// one.
				mLoading.setVisibility(View.GONE);
				mBlank.setVisibility(View.VISIBLE);
				String data;
				try {
					if(arg2 != null){
						data = new String(arg2,"GB2312");
						DabaLog.d("daba_account", "onFailure+data+"+data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initEvent() {
		mBack.setOnClickListener(this);
		mSure.setOnClickListener(this);
		mPass.setOnClickListener(this);
		mArrow.setOnClickListener(this);
		mSuffex.setOnClickListener(this);
	}
	
	private void initView() {
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.corporation_verify));
		mCorpList = new ArrayList<CorpInfoData>();
		mAdapter = new MyAdapter(mContext);
		if(type == 0){
			mPass.setVisibility(View.VISIBLE);
		}else{
			mPass.setVisibility(View.GONE);
		}
	}

	private void findViewById() {
		mTitle = (TextView) this.findViewById(R.id.text_title);
		mBack = (ImageView) this.findViewById(R.id.button_bar_left);
		mUsername = (EditText) this.findViewById(R.id.user_name);
		mSuffex = (TextView) this.findViewById(R.id.user_suffix);
		mSure = (TextView) this.findViewById(R.id.sure);
		mPass = (TextView) this.findViewById(R.id.pass);
		mArrow = (ImageView) this.findViewById(R.id.user_suffix_arrow);
		mLoading = (RelativeLayout) this.findViewById(R.id.loading_layout);
		mBlank = (RelativeLayout) this.findViewById(R.id.blank_layout);
		mSuffexLayout = (RelativeLayout) this.findViewById(R.id.suffex_layout);
	}
 
	private void verify() {
		RequestParams params = new RequestParams();
		// onClick calls this only when mCorpList holds an entry at itemPos. itemPos is the row last
		// tapped in the popup, or 0 by default.
		params.add("corp_id", mCorpList.get(itemPos).corpId);
		params.add("mail_prefix", username);
		// Success means BaseParser reports errno 0; any other errno shows the parser's error
		// message in a toast and the screen stays open.
		DabaHttpClient.corpVerifyDaba(mContext, UrlConstants.DabaAccount.DABA_CORPORATION_REGIST, params,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					String data = new String(arg2,"GB2312");
					DabaLog.d("daba_account", "onSuccess+data+"+data);
					BaseParser parser = new BaseParser();
					parser.parse(data);
					if(parser.getErrno() != 0){
						ToastUtil.showMessage(mContext,parser.getErrorMsg());
					}else{
						ToastUtil.showMessage(mContext,"激活邮件已经发送至您的邮箱，请及时激活");
						// Same routing as the skip button: type 0 opens MainActivity, others only
						// close this screen.
						if(type == 0){
							intent2Main();
						}else{
							Util.hideKeyBoardAndFinish(CorporationVerifyActivity.this);
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				// A failed request shows nothing to the user; the body is only logged.
				if(arg2 != null){
					String data;
					try {
						data = new String(arg2,"GB2312");
						DabaLog.d("daba_account", "onFailure+data+"+data);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_suffix:
		case R.id.user_suffix_arrow:
			showCorpListPop();
			break;
		case R.id.sure:
			// verify() sends the chosen company, so nothing is sent before the list has one.
			if(mCorpList != null && itemPos < mCorpList.size() && checkName()){
				verify();
			}
			break;
		case R.id.pass:
			if(type == 0){
				intent2Main();
			}else{
				Util.hideKeyBoardAndFinish(this);
			}
			break;
		case R.id.button_bar_left:
			onTopBackPressed();
			break;
		default:
			break;
		}
	}
	/**
	 * Hides the keyboard and finishes this activity, then starts MainActivity.
	 */
	protected void intent2Main() {
		Util.hideKeyBoardAndFinish(this);
		Intent intent = new Intent();
		intent.setClass(mContext, MainActivity.class);
		startActivity(intent);
	}
	/**
	 * Builds a new popup on each call, listing mCorpList through the shared mAdapter and anchored
	 * 10 px below the suffix layout.
	 */
	private void showCorpListPop() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.common_pop_list, null);
		mListView = (ListView) layout.findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		int width_rate = 36;//dp
		// Screen width minus 36 dp in pixels plus 5; with getWidth 1080 and density 3 this gives
		// 1080 - 108 + 5 = 977, and the popup width becomes (int)(977 * 5 / 9) = 542.
		float width = DensityUtil.getInstance(mContext).getWidth() - width_rate * DensityUtil.getInstance(mContext).getDmDensity() + 5;
        // Height starts at 0 and is set to WRAP_CONTENT below.
        mPopWindow = new PopupWindow(layout, (int)(width*5.0f/9),0);    
		mPopWindow.setFocusable(true);
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setHeight(LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that the focusable, outside-touchable window closes on
		// touches outside it.
		ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.transparent));
		mPopWindow.setBackgroundDrawable(dw);
		
		if (mPopWindow.isShowing())
		{
			mPopWindow.dismiss();
			mArrow.setImageResource(R.drawable.arrow_down);
		}
		else
		{
			mPopWindow.showAsDropDown(mSuffexLayout,0,10);
			mPopWindow.update();
			mArrow.setImageResource(R.drawable.arrow_up);
		}
		
		// Any dismissal, from a row tap or an outside touch, turns the arrow back down.
		mPopWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				mArrow.setImageResource(R.drawable.arrow_down);
			}
		});
	}
	
	/**
	 * Rotates the arrow from 0 to 180 degrees while the popup is showing and from 180 to 360
	 * otherwise, over 100 ms; mPopWindow must already exist.
	 */
	private void rotateArrowAnim(){
		AnimationSet animSet = new AnimationSet(false);;
		RotateAnimation rotate;
		if (mPopWindow.isShowing()){
			rotate = new RotateAnimation(0, 180);
		}else{
			rotate = new RotateAnimation(180, 360);
		}
		rotate.setDuration(100);
		animSet.addAnimation(rotate);
		mArrow.setAnimation(animSet);
		animSet.start();
	}
	
	/**
	 * Copies the edit text into username and returns false with a toast when it is empty, so
	 * verify never sends an empty prefix.
	 */
	private boolean checkName() {
		if(mUsername.getText().toString() != null)
			username = mUsername.getText().toString();
		if("".equals(username) || mUsername == null){
			ToastUtil.showMessage(mContext, "请输入邮箱地址");
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the outer mCorpList at each call, so a replaced list shows the next time the popup
	 * opens.
	 */
	private class MyAdapter extends BaseAdapter{

		private LayoutInflater mLayoutInflater;
		public MyAdapter(Context context){
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// A null list counts as zero rows, giving an empty dropdown.
			return mCorpList == null ? 0 : mCorpList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCorpList == null ? null : mCorpList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates a row only when no recycled view is given and keeps its TextView in a
			// ViewHolder tag for reuse.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.layout_suffex_list_item, null);
				viewHolder.suffex = (TextView) convertView.findViewById(R.id.suffex_item);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.suffex.setText("@"+mCorpList.get(position).suffex);
			
			// The listener is set again at each bind, so a recycled row selects its current
			// position, not the one it was first built for.
			viewHolder.suffex.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Changes the company used by verify and the label, then closes the dropdown.
					itemPos = position;
					mSuffex.setText("@"+mCorpList.get(itemPos).suffex);
					if(mPopWindow.isShowing()){
						mPopWindow.dismiss();
					}
				}
			});
			return convertView;
		}
		
	}

	static class ViewHolder {
		TextView suffex;
	}
	
}
