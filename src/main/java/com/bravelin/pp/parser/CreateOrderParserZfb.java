/*
 * Extracts order and payment details from a create-order reply into ZfbParams: order id, pay
 * value, amount, subject and body. Errors return null, with errno and errorMsg kept for the
 * getters.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.ZfbParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取订单信息的parser
 */

public class CreateOrderParserZfb {
    public static final String TAG = CreateOrderParserZfb.class.getSimpleName();
    private int errno;
    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }


    public int getErrno() {
        return errno;
    }


    /**
     * 解析json数据（获取支付参数)
     * @param returnData
     * @return
     */
    public ZfbParams parse(String returnData) {
        if (TextUtils.isEmpty(returnData)) {
            return null;
        }
        ZfbParams param = null;
        try {
            JSONObject jsonObject = new JSONObject(returnData);
            if(jsonObject.optInt("errno")!=0){
                errno=jsonObject.optInt("errno");
                errorMsg = jsonObject.optString("msg");
                DabaLog.d(TAG,"errorMsg+"+errorMsg);
                return null;
            } else {
                errno=jsonObject.optInt("errno");
                param = new ZfbParams();
                JSONObject objdata = jsonObject.getJSONObject("data");
                param.oid = objdata.optString("oid");
                param.pay = objdata.optString("pay");
                // 金额由分转换为元
                param.totalFee = String.valueOf(objdata.optInt("total_fee") / 100.0);
                param.subject = objdata.optString("subject");
                param.body = objdata.optString("body");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing data object discards the partly filled params and returns null.
            param = null;
        }
        return param;
    }
}
