/*
 * Reads a shift id from the launching intent, fetches that shift's detail, and draws its boarding
 * and alighting stops, its price and a grid of dates the user toggles on and off. mSelectDates is
 * set by the date cells and mCouponFee by the coupon screen's result; both feed refreshPrice,
 * which keeps the total current. Paying sends the chosen schedule ids and the coupon to create an
 * order. The server's answer then either confirms the order at once, when nothing is owed, or
 * hands its payment fields to the WeChat SDK. Every response is decoded as GB2312 before parsing.
 */
package com.bravelin.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.pp.MySharePref;
import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.LineDate;
import com.bravelin.pp.data.LinePoint;
import com.bravelin.pp.data.LineTicket;
import com.bravelin.pp.data.WxParams;
import com.bravelin.pp.parser.BaseParser;
import com.bravelin.pp.parser.BuyTicketDetailParser;
import com.bravelin.pp.parser.CreateOrderParser;
import com.bravelin.pp.util.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * 购票：班次的站点、可订日期、优惠券，下单并支付
 */
public class BuyTicketActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code that ties the coupon screen's result back to onActivityResult.
	 */
	private static final int REQUEST_COUPON = 1;
	/**
	 * The three arrays run in parallel: index k names the cell, the day label and the weekday
	 * label of the k-th slot in one five-slot date row. They must stay the same length.
	 */
	private static final int[] DATE_ITEMS = {R.id.date_layout_item1, R.id.date_layout_item2,
			R.id.date_layout_item3, R.id.date_layout_item4, R.id.date_layout_item5};
	private static final int[] DATE_NUMS = {R.id.date_num1, R.id.date_num2, R.id.date_num3,
			R.id.date_num4, R.id.date_num5};
	private static final int[] DATE_WEEKS = {R.id.date_week1, R.id.date_week2, R.id.date_week3,
			R.id.date_week4, R.id.date_week5};

	private ImageView mBack;
	private TextView mTitle;
	private LinearLayout mStartLayout;
	private LinearLayout mEndLayout;
	private LinearLayout mDateLayout;
	private TextView mPrice;
	private RelativeLayout mSelectCoupon;
	private TextView mDiscountType;
	private TextView mDiscountTip;
	private TextView mPriceTip;
	private TextView mSureAndPay;
	private LayoutInflater mInflater;

	/**
	 * Set from the "shiftId" intent extra in onCreate and sent with both the detail request and
	 * the order request.
	 */
	private String mShiftId = "";
	private LineTicket mTicket;
	/**
	 * Dates the user has ticked, kept in tap order; that order becomes the order of schedule ids
	 * in the order request.
	 */
	private List<LineDate> mSelectDates = new ArrayList<LineDate>();
	/**
	 * Stays empty until a coupon is chosen and is sent as is, so an order without a coupon carries
	 * an empty couponId.
	 */
	private String mCouponId = "";
	/**
	 * Coupon value in the same hundredths as the prices; refreshPrice subtracts it.
	 */
	private int mCouponFee = 0;
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_ticket);
		mShiftId = getIntent().getStringExtra("shiftId");
		findViewById();
		initEvent();
		initView();
		// The detail request starts after initView so that mInflater exists before the response
		// reaches refreshViews.
		getShiftDetail();
	}

	private void findViewById() {
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		mTitle = (TextView) findViewById(R.id.text_title);
		mStartLayout = (LinearLayout) findViewById(R.id.layout_start);
		mEndLayout = (LinearLayout) findViewById(R.id.layout_end);
		mDateLayout = (LinearLayout) findViewById(R.id.layout_date);
		mPrice = (TextView) findViewById(R.id.price);
		mSelectCoupon = (RelativeLayout) findViewById(R.id.select_coupon);
		mDiscountType = (TextView) findViewById(R.id.discount_type);
		mDiscountTip = (TextView) findViewById(R.id.discount_type_tip);
		mPriceTip = (TextView) findViewById(R.id.price_tip);
		mSureAndPay = (TextView) findViewById(R.id.sure_and_pay);
	}

	private void initEvent() {
		mBack.setOnClickListener(this);
		mSelectCoupon.setOnClickListener(this);
		mSureAndPay.setOnClickListener(this);
	}

	private void initView() {
		mInflater = LayoutInflater.from(mContext);
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.buy_ticket));
		// Shows a zero total, ￥0.0, before any date is picked.
		refreshPrice();
	}

	/**
	 * 班次详情
	 */
	private void getShiftDetail() {
		RequestParams params = new RequestParams();
		params.put("shiftId", mShiftId);
		DabaHttpClient.getShiftDetail(mContext, UrlConstants.DabaLine.URL_BUY_TICKET_DETAIL, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// The server's bytes are read as GB2312. The checked encoding exception is
					// only printed, which leaves the screen as it was.
					String data = new String(responseBody, "GB2312");
					DabaLog.d("daba_line", "onSuccess+data+" + data);
					BuyTicketDetailParser parser = new BuyTicketDetailParser();
					HashMap<String, Object> map = parser.parse(data);
					// A null map means the parser found an error, and its message is shown
					// instead.
					if (map == null) {
						ToastUtil.showMessage(mContext, parser.getErrorMsg());
					} else {
						// mTicket stays null until this line runs, and refreshViews reads it
						// without a check, so refreshViews is only called from here.
						mTicket = (LineTicket) map.get("ticket");
						refreshViews();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A failed request is only logged; the screen keeps its empty layout.
				DabaLog.d("daba_line", "getShiftDetail onFailure");
			}
		});
	}

	private void refreshViews() {
		mTitle.setText(mTicket.lineName);
		// Both stop lists are cleared first so that a repeated refresh does not add the stops
		// twice.
		mStartLayout.removeAllViews();
		mEndLayout.removeAllViews();
		for (LinePoint point : mTicket.mListPoint) {
			View item = mInflater.inflate(R.layout.layout_start_stops_item, null);
			((TextView) item.findViewById(R.id.name)).setText(point.name);
			((TextView) item.findViewById(R.id.item_content)).setText(point.time + "  " + point.detail);
			// 类型1为上车点，其余为下车点
			if ("1".equals(point.type)) {
				mStartLayout.addView(item);
			} else {
				mEndLayout.addView(item);
			}
		}
		if (!"".equals(mTicket.price)) {
			// The price string is in hundredths: "1500" shows as ￥15.0/张.
			mPrice.setText("￥" + Double.parseDouble(mTicket.price) / 100 + "/张");
		}
		mDateLayout.removeAllViews();
		View row = null;
		// Dates fill rows of five. Row i / 5 and slot i % 5 hold date i, so eight dates give one
		// full row and a second row showing slots 0 to 2.
		for (int i = 0; i < mTicket.mListDate.size(); i++) {
			// 每行显示5天
			if (i % DATE_ITEMS.length == 0) {
				row = mInflater.inflate(R.layout.layout_ticket_date_item, null);
				for (int id : DATE_ITEMS) {
					// Every slot of a new row starts invisible, so a last row with fewer than five
					// dates hides its unused slots.
					row.findViewById(id).setVisibility(View.INVISIBLE);
				}
				mDateLayout.addView(row);
			}
			int cell = i % DATE_ITEMS.length;
			final LineDate date = mTicket.mListDate.get(i);
			final View item = row.findViewById(DATE_ITEMS[cell]);
			final TextView num = (TextView) row.findViewById(DATE_NUMS[cell]);
			((TextView) row.findViewById(DATE_WEEKS[cell])).setText(date.week);
			item.setVisibility(View.VISIBLE);
			// Dates already bought and unavailable dates get no click listener. An unavailable
			// date shows as full when remain_ticket is "0" and as unselectable otherwise.
			if (date.has_booked) {
				num.setText(date.day + "\n" + getResources().getString(R.string.date_state_yimai));
				item.setBackgroundResource(R.drawable.date_btn_yimai);
			} else if (!date.avaliable) {
				if ("0".equals(date.remain_ticket)) {
					num.setText(date.day + "\n" + getResources().getString(R.string.date_state_manyuan));
					item.setBackgroundResource(R.drawable.date_btn_manyuan);
				} else {
					num.setText(date.day + "\n" + getResources().getString(R.string.date_state_bukexuan));
					item.setBackgroundResource(R.drawable.date_btn_bukexuan);
				}
			} else {
				// An available date shows its day, a line break, and the seats left: day 12 with 5
				// seats reads "12", then "余5座".
				num.setText(date.day + "\n余" + date.remain_ticket + "座");
				item.setBackgroundResource(R.drawable.date_btn_kexuan);
				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each listener captures its own date object and toggles only that entry,
						// swapping the background between selectable and selected.
						if (mSelectDates.contains(date)) {
							mSelectDates.remove(date);
							item.setBackgroundResource(R.drawable.date_btn_kexuan);
						} else {
							mSelectDates.add(date);
							item.setBackgroundResource(R.drawable.date_btn_yixuan);
						}
						refreshPrice();
					}
				});
			}
		}
		// An empty coupon count and a count of "0" both read as no coupon available.
		if ("".equals(mTicket.couponNum) || "0".equals(mTicket.couponNum)) {
			mDiscountType.setText("无可用优惠券");
		} else {
			mDiscountType.setText(mTicket.couponNum + "张可用");
		}
		// The company discount note stays hidden unless the server sent non-empty text.
		if (!"".equals(mTicket.preferentialCorp)) {
			mDiscountTip.setText(mTicket.preferentialCorp);
			mDiscountTip.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 合计：所选日期票价之和减去优惠券金额，不低于0
	 */
	private void refreshPrice() {
		int total = 0;
		for (LineDate date : mSelectDates) {
			// Each sale_price is parsed as a double and truncated to an int before summing, so
			// "1500.9" counts as 1500.
			total += (int) Double.parseDouble(date.sale_price);
		}
		// The coupon is subtracted once from the whole sum, not once per date, and the result
		// never goes below zero. Two dates at 1500 with a 2000 coupon give 1000, shown as ￥10.0; a
		// 5000 coupon gives 0.
		total = Math.max(0, total - mCouponFee);
		mPriceTip.setText("￥" + total / 100.0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_bar_left:
			onBackPressed();
			break;
		case R.id.select_coupon:
			Intent intent = new Intent();
			intent.setClass(mContext, MyCouponActivity.class);
			// The coupon screen is started with the extra "type" set to 1, and its choice comes
			// back through onActivityResult.
			intent.putExtra("type", 1);
			startActivityForResult(intent, REQUEST_COUPON);
			break;
		case R.id.sure_and_pay:
			// At least one date must be chosen before an order is created.
			if (mSelectDates.size() == 0) {
				ToastUtil.showMessage(mContext, R.string.select_take_date);
			} else {
				createOrder();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result leaves the previous coupon in place.
		if (requestCode == REQUEST_COUPON && resultCode == RESULT_OK && data != null) {
			mCouponId = data.getStringExtra("couponId");
			// The fee is truncated to an int, and the label divides it by 100 using integer
			// division, so a fee of 2000 reads "20元代金券".
			mCouponFee = (int) Double.parseDouble(data.getStringExtra("fee"));
			mDiscountType.setText(mCouponFee / 100 + "元代金券");
			refreshPrice();
		}
	}

	/**
	 * 下单
	 */
	private void createOrder() {
		// Schedule ids are joined with commas in tap order: ids 11 and 12 give "11,12".
		StringBuilder schiIds = new StringBuilder();
		for (LineDate date : mSelectDates) {
			if (schiIds.length() > 0) {
				schiIds.append(",");
			}
			schiIds.append(date.schi_id);
		}
		RequestParams params = new RequestParams();
		params.put("shiftId", mShiftId);
		params.put("schiIds", schiIds.toString());
		params.put("couponId", mCouponId);
		DabaHttpClient.createOrder(mContext, UrlConstants.DabaPay.DABA_CREATE_ORDER, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String data = new String(responseBody, "GB2312");
					DabaLog.d("daba_line", "onSuccess+data+" + data);
					CreateOrderParser parser = new CreateOrderParser();
					WxParams param = parser.parse(data);
					// A null result means the parser reported an error. Otherwise param carries
					// the order id and the payment fields.
					if (param == null) {
						ToastUtil.showMessage(mContext, parser.getErrorMsg());
					} else if ("0".equals(parser.getPay())) {
						// 优惠券抵扣全部票价，无需支付，直接确认订单
						confirmOrder(param.oid);
					} else {
						// The order id is saved under "oid" in the preferences file before the
						// payment hand-off, so it outlives this callback.
						MySharePref.getMySharedPreferences(mContext).setValue("oid", param.oid);
						payByWeixin(param);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				DabaLog.d("daba_line", "createOrder onFailure");
			}
		});
	}

	private void confirmOrder(String oid) {
		RequestParams params = new RequestParams();
		params.put("oid", oid);
		DabaHttpClient.comfirmOrder(mContext, UrlConstants.DabaPay.DABA_CONFIRM_ORDER, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String data = new String(responseBody, "GB2312");
					DabaLog.d("daba_line", "onSuccess+data+" + data);
					BaseParser parser = new BaseParser();
					parser.parse(data);
					// An errno of 0 means success: the success screen opens and this screen
					// finishes, so going back from it skips the purchase form.
					if (parser.getErrno() == 0) {
						Intent intent = new Intent();
						intent.setClass(mContext, BuyTicketSuccessActivity.class);
						startActivity(intent);
						finish();
					} else {
						ToastUtil.showMessage(mContext, parser.getErrorMsg());
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				DabaLog.d("daba_line", "confirmOrder onFailure");
			}
		});
	}

	/**
	 * 微信支付，结果由WXPayEntryActivity处理
	 */
	private void payByWeixin(WxParams param) {
		// A client is created and registered each time a payment starts; sendReq then passes the
		// request to the WeChat app.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		api.registerApp("YOUR_WX_APP_ID");
		PayReq req = new PayReq();
		// Every field is copied unchanged from the server's order answer, with packager filling
		// packageValue.
		req.appId = param.appId;
		req.partnerId = param.partnerId;
		req.prepayId = param.prepayId;
		req.packageValue = param.packager;
		req.nonceStr = param.nonceStr;
		req.timeStamp = param.timeStamp;
		req.sign = param.sign;
		api.sendReq(req);
	}
}
