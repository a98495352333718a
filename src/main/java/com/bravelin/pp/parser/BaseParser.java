/*
 * Checks a reply that carries only a status, setting errno and, on failure, errorMsg; parse
 * returns nothing, so callers query getErrno afterwards.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 只需返回一个errno的parser
 */

public class BaseParser {
    public static final String TAG = BaseParser.class.getSimpleName();
    private int errno;
    /**
     * Starts empty so getErrorMsg returns "" rather than null when no failure has been parsed.
     */
    private String errorMsg = "";

    public String getErrorMsg() {
        return errorMsg;
    }


    public int getErrno() {
        return errno;
    }

    public void parse(String returnData) {
        // Empty input or a body that is not JSON leaves errno unchanged, which is 0 on a fresh
        // instance.
        if (!TextUtils.isEmpty(returnData)) {
            try {
                JSONObject jsonObject = new JSONObject(returnData);
                if(jsonObject.optInt("errno")==0){
                    errno = jsonObject.optInt("errno");
                } else {
                    errno=jsonObject.optInt("errno");
                    errorMsg = jsonObject.optString("msg");
                    DabaLog.d(TAG, "errorMsg+" + errorMsg);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
