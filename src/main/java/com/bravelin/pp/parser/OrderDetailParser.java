/*
 * Parses an order-detail reply into an Order: its stage, status, creation time and id, plus one
 * LineTicket per entry of schi_list with name, boarding time and sale price. Errors return null,
 * with errno and errorMsg kept for the getters.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.LineTicket;
import com.bravelin.pp.data.Order;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取订单信息的详情parser
 */

public class OrderDetailParser {
    public static final String TAG = OrderDetailParser.class.getSimpleName();
    private int errno;
    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }


    public int getErrno() {
        return errno;
    }

    /**
     * 解析json数据（获取order对象)
     * @param returnData
     * @return
     */
    public Order parse(String returnData) {
        if (TextUtils.isEmpty(returnData)) {
            return null;
        }
        Order order = null;
        try {
            // The Order is allocated before the errno check but dropped on both failure paths, so
            // callers get null rather than an empty Order.
            order = new Order();
            JSONObject jsonObject = new JSONObject(returnData);
            if(jsonObject.optInt("errno")!=0){
                errno=jsonObject.optInt("errno");
                errorMsg = jsonObject.optString("msg");
                DabaLog.d(TAG,"errorMsg+"+errorMsg);
                return null;
            } else {
                errno=jsonObject.optInt("errno");
                JSONObject objorder = jsonObject.getJSONObject("data").getJSONObject("order");
                order.stage=objorder.optString("stage");
                order.status=objorder.optString("status");
                order.createtime=objorder.optString("create_time");
                order.oid=objorder.optString("oid");
                
                // schi_list is required; without it, or with an entry that is not an object, the
                // whole result is null.
                JSONArray array = objorder.getJSONArray("schi_list");
                JSONObject obj;
                for (int i=0;i<array.length();i++) {
                	LineTicket ticket = new LineTicket();
                	obj =array.getJSONObject(i);
                	ticket.lineName=obj.optString("name");
                	// boarding_time is read as an int and stored as its decimal text, so an absent
                	// value becomes "0".
                	ticket.boardTime = String.valueOf(obj.optInt("boarding_time"));
                	ticket.price = obj.optString("sale_price");
                	order.mList.add(ticket);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            order = null;
        }
        return order;
    }
}
