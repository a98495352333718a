/*
 * Parses a user's coupon list into Coupon objects with id, fee, status and validity window, and
 * records the server's total count separately. The total comes from data.total, not from the list
 * length, so it can differ from the number of items returned; read it with getTotal after parse.
 * Errors return null, with errno and errorMsg available through the getters.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.Coupon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取优惠券列表的parser
 */

public class CouponListParser {
    public static final String TAG = CouponListParser.class.getSimpleName();
    private int errno;
    private String errorMsg;
    /**
     * Set from data.total before the list is read, so it is updated even if reading list then
     * fails.
     */
    private int totalNum;
    
    public String getErrorMsg() {
        return errorMsg;
    }


    public int getErrno() {
        return errno;
    }
    
    public int getTotal() {
    	return totalNum;
    }

    /**
     * 解析json数据（获取数据集合)
     * @param returnData
     * @return
     */
    public List<Coupon> parse(String returnData) {
        if (TextUtils.isEmpty(returnData)) {
            return null;
        }
        List<Coupon> mList = null;
        try {
            mList = new ArrayList<Coupon>();
            JSONObject jsonObject = new JSONObject(returnData);
            if(jsonObject.optInt("errno")!=0){
                errno=jsonObject.optInt("errno");
                errorMsg = jsonObject.optString("msg");
                DabaLog.d(TAG,"errorMsg+"+errorMsg);
                return null;
            } else {
                errno=jsonObject.optInt("errno");
                JSONObject objdata = jsonObject.getJSONObject("data");
                totalNum = objdata.optInt("total");
                JSONArray array = objdata.getJSONArray("list");
                for (int i=0;i<array.length();i++) {
                	Coupon coupon = new Coupon();
                	JSONObject obj = array.getJSONObject(i);
                	coupon.coupon_id = obj.optString("cprid");
                	coupon.fee= obj.optString("fee");
                	coupon.status = obj.optString("status");
                	coupon.startTime = obj.optString("start_time");
                	coupon.endTime = obj.optString("end_time");
                	mList.add(coupon);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing list or an entry that is not an object returns null instead of a partial
            // list.
            mList = null;
        }
        return mList;
    }
}
