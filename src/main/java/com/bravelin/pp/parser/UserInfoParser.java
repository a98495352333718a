/*
 * Parses a user-info reply into a User, copying avatar urls, corporate id and email, coupon fields
 * and the share url; null comes back for empty input, a nonzero errno, malformed JSON or a missing
 * data object.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类描述：解析用户信息的PARSER
 */
public class UserInfoParser {
	public static final String TAG = UserInfoParser.class.getSimpleName();
	
	private int errno;
	private String errorMsg = "";

	public String getErrorMsg() {
		return errorMsg;
	}

	public int getErrno() {
		return errno;
	}
	
	public User parse(String returnData) {
		User user = null;
		if(TextUtils.isEmpty(returnData)){
			user = null;
		}else{
			try {
				JSONObject jsonData = new JSONObject(returnData);
				if (jsonData.optInt("errno") == 0) {
					errno = jsonData.optInt("errno");
					// getJSONObject throws before user is created, so a missing data object leaves
					// user null through the catch below.
					JSONObject objdata = jsonData.getJSONObject("data");
					user = new User();
					user.avatar = objdata.optString("image_small");
					user.avatarOrg = objdata.optString("image_big");
					user.corpId = objdata.optString("corp_id");
					user.corpEmail = objdata.optString("corp_email");
					user.isCorp = objdata.optBoolean("is_corpuser");
					// coupon_id and hasNewCoupon are read as ints and default to 0 when absent.
					user.newestCouponId = objdata.optInt("coupon_id");
					user.shareUrlForWx = objdata.optString("wx_share_url");
					user.isHasNewCoupon = objdata.optInt("hasNewCoupon");
				}else{
					errno = jsonData.optInt("errno");
					errorMsg = jsonData.optString("msg");
					DabaLog.d(TAG, "errorMsg+"+errorMsg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				
			}
		}
		return user;
	}
}
