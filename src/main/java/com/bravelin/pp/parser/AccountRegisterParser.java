/*
 * Extracts the login token from a registration reply and records errno and msg when the server
 * reports failure; callers read getErrno and getErrorMsg after parse.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 供账号使用的注册parser
 */

public class AccountRegisterParser {
    public static final String TAG = AccountRegisterParser.class.getSimpleName();
    private int errno;
    private String errorMsg;
    private String token = "";

    public String getErrorMsg() {
        return errorMsg;
    }


    public int getErrno() {
        return errno;
    }

    /**
     * 解析json数据（获取token)
     * @param returnData
     */
    public String parse(String returnData) {
        // Empty or null input returns null and leaves errno and errorMsg as they were.
        if (TextUtils.isEmpty(returnData)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(returnData);
            // optInt yields 0 when errno is absent, so a reply without errno takes the success
            // branch.
            if(jsonObject.optInt("errno")!=0){
                errno=jsonObject.optInt("errno");
                errorMsg = jsonObject.optString("msg");
                DabaLog.d(TAG,"errorMsg+"+errorMsg);
            } else {
                errno=jsonObject.optInt("errno");
                // getJSONObject and getString throw if data or token is missing, and the catch
                // then returns whatever token already holds.
                token = jsonObject.getJSONObject("data").getString("token");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return token;
    }
}
