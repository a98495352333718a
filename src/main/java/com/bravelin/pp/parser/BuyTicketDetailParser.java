/*
 * Builds the ticket-purchase screen model from a schedule-detail reply. The model is one
 * LineTicket holding the line's name, price, schedule id and preferential type, its stops with
 * their images, its calendar dates and any coupons. The result is a map whose only entry is that
 * ticket under the key "ticket". A nonzero errno, or a required object or array that is missing so
 * a JSONException is thrown, yields null. Callers therefore get either a complete ticket or
 * nothing, and read errno and errorMsg through the getters after parse.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.Coupon;
import com.bravelin.pp.data.LineDate;
import com.bravelin.pp.data.LinePoint;
import com.bravelin.pp.data.LineTicket;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 买票界面获取信息的parser
 */

public class BuyTicketDetailParser {
    public static final String TAG = BuyTicketDetailParser.class.getSimpleName();
    private int errno;
    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }


    public int getErrno() {
        return errno;
    }

    /**
     * 解析json数据（获取bean对象)
     * @param returnData
     * @return
     */
    public HashMap<String,Object> parse(String returnData) {
        if (TextUtils.isEmpty(returnData)) {
            return null;
        }
        HashMap<String, Object> mMaps = null;
        try {
            // The map exists before the errno check, but the failure branch returns null directly
            // instead of this map.
            mMaps = new HashMap<String, Object>();
            JSONObject jsonObject = new JSONObject(returnData);
            if(jsonObject.optInt("errno")!=0){
                errno=jsonObject.optInt("errno");
                errorMsg = jsonObject.optString("msg");
                DabaLog.d(TAG,"errorMsg+"+errorMsg);
                return null;
            } else {
                errno=jsonObject.optInt("errno");
                JSONObject objdata = jsonObject.getJSONObject("data");
                LineTicket ticket = new LineTicket();
                // schedule_detail, stops and calendar are read with get methods, so if any is
                // missing the whole parse returns null; the scalar fields fall back to empty
                // strings through optString.
                JSONObject objSchedule = objdata.getJSONObject("schedule_detail");
                ticket.lineName = objSchedule.optString("name");
                ticket.price= objSchedule.optString("sale_price");
                ticket.shiftId= objSchedule.optString("sche_id");
                ticket.preferentialCorp = objSchedule.optString("preferential_type_name");
                JSONArray array = objSchedule.getJSONArray("stops");
                JSONObject obj;
                for (int i = 0; i < array.length(); i++) {
                    LinePoint point = new LinePoint();
                    obj = array.getJSONObject(i);
                    point.pointId = obj.optString("id");
                    point.name = obj.optString("name");
                    point.detail = obj.optString("detail");
                    point.type = obj.optString("type");
                    point.time = obj.optString("setout_time");
                    // image is optional per stop; optJSONArray returns null when it is absent or
                    // not an array, and mImages then stays empty.
                    JSONArray images = obj.optJSONArray("image");
                    if(images!=null&&!"".equals(images)) {
                        for(int j=0;j<images.length();j++) {
                            point.mImages.add(images.getString(j));
                        }
                    }
                    ticket.mListPoint.add(point);
                }
                JSONArray calendar =objSchedule.getJSONArray("calendar");
                for (int i = 0; i < calendar.length(); i++) {
                    LineDate date = new LineDate();
                    obj= calendar.getJSONObject(i);
                    date.date = obj.optString("date");
                    // optBoolean defaults to false, so a date without avaliable ends up false.
                    date.avaliable = obj.optBoolean("avaliable");
                    date.schi_id = obj.optString("schi_id");
                    // The remaining count is stored as text; a missing remain_ticket_cnt becomes
                    // "0" because optInt defaults to 0.
                    date.remain_ticket = String.valueOf(obj.optInt("remain_ticket_cnt"));
                    date.book_deadline = obj.optString("book_deadline");
                    date.has_booked = obj.optBoolean("has_booked");
                    date.sale_price = obj.optString("sale_price");
                    date.org_price = obj.optString("original_price");
                    date.week = obj.optString("week");
                    date.day = obj.optString("day");
                    ticket.mListDate.add(date);
                }
                // coupon is required as well; without it the whole result is null.
                JSONObject objCoupon = objdata.getJSONObject("coupon");
                ticket.couponNum = objCoupon.optString("total");
                // The coupon list is read only when total is not the string "0". For example,
                // total "2" requires data.coupon.list to exist. An absent total gives an empty
                // string, which is not "0", so it also requires the list.
                if(!"0".equals(ticket.couponNum)) {
                    JSONArray couponList = objCoupon.getJSONArray("list");
                    for (int i = 0;i<couponList.length();i++) {
                    	obj = couponList.getJSONObject(i);
                    	Coupon coupon = new  Coupon();
                        coupon.coupon_id=obj.optString("cprid");
                        coupon.status=obj.optString("status");
                        coupon.fee=obj.optString("fee");
                       	ticket.mListCoupon.add(coupon);
                    }
                }
                mMaps.put("ticket",ticket);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mMaps = null;
        }
        return mMaps;
    }
}
