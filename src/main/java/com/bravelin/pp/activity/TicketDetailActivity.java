/*
 * Shows one bus ticket. A BaseTicket passed in the intent under "ticket" is drawn at once; without
 * one, a loading view stays up while the most recent ticket is fetched, parsed and drawn, or a
 * blank view is shown if none comes back. isRecent records whether the ticket came from the
 * intent, and it later hides the bottom layout and picks the exit animation. A single click
 * listener serves both the screen's buttons and the share popup, leading to a WeChat share (friend
 * or timeline, chosen via isTimeLine), a system text share, a rules web page, the stop image
 * viewer or the dialer.
 */
package com.bravelin.pp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.BaseTicket;
import com.bravelin.pp.parser.TicketDetailParser;
import com.bravelin.pp.share.ShareUtil;
import com.bravelin.pp.util.DateUtil;
import com.bravelin.pp.util.DensityUtil;
import com.bravelin.pp.util.ToastUtil;
import com.bravelin.pp.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

/**
 * 乘车码页面
 */
public class TicketDetailActivity extends BaseActivity implements View.OnClickListener{

	private ImageView mLeftBtn;
	private ImageView mRightBtn;
	private TextView mRightText;
	private TextView mTitle;
	private TextView mDate; //乘车日期
	private TextView mPlate; //车牌
	private TextView mTime; //上车时间
	private TextView mAmpm; //上午、下午
	private TextView mName; //路线名称
	private TextView mDetail; //上车点描述
	private TextView mArrive; //到达时间
	private TextView mPhone; //乘务员电话
	/**
	 * Receives one dot image per width that fits from initData, drawing a dashed line across the
	 * screen.
	 */
	private LinearLayout mDashedLine; 
	private LinearLayout mBottomLayout;
	private TextView mImageLook;
	private LayoutInflater mInflater;
	/**
	 * Rebuilt on each share tap; the share cases in onClick dismiss it, and those buttons exist
	 * only once it has been built.
	 */
	private PopupWindow mPopWindow;
	/**
	 * Set by onClick just before shareToWeixin reads it: true sends to the WeChat timeline, false
	 * to a single chat.
	 */
	private boolean isTimeLine = false;
	/**
	 * Created on the first WeChat share and reused afterwards.
	 */
	private IWXAPI mWeixinApi;
	
	private RelativeLayout mLoadingLayout;
	private RelativeLayout mBlank;
	private ScrollView mScroll;
	private TextView mNotice;
	/**
	 * True when no ticket came with the intent, so the screen shows the fetched recent ticket.
	 */
	private boolean isRecent = false;
	
