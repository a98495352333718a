/*
 * Receives the WeChat SDK's payment results and reports each outcome to the server for the order
 * id stored in shared preferences under "oid". onCreate and onNewIntent hand the launching intent
 * to IWXAPI.handleIntent, which calls back onResp. For a pay response, success posts an
 * order-paying request and opens the ticket success screen, while failure and cancel post a cancel
 * request with reason 3 or 2 and close the activity. Server replies are decoded as GB2312 and only
 * logged. onDestroy clears the stored oid so a later result cannot reuse it.
 */
package com.bravelin.pp.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.bravelin.pp.MySharePref;
import com.bravelin.pp.activity.BaseActivity;
import com.bravelin.pp.activity.BuyTicketSuccessActivity;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.parser.BaseParser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants.DabaPay;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	
	/**
	 * Created in onCreate and reused by onNewIntent, so onCreate must run first or onNewIntent
	 * would hit a null api.
	 */
	private IWXAPI api;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replacing the stored intent makes later getIntent calls return this newest result rather
		// than the one that first launched the activity.
		setIntent(intent);
        api.handleIntent(intent, this);
	}
	
	/**
	 * Requests sent from WeChat to the app are ignored; only responses matter here.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		DabaLog.d("daba_line", "onResp, errCode = " + resp.errCode + resp.errStr + ",resp.getType()+" + resp.getType());
		// 5 is the WeChat pay response type
		if (resp.getType() == 5) {
			// 0 is success, -1 failure and -2 user cancel; any other code matches no case, so
			// nothing is sent and the activity stays open.
			switch (resp.errCode) {
			case 0:
				DabaLog.d("daba_line", "支付成功");
				// The request is asynchronous, so the success screen starts without waiting for
				// the server's reply; this branch does not call finish.
				orderPaying();
				Intent intent = new Intent();
				// With CLEAR_TOP, if a BuyTicketSuccessActivity is already in the task, the
				// activities above it are removed instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(mContext, BuyTicketSuccessActivity.class);
				startActivity(intent);
				break;
			case -1:
				DabaLog.d("daba_line", "支付失败");
				// The reason code tells the server why: 3 here for a failed payment, 2 below for a
				// user cancel.
				orderCancel(3);
				finish();
				break;
				
			case -2:
				DabaLog.d("daba_line", "支付取消");
				orderCancel(2);
				finish();
				break;
			}
		}
	}
	
	/**
	 * Reads oid synchronously before sending, so clearing it later in onDestroy does not affect a
	 * request already started; an empty oid skips the request entirely.
	 */
	protected void orderPaying() {
		String dabaUrl = DabaPay.DABA_ORDER_PAYING;
		RequestParams params = new RequestParams();
		String oid = MySharePref.getMySharedPreferences(mContext).getValue("oid", "");
		if(!"".equals(oid)){
			params.add("oid", oid);
			DabaLog.d("daba_line", "oid" + "+" + oid);
			DabaHttpClient.orderPaying(mContext, dabaUrl, params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					try {
						String data;
						// A failed decode only prints a stack trace; no error reaches the user.
						data = new String(responseBody, "GB2312");
						DabaLog.d("daba_line", "onSuccess"+"+"+"data" + "+" + data);
						BaseParser parser = new BaseParser();
						parser.parse(data);
						// A non-zero errno means the server refused the update; it is logged only,
						// with no retry or UI change.
						if(parser.getErrno() != 0){

							DabaLog.d("daba_line",parser.getErrorMsg());
						}else{
							DabaLog.d("daba_line", "订单支付中请求成功");
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable e) {
					// The body can be null, for example when no connection was made, so it is
					// decoded only when present.
					if(responseBody!= null){
						try {
							String data = new String(responseBody,"GB2312");
							DabaLog.d("daba_line", "onFailure"+"+"+"data" + "+" + data);
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * Same flow as orderPaying, plus the reason code; an empty oid sends nothing.
	 */
	protected void orderCancel(final int reason) {
		String dabaUrl = DabaPay.DABA_ORDER_CANCEL;
		RequestParams params = new RequestParams();
		String oid = MySharePref.getMySharedPreferences(mContext).getValue("oid", "");
		if(!"".equals(oid)){
			params.add("oid", oid);
			params.add("reason", String.valueOf(reason));
			DabaLog.d("daba_line", "oid" + "+" + oid);
			DabaHttpClient.orderCancel(mContext, dabaUrl, params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					try {
						String data;
						data = new String(responseBody, "GB2312");
						DabaLog.d("daba_line", "onSuccess"+"+"+"data" + "+" + data);
						BaseParser parser = new BaseParser();
						parser.parse(data);
						if(parser.getErrno() != 0){

							DabaLog.d("daba_line",parser.getErrorMsg());
						}else{
							DabaLog.d("daba_line", "订单取消成功");
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable e) {
					if(responseBody!= null){
						try {
							String data = new String(responseBody,"GB2312");
							DabaLog.d("daba_line", "onFailure"+"+"+"data" + "+" + data);
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
					}
				}
			});
		}
	}


    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Resets oid to "" so the next payment result finds no stale order id and skips both
    	// server calls unless a new id is stored.
    	MySharePref.getMySharedPreferences(mContext).setValue("oid", "");
    }

	
}
