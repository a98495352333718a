/*
 * Reads the thumbnail URL from an avatar-upload reply and stores errno and msg for the caller to
 * query after parse.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 供上传头像到服务器使用的parser
 */

public class AvatarParser {
    public static final String TAG = AvatarParser.class.getSimpleName();
    private int errno;
    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }


    public int getErrno() {
        return errno;
    }

    public String parse(String returnData) {
        // Empty input, a nonzero errno or a JSONException all return an empty string, never null.
        String url = "";
        if (!TextUtils.isEmpty(returnData)) {
            try {
                JSONObject jsonObject = new JSONObject(returnData);
                if (jsonObject.optInt("errno") == 0) {
                    errno = jsonObject.optInt("errno");
                    // optString gives an empty string when thumb_url is absent, while a missing
                    // data object throws and ends in the catch.
                    url = jsonObject.getJSONObject("data").optString("thumb_url");
                } else {
                    errno = jsonObject.optInt("errno");
                    errorMsg = jsonObject.optString("msg");
                    DabaLog.d(TAG, "errorMsg+" + errorMsg);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return url;
    }
}
