/*
 * Shows a coupon event screen with a detail overlay and a share sheet, and shares the coupon
 * through an IWXAPI client to a chat or to the timeline. The share sheet registers this activity
 * as its click listener, so onClick handles both the screen's buttons and the sheet's icons.
 * Tapping an icon closes the sheet, sets isTimeLine and then calls shareToWeixin, which reads that
 * flag. Each popup is built again every time it opens.
 */
package com.bravelin.pp.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.pp.PpApplication;
import com.bravelin.pp.R;
import com.bravelin.pp.share.ShareUtil;
import com.bravelin.pp.util.ToastUtil;
import com.bravelin.pp.util.Util;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class CouponEventActivity extends BaseActivity implements OnClickListener {
	private TextView mBack;
	private TextView mSend;
	private TextView mDetail;
	private PopupWindow mPopWindow;
	private PopupWindow mDialogPopWindow;
	private IWXAPI mWeixinApi;
	/**
	 * Chooses the share target: false for a chat, true for the timeline; set just before each
	 * shareToWeixin call.
	 */
	private boolean isTimeLine = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_event);
		findViewById();
		initEvent();
	}

	private void initEvent() {
		mBack.setOnClickListener(this);
		mSend.setOnClickListener(this);
		mDetail.setOnClickListener(this);
	}

	private void findViewById() {
		mBack = (TextView) this.findViewById(R.id.coupon_event_back);
		mSend = (TextView) this.findViewById(R.id.coupon_event_send);
		mDetail = (TextView) this.findViewById(R.id.coupon_event_detail);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.coupon_event_detail:
			showDetailPopWindow();
			break;
		case R.id.coupon_event_send:
			showSharePopWindow();
			break;
		case R.id.coupon_event_back:
			onBackPressed();
			break;
		// These ids belong to views in the share sheet, so mPopWindow exists whenever they can be
		// clicked.
		case R.id.share_wetchat:
			if(mPopWindow.isShowing())
				mPopWindow.dismiss();
			isTimeLine = false;
			shareToWeixin();
			break;
		case R.id.share_wetchat_timeline:
			if(mPopWindow.isShowing())
				mPopWindow.dismiss();
			isTimeLine = true;
			shareToWeixin();
			break;
		case R.id.share_blank:
		case R.id.share_cancel:
			if(mPopWindow.isShowing())
				mPopWindow.dismiss();
			break;
		default:
			break;
		}
	}
	/**
	 * Opens a full-screen transparent sheet at the bottom with the extra row hidden, leaving the
	 * chat and timeline icons plus cancel and the blank area, which both close it.
	 */
	private void showSharePopWindow() {
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.common_share_dialog, null);
		ImageView imageChat = (ImageView) layout.findViewById(R.id.share_wetchat);
		ImageView imageTimeLine = (ImageView) layout.findViewById(R.id.share_wetchat_timeline);
		LinearLayout moreLayout = (LinearLayout) layout.findViewById(R.id.share_more_layout);
		moreLayout.setVisibility(View.GONE);
		TextView cancel = (TextView) layout.findViewById(R.id.share_cancel);
		TextView blank = (TextView) layout.findViewById(R.id.share_blank);
		imageChat.setOnClickListener(this);
		imageTimeLine.setOnClickListener(this);
		cancel.setOnClickListener(this);
		blank.setOnClickListener(this);
		mPopWindow = new PopupWindow(mContext);
		mPopWindow.setContentView(layout);
		mPopWindow.setFocusable(true);
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setWidth(LayoutParams.MATCH_PARENT);
		mPopWindow.setHeight(LayoutParams.MATCH_PARENT);
		ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.transparent));
		mPopWindow.setBackgroundDrawable(dw);
		if (mPopWindow.isShowing())
		{
			mPopWindow.dismiss();
		}
		else
		{
			mPopWindow.showAtLocation(mBack, Gravity.BOTTOM, 0, 0);
			mPopWindow.update();

		}
	}
	private void shareToWeixin() {
		// Checks for the installed package first; without it, or with a client that does not
		// support the API, only a long toast is shown.
		if(!Util.checkIsInstalledApk(mContext, "com.tencent.mm")){
			ToastUtil.showMessage(mContext, getResources().getString(R.string.share_wx_no_app),Toast.LENGTH_LONG);
		}else{
			// The client is created once and reused by later shares.
			if(mWeixinApi == null)
				mWeixinApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID",true);
			if(!mWeixinApi.isWXAppSupportAPI()){
				ToastUtil.showMessage(mContext, getResources().getString(R.string.share_wx_low_version),Toast.LENGTH_LONG);
			}else{
				mWeixinApi.registerApp("YOUR_WX_APP_ID");
				Bitmap temp = getWXShareBmp();
				String url = "";
				// When the stored share URL is empty, a toast is shown but sharing still goes on
				// with an empty link.
				if("".equals(PpApplication.getShareWxUrl(mContext)))
					ToastUtil.showMessage(mContext, "帐号分享连接为空，请重新登录");
				else
					url = "http://ticket-host.example/"+PpApplication.getShareWxUrl(mContext);
				// With the bitmap, the image, link, text and title are shared; if decoding
				// returned null, only the text is sent, without the link.
				if(temp != null){
					ShareUtil.sharePicWithText2Weixin(isTimeLine, mWeixinApi, temp, url, getResources().getString(R.string.share_coupon_text),getResources().getString(R.string.share_coupon_title));
				}
				else{
					ShareUtil.shareText2Weixin(isTimeLine, mWeixinApi, getResources().getString(R.string.share_coupon_text));
				}
			}
		}
	}
	/**
	 * Decodes the coupon drawable again on every share.
	 */
	private Bitmap getWXShareBmp() {
	    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.common_share_coupon);
		return bitmap;
	}
	
	/**
	 * Opens a full-screen overlay, centered, with the ticket background color; its cancel image
	 * closes it.
	 */
	private void showDetailPopWindow() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.common_dialog_detail, null);
		mDialogPopWindow = new PopupWindow(mContext);
		ImageView mCancel = (ImageView) layout.findViewById(R.id.cancel);
		mDialogPopWindow.setContentView(layout);
		mDialogPopWindow.setFocusable(true);
		mDialogPopWindow.setOutsideTouchable(true);
		mDialogPopWindow.setWidth(LayoutParams.MATCH_PARENT);
		mDialogPopWindow.setHeight(LayoutParams.MATCH_PARENT);
		ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.common_bg_ticket));
		mDialogPopWindow.setBackgroundDrawable(dw);

		if (mDialogPopWindow.isShowing())
		{
			mDialogPopWindow.dismiss();
		}
		else
		{
			mDialogPopWindow.showAtLocation(mBack, Gravity.CENTER, 0, 0);
			mDialogPopWindow.update();
		}
		mCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mDialogPopWindow.isShowing())
					mDialogPopWindow.dismiss();
			}
		});
	}

}
