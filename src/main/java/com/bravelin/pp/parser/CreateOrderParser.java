/*
 * Extracts payment parameters from a create-order reply into WxParams. When errno is 0 and data is
 * present, the order id is taken and the pay value is kept in a field for getPay. The app id,
 * partner id, prepay id, timestamp, nonce, package and sign are read only when pay is not "0".
 * Errors return null, with errno and errorMsg kept for the getters.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.WxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取订单信息的parser
 */

public class CreateOrderParser {
    public static final String TAG = CreateOrderParser.class.getSimpleName();
    private int errno;
    private String errorMsg;
    /**
     * Holds data.pay from the last reply that reached it, so callers can check whether the payment
     * fields were filled.
     */
    private String pay;

    public String getErrorMsg() {
        return errorMsg;
    }


    public int getErrno() {
        return errno;
    }
    
    public String getPay() {
        return pay;
    }

    /**
     * 解析json数据（获取支付参数)
     * @param returnData
     * @return
     */
    public WxParams parse(String returnData) {
        if (TextUtils.isEmpty(returnData)) {
            return null;
        }
        WxParams param = null;
        try {
            JSONObject jsonObject = new JSONObject(returnData);
            if(jsonObject.optInt("errno")!=0){
                errno=jsonObject.optInt("errno");
                errorMsg = jsonObject.optString("msg");
                DabaLog.d(TAG,"errorMsg+"+errorMsg);
                return null;
            } else {
                errno=jsonObject.optInt("errno");
                param = new WxParams();
                JSONObject objdata = jsonObject.getJSONObject("data");
                param.oid = objdata.optString("oid");
                pay = objdata.optString("pay");
                // When pay is "0" the params object is not read and only oid is set. Otherwise
                // params must exist, or the whole result becomes null. An absent pay gives an
                // empty string, which also requires params.
                if(!"0".equals(pay)) {
                	JSONObject params = objdata.getJSONObject("params");
                	param.appId = params.optString("appid");
                	param.partnerId = params.optString("partnerid");
                	param.prepayId = params.optString("prepayid");
                	param.timeStamp=params.optString("timestamp");
                	param.nonceStr=params.optString("noncestr");
                	param.packager = params.optString("package");
                	param.sign = params.optString("sign");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            param = null;
        }
        return param;
    }
}
