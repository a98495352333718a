/*
 * Turns a ticket-list reply into a map whose only entry, "list", is a List of BaseTicket built
 * from data.list. Null is returned for empty input, a nonzero errno, malformed JSON or a missing
 * data or list entry; an empty list array still yields a map with an empty list. errno and, on
 * failure, errorMsg stay in fields for the getters after parse returns.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.BaseTicket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类描述：车票列表parser
 */
public class TicketListParser {
	public static final String TAG = TicketListParser.class.getSimpleName();
	
	private int errno;
	private String errorMsg;

	public String getErrorMsg() {
		return errorMsg;
	}

	public int getErrno() {
		return errno;
	}
	
	public HashMap<String,Object> parse(String returnData) {
		HashMap<String,Object> map = new HashMap<String,Object>();
		if(TextUtils.isEmpty(returnData)){
			map = null;
		}else{
			try {
				List<BaseTicket> list = new ArrayList<BaseTicket>();
				JSONObject jsondata = new JSONObject(returnData);
				if (jsondata.optInt("errno")==0) {
					errno = jsondata.optInt("errno");
					JSONObject objdata = jsondata.getJSONObject("data");
					JSONArray array = objdata.getJSONArray("list");
					// Each array element must be an object, otherwise getJSONObject throws and the
					// whole result becomes null, not just that ticket.
					for (int i = 0; i < array.length(); i++) {
						BaseTicket mTicket = new BaseTicket();
						JSONObject obj = array.getJSONObject(i);
						mTicket.ticketId = obj.optString("ticket_id");
						mTicket.shiftId = obj.optString("schi_id");
						mTicket.status = obj.optString("status");
						mTicket.price = obj.optString("sale_price");
						mTicket.startTime = obj.optString("setout_time");
						mTicket.endTime = obj.optString("sche_end_time");
						mTicket.boardTime = obj.optString("boarding_time");
						mTicket.arrivalTime = obj.optString("arrival_time");
						mTicket.workerPhone = obj.optString("contact");
						mTicket.busNumber = obj.optString("bus_plat_no");
						mTicket.startPoint = obj.optString("up_stop_name");
						mTicket.startDetail = obj.optString("up_stop_detail");
						mTicket.endPoint = obj.optString("off_stop_name");
						mTicket.endDetail = obj.optString("off_stop_detail");
						// up_stop_image and qr_image_url are kept as plain strings; no image is
						// loaded here.
						mTicket.stopImageUrl = obj.optString("up_stop_image");
						mTicket.ticketNum = obj.optString("ticket_num");
						mTicket.erCodeImgUrl = obj.optString("qr_image_url");
						// verify is stored as "1" or "0"; a missing key counts as false and gives
						// "0".
						boolean verify = obj.optBoolean("verify");
						if(verify){
							mTicket.verify = "1";
						}else{
							mTicket.verify = "0";
						}
						list.add(mTicket);
					}
					map.put("list", list);
				}else{
					errno = jsondata.optInt("errno");
					errorMsg = jsondata.optString("msg");
					DabaLog.d(TAG, "errorMsg+"+errorMsg);
					map = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				map = null;
			}
		}
		return map;
	}
}
