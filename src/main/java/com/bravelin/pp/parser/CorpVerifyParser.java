/*
 * Turns a reply listing corporations into CorpInfoData entries carrying id, name and mail host, in
 * the order the server sent them. Errors come back as null, with errno and errorMsg kept for the
 * getters.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.CorpInfoData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取企业邮箱后缀的parser
 */

public class CorpVerifyParser {
    public static final String TAG = CorpVerifyParser.class.getSimpleName();
    private int errno;
    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }


    public int getErrno() {
        return errno;
    }

    /**
     * 解析json数据（获取企业列表)
     * @param returnData
     * @return
     */
    public List<CorpInfoData> parse(String returnData) {
        if (TextUtils.isEmpty(returnData)) {
            return null;
        }
        List<CorpInfoData> mList = null;
        try {
            JSONObject jsonObject = new JSONObject(returnData);
            mList = new ArrayList<CorpInfoData>();
            if(jsonObject.optInt("errno")!=0){
                errno=jsonObject.optInt("errno");
                errorMsg = jsonObject.optString("msg");
                DabaLog.d(TAG,"errorMsg+"+errorMsg);
                // A server-side error returns null, not the empty list allocated above, so callers
                // must tell null apart from an empty result when data.list has no entries.
                return null;
            } else {
                errno=jsonObject.optInt("errno");
                JSONArray array = jsonObject.getJSONObject("data").getJSONArray("list");
                JSONObject obj;
                for (int i=0;i<array.length();i++) {
                	obj = array.getJSONObject(i);
                	CorpInfoData info = new CorpInfoData();
                	info.corpId = obj.optString("corp_id");
                	info.name = obj.optString("name");
                	// The mail_host value is stored in the suffex field.
                	info.suffex = obj.optString("mail_host");
                	mList.add(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing data or list, or a list entry that is not an object, discards any entries
            // already added.
            mList = null;
        }
        return mList;
    }
}
