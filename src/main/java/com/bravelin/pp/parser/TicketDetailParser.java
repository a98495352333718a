/*
 * Reads the single ticket_detail object of a ticket reply into a BaseTicket, copying ids, price,
 * times, stop names and details, bus plate and contact as strings. It returns null for empty
 * input, a nonzero errno, malformed JSON or a reply missing data or ticket_detail; errno and, on a
 * nonzero errno, errorMsg are kept for the getters.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.BaseTicket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类描述：车票详情parser
 */
public class TicketDetailParser {
	public static final String TAG = TicketDetailParser.class.getSimpleName();
	
	private int errno;
	private String errorMsg;

	public String getErrorMsg() {
		return errorMsg;
	}

	public int getErrno() {
		return errno;
	}

	public BaseTicket parse(String returnData) {
		BaseTicket mTicket = null;
		if(TextUtils.isEmpty(returnData)){
			mTicket = null;
		}else{
			try {
				JSONObject jsondata = new JSONObject(returnData);
				// optInt gives 0 when errno is missing or not a number, so such a reply is handled
				// as a success.
				if (jsondata.optInt("errno")==0) {
					errno = jsondata.optInt("errno");
					JSONObject objdata = jsondata.getJSONObject("data");
					mTicket = new BaseTicket();
					JSONObject obj = objdata.getJSONObject("ticket_detail");
					if(obj == null){
						mTicket = null;
					}else{
						// Every field is read with optString, so an absent key yields an empty
						// string rather than an exception.
						mTicket.ticketId = obj.optString("ticket_id");
						mTicket.shiftId = obj.optString("schi_id");
						mTicket.price = obj.optString("sale_price");
						mTicket.startTime = obj.optString("setout_time");
						mTicket.boardTime = obj.optString("boarding_time");
						mTicket.arrivalTime = obj.optString("arrival_time");
						mTicket.workerPhone = obj.optString("contact");
						mTicket.busNumber = obj.optString("bus_plat_no");
						mTicket.startPoint = obj.optString("up_stop_name");
						mTicket.startDetail = obj.optString("up_stop_detail");
						mTicket.endPoint = obj.optString("off_stop_name");
						mTicket.endDetail = obj.optString("off_stop_detail");
						mTicket.ticketNum = obj.optString("ticket_num");
					}
				}else{
					errno = jsondata.optInt("errno");
					errorMsg = jsondata.optString("msg");
					DabaLog.d(TAG, "errorMsg+"+errorMsg);
					mTicket = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mTicket = null;
			}
		}
		return mTicket;
	}
}
