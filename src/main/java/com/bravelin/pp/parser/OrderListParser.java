/*
 * Turns a JSON order-list reply into a list of Order objects, or null on empty input, a nonzero
 * errno or malformed JSON. Each parse call also records errno and, on failure, the server message
 * in fields that callers read through the getters afterwards.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.Order;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类描述：我的订单列表parser
 */
public class OrderListParser {
	public static final String TAG = OrderListParser.class.getSimpleName();
	
	/**
	 * Written only once the reply parses as JSON, so empty or malformed input leaves the value
	 * from a previous call; errorMsg is likewise never cleared on success.
	 */
	private int errno;
	private String errorMsg;

	public String getErrorMsg() {
		return errorMsg;
	}

	public int getErrno() {
		return errno;
	}

	public List<Order> parse(String returnData) {
		List<Order> list = null;
		if(TextUtils.isEmpty(returnData)){
			list = null;
		}else{
			try {
				list = new ArrayList<Order>();
				JSONObject jsondata = new JSONObject(returnData);
				if (jsondata.optInt("errno")==0) {
					errno = jsondata.optInt("errno");
					JSONObject objdata = jsondata.getJSONObject("data");
					JSONArray array = objdata.getJSONArray("list");
					for (int i = 0; i < array.length(); i++) {
						Order order = new Order();
						JSONObject obj = array.getJSONObject(i);
						order.oid = obj.optString("oid");
						// create_time is read as an int and stored as its decimal text, so a
						// missing or non-numeric value gives "0".
						order.createtime = String.valueOf(obj.optInt("create_time"));
						order.price = obj.optString("total_fee");
						order.status = obj.optString("status");
						order.stage = obj.optString("stage");
						list.add(order);
					}
				}else{
					errno = jsondata.optInt("errno");
					errorMsg = jsondata.optString("msg");
					DabaLog.d(TAG, "errorMsg+"+errorMsg);
					list = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				list = null;
			}
		}
		return list;
	}
}