	/**
	 * Null until either the intent or the recent-ticket request supplies it; onClick checks it
	 * before use.
	 */
	private BaseTicket mTicket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_detail);
		mTicket = (BaseTicket) getIntent().getSerializableExtra("ticket");
		if(mTicket == null){
			isRecent = true;
		}else{
			isRecent = false;
		}
		// Views must be looked up first, since the three following steps dereference them.
		findViewById();
		initEvent();
		initView();
		initData();
	}
	
	private void findViewById(){
		mInflater = LayoutInflater.from(mContext);
		mLeftBtn = (ImageView) findViewById(R.id.button_bar_left);
		mRightBtn = (ImageView) findViewById(R.id.button_bar_right);
		mRightText = (TextView) findViewById(R.id.button_bar_right_text);
		mTitle = (TextView) findViewById(R.id.text_title);
		mDate = (TextView) findViewById(R.id.ticket_date);
		mPlate = (TextView) findViewById(R.id.ticket_plate);
		mTime = (TextView) findViewById(R.id.ticket_time);
		mAmpm = (TextView) findViewById(R.id.ticket_ampm);
		mName  = (TextView) findViewById(R.id.ticket_line_name);
		mDetail = (TextView) findViewById(R.id.ticket_board_detail);
		mArrive = (TextView) findViewById(R.id.ticket_arrive_time);
		mPhone  = (TextView) findViewById(R.id.ticket_work_phone);
		mDashedLine = (LinearLayout) findViewById(R.id.dashed_line);
		mLoadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		mBlank = (RelativeLayout) findViewById(R.id.blank_layout);
		mScroll = (ScrollView) findViewById(R.id.scroll_layout);
		mNotice = (TextView) findViewById(R.id.passenger_notice);
		mBottomLayout = (LinearLayout) findViewById(R.id.ticket_detail_bottom);
		mImageLook = (TextView) findViewById(R.id.ticket_image_look);
	}
	
	private void initEvent(){
		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
		mNotice.setOnClickListener(this);
		mImageLook.setOnClickListener(this);
		mPhone.setOnClickListener(this);
	}
	
	private void initView(){
		mRightText.setVisibility(View.GONE);
		mLeftBtn.setVisibility(View.VISIBLE);
		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setBackgroundResource(R.drawable.common_share);
		mTitle.setText(getResources().getString(R.string.ticket_detail));
		mNotice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	}
	
	private void initData(){
		// With a ticket, the loading and blank views give way to the scrolling detail view.
		if(mTicket != null){
			mLoadingLayout.setVisibility(View.GONE);
			mBlank.setVisibility(View.GONE);
			mScroll.setVisibility(View.VISIBLE);
			// isRecent can only be true here after getRecentTicket has filled mTicket and called
			// initData again.
			if(isRecent){ //显示最近车票时隐藏底部布局
				mBottomLayout.setVisibility(View.GONE);
			}
			/**初始化控件*/
			if(!"".endsWith(mTicket.boardTime)){
				// boardTime holds seconds; times 1000 (a long multiply) gives milliseconds for
				// DateUtil, and the dash-separated result is read as month and day at indexes 1
				// and 2, hour and minute at 3 and 4.
				String[] timeArr = DateUtil.getTimeBySecond24(Long.parseLong(mTicket.boardTime) * 1000).split("-");
				mDate.setText(timeArr[1] + "月" + timeArr[2] + "日" + "  "+"防伪编码" + mTicket.ticketNum);
				mTime.setText(timeArr[3] + ":" + timeArr[4]);
				mPlate.setText(mTicket.busNumber);
				mName.setText(mTicket.startPoint + "→" + mTicket.endPoint);
				mDetail.setText(mTicket.startDetail);
				// The phone number and the dashed line are set only when an arrival time is
				// present as well.
				if(!"".endsWith(mTicket.arrivalTime)){
					String[] endtime = DateUtil.getTimeBySecond24(Long.parseLong(mTicket.arrivalTime) * 1000).split("-");
					mArrive.setText(endtime[3] + ":" + endtime[4]);
					mPhone.setText(mTicket.workerPhone);
					// Screen width minus 48 dp in pixels: a 720 px screen at density 2.0 gives 720
					// - 96 = 624.
					int linewidth = (int)(DensityUtil.getInstance(mContext).getWidth() - 48 * DensityUtil.getInstance(mContext).getDmDensity());
					// With a dot 8 px wide, 624 / 8 gives 78 dots; any leftover width is dropped.
					int pointCount = getPointCount(linewidth);
					for(int i=0; i<pointCount; i++){
						ImageView image = new ImageView(mContext);
						image.setImageResource(R.drawable.dashed_point);
						mDashedLine.addView(image);
					}
				}
			}
		}else{ //没有车票时显示加载中并拉取最近的车票
			mBlank.setVisibility(View.GONE);
			mScroll.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.VISIBLE);
			// The response handler calls initData again once a ticket is parsed, which then takes
			// the branch above.
			getRecentTicket();
		}
	}
	
	/**
	 * 获取图片的个数
	 */
	private int getPointCount(int linewidth) {
		// Decodes only the bounds of the dot image, so outWidth is filled without allocating a
		// bitmap; integer division then yields how many whole dots fit in linewidth.
		final BitmapFactory.Options options = new BitmapFactory.Options();  
		options.inJustDecodeBounds = true;  
		BitmapFactory.decodeResource(getResources(), R.drawable.dashed_point, options);   
		options.inSampleSize = 1;  
		options.inJustDecodeBounds = false;
		int width = options.outWidth;
		return linewidth / width;  
	} 
	
	/**
	 * 获取图片的个数
	 */
	private int getPointCountC(int linewidth) {
		// Same bounds-only measurement as getPointCount, but for the half-circle image.
		final BitmapFactory.Options options = new BitmapFactory.Options();  
		options.inJustDecodeBounds = true;  
		BitmapFactory.decodeResource(getResources(), R.drawable.common_half_circle, options);   
		options.inSampleSize = 1;  
		options.inJustDecodeBounds = false;
		int width = options.outWidth;
		return linewidth / width;  
	} 
	
	/**
	 * 获取最近的车票
	 */
	private void getRecentTicket() {
		RequestParams params = new RequestParams();
		DabaHttpClient.getRecentTicket(mContext, UrlConstants.DabaTicket.DABA_TICKET_RECENT, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// The body is decoded as GB2312 before parsing; if that charset were
					// unavailable the exception is printed and the views are left as they were.
					String str = new String(responseBody, "GB2312");
					DabaLog.d("daba_line", "onSuccess+str+" + str);
					TicketDetailParser parser = new TicketDetailParser();
					mTicket = parser.parse(str);
					// A parsed ticket re-enters initData; a null result hides the loading view and
					// shows the blank view.
					if(mTicket != null){
						initData();
					}else{
						mLoadingLayout.setVisibility(View.GONE);
						showBlankView();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,  byte[] responseBody, Throwable error) {
				// Any request failure swaps the loading view for the blank view.
				showBlankView();
			}
		});
	}
	
	protected void showBlankView() {
		mBlank.setVisibility(View.VISIBLE);
		mScroll.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		// Popup button ids reach this switch too, because showSharePopWindow registers this
		// activity as their listener.
		switch (v.getId()) {
		case R.id.button_bar_left:
			onBackPressed();				
			break;
		case R.id.button_bar_right:
			showSharePopWindow();
			MobclickAgent.onEvent(mContext, "ticket_detail_share");
			break;
		// Each share option closes the popup before acting.
		case R.id.share_wetchat:
			if(mPopWindow.isShowing()){
				mPopWindow.dismiss();
			}
			isTimeLine = false;
			shareToWeixin();
			break;
		case R.id.share_wetchat_timeline:
			if(mPopWindow.isShowing()){
				mPopWindow.dismiss();
			}
			isTimeLine = true;
			shareToWeixin();
			break;
		case R.id.share_more:
			if(mPopWindow.isShowing()){
				mPopWindow.dismiss();
			}
			// Shares plain text with the share page address through the system chooser.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_welcome_app)+"http://www.busticket.example/static/common/html/share.html");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			startActivity(Intent.createChooser(intent, "PP大巴"));
			break;
		case R.id.share_cancel:
			if(mPopWindow.isShowing()){
				mPopWindow.dismiss();
			}
			break;
		case R.id.share_blank:
			if(mPopWindow.isShowing()){
				mPopWindow.dismiss();
			}
			break;
		case R.id.passenger_notice:
			Intent notice = new Intent();
			notice.setClass(mContext, WebViewActivity.class);
			notice.putExtra("url", "http://www.busticket.example/static/common/html/rule.html");
			startActivity(notice);
			break;
		case R.id.ticket_image_look:
			// Opens the image viewer only when a ticket exists and its stop image address is set;
			// otherwise a toast says the image has not been uploaded.
			if(mTicket != null && !Util.isNull(mTicket.stopImageUrl)){
				String imageUrl = mTicket.stopImageUrl;
				DabaLog.d("daba_line", "imageUrl+" + imageUrl);
				Intent intentlook = new Intent();
				intentlook.setClass(mContext, LookImageActivity.class);
				intentlook.putExtra("imageUrl", imageUrl);
				startActivity(intentlook);
			}else{
				ToastUtil.showMessage(mContext, "后台暂未上传该图片");
			}
			break;
		case R.id.ticket_work_phone:
			if(mTicket!=null && !"".equals(mTicket.workerPhone)){
				// ACTION_DIAL only fills the dialer with the number; the user still places the
				// call.
				Intent phoneIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + mTicket.workerPhone)); 
				phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(phoneIntent);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 显示分享
	 */
	private void showSharePopWindow() {
		View view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.common_share_dialog, null);
		ImageView imageChat = (ImageView) view.findViewById(R.id.share_wetchat); //微信好友分享
		ImageView imageTimeLine = (ImageView) view.findViewById(R.id.share_wetchat_timeline); //微信朋友圈分享
		ImageView imageMore = (ImageView) view.findViewById(R.id.share_more); //更多分享
		TextView cancel = (TextView) view.findViewById(R.id.share_cancel);//取消
		TextView blank = (TextView) view.findViewById(R.id.share_blank); //底部空白区
		imageChat.setOnClickListener(this);
		imageTimeLine.setOnClickListener(this);
		imageMore.setOnClickListener(this);
		cancel.setOnClickListener(this);
		blank.setOnClickListener(this);
		// A new window is built on every tap, so isShowing is false below and the else branch
		// shows it.
		mPopWindow = new PopupWindow(this);
		mPopWindow.setContentView(view);
		// Being focusable and outside-touchable with a background set lets back presses and
		// outside taps close the window; at full-screen size the share_blank area also closes it
		// through onClick.
		mPopWindow.setFocusable(true);
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setWidth(LayoutParams.MATCH_PARENT);
		mPopWindow.setHeight(LayoutParams.MATCH_PARENT);
		ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.common_bg_ticket));
		mPopWindow.setBackgroundDrawable(dw);
		if (mPopWindow.isShowing()) {
			mPopWindow.dismiss();
		} else {
			mPopWindow.showAtLocation(mLeftBtn, Gravity.BOTTOM, 0, 0);
			mPopWindow.update();
		}
	}
	
	/**
	 * 分享到微信
	 */
	private void shareToWeixin(){
		// Stops with a toast when the WeChat package is absent, and again when the installed
		// version does not support the API.
		if(!Util.checkIsInstalledApk(mContext, "com.tencent.mm")){
			ToastUtil.showMessage(mContext, getResources().getString(R.string.share_wx_no_app), Toast.LENGTH_LONG);
		}else{
			if(mWeixinApi == null){
				mWeixinApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID", true);
			}
			if(!mWeixinApi.isWXAppSupportAPI()){
				ToastUtil.showMessage(mContext, getResources().getString(R.string.share_wx_low_version), Toast.LENGTH_LONG);
			}else{
				// 将该app注册到微信
				mWeixinApi.registerApp("YOUR_WX_APP_ID");
				Bitmap temp = getWXShareBmp();
				String url =  "http://www.busticket.example/static/common/html/share.html";
				// Falls back to a text-only share when the icon bitmap cannot be decoded.
				if(temp != null){
					ShareUtil.sharePicWithText2Weixin(isTimeLine, mWeixinApi, temp, url, getResources().getString(R.string.share_welcome_app), getResources().getString(R.string.app_name));
				}else{
					ShareUtil.shareText2Weixin(isTimeLine, mWeixinApi, getResources().getString(R.string.share_welcome_app));
				}
			}
		}
	}
	
	/**
	 * 获取分享到微信的图片
	 */
	private Bitmap getWXShareBmp(){
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.common_share_icon);
		return bitmap;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Only the recent-ticket screen replaces the default exit with the top slide-out
		// animation.
		if(isRecent){
			overridePendingTransition(0, R.anim.activity_out_from_top);
		}
	}
	
	/**
	 * Treats a downward fling faster than 50 pixels per second as a back press.
	 */
	class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			DabaLog.d("daba_line", "velocityX+"+velocityX+",velocityY+"+velocityY);
			if(velocityY > 50){
				onBackPressed();
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
}
