/*
 * Reads an app-update reply into an UpdateData holding version, url, message and a force flag,
 * keeping errno and the server message for the getters.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.UpdateData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类描述：应用升级信息parser
 */
public class UpdateParser {
	public static final String TAG = UpdateParser.class.getSimpleName();
	
	private int errno;
	/**
	 * Starts empty and optString never yields null, so getErrorMsg never returns null; a failure
	 * message stays even after a later success.
	 */
	private String errorMsg = "";

	public String getErrorMsg() {
		return errorMsg;
	}

	public int getErrno() {
		return errno;
	}

	/**
	 * Returns null for empty input, a nonzero errno, malformed JSON or a reply without a "data"
	 * object. A missing "errno" counts as success.
	 */
	public UpdateData parse(String returnData) {
		UpdateData update = null;
		if(TextUtils.isEmpty(returnData)){
			update = null;
		}else{
			try {
				JSONObject jsondata = new JSONObject(returnData);
				if (jsondata.optInt("errno")==0) {
					update = new UpdateData();
					errno = jsondata.optInt("errno");
					JSONObject objdata = jsondata.getJSONObject("data");
					// value is read as an int and stored as text, so a missing version becomes
					// "0".
					update.version = String.valueOf(objdata.optInt("value"));
					update.url = objdata.optString("url");
					update.msg = objdata.optString("msg");
					boolean isforce = objdata.optBoolean("force");
					if(!isforce){
						update.force = "0";
					}else{
						update.force = "1";
					}
				}else{
					errno = jsondata.optInt("errno");
					errorMsg = jsondata.optString("msg");
					DabaLog.d(TAG, "errorMsg+"+errorMsg);
				}
			} catch (JSONException e) {
				// Needed because update was already created before the data lookup threw.
				update = null;
				e.printStackTrace();
			}
		}
		return update;
	}
}
