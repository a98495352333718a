/*
 * Parses a schedule reply into a map holding a LineTicket under "route", with its stops as
 * LinePoint entries, and a List of Schedule under "schedules". The map is null for empty input, a
 * nonzero errno, malformed JSON, a missing data, route, stops or schedules entry, or an empty
 * schedules array. errno and errorMsg are set by each call that gets past JSON parsing and are
 * read through the getters afterwards.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.LinePoint;
import com.bravelin.pp.data.LineTicket;
import com.bravelin.pp.data.Schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类描述：解析班次列表PARSER
 */
public class ScheduleParser {
	public static final String TAG = ScheduleParser.class.getSimpleName();
	
	private int errno;
	private String errorMsg;

	public String getErrorMsg() {
		return errorMsg;
	}

	public int getErrno() {
		return errno;
	}

	public HashMap<String,Object> parse(String returnData) {
		HashMap<String,Object> map = new HashMap<String,Object>();
		if(TextUtils.isEmpty(returnData)){
			map = null;
		}else{
			try {
				List<Schedule> scheList = new ArrayList<Schedule>();
				JSONObject jsonData = new JSONObject(returnData);
				if (jsonData.optInt("errno")==0) {
					errno = jsonData.optInt("errno");
					JSONObject objdata = jsonData.getJSONObject("data");
					JSONObject objroute = objdata.getJSONObject("route");
					if(objroute != null){
						LineTicket route = new LineTicket();
						route.startPoint = objroute.optString("name_s");
						route.endPoint = objroute.optString("name_e");
						JSONArray arstops = objroute.getJSONArray("stops");
						for(int j=0;j<arstops.length();j++){
							LinePoint point = new LinePoint();
							JSONObject objpoint = arstops.getJSONObject(j);
							// Stop ids are read as ints and kept as text, so a missing id becomes
							// "0".
							point.pointId = String.valueOf(objpoint.optInt("id"));
							point.name = objpoint.optString("name");
							point.detail = objpoint.optString("detail");
							point.type = objpoint.optString("type");
							route.mListPoint.add(point);
						}
						map.put("route", route);
					}
					JSONArray array = objdata.getJSONArray("schedules");
					// An empty schedules array discards the whole result, including a route
					// already put in the map, so callers get null rather than a route with no
					// schedules.
					if(array.length() != 0){
						for (int i = 0; i < array.length(); i++) {
							Schedule sche = new Schedule();
							JSONObject obj = array.getJSONObject(i);
							sche.scheId = obj.optString("sche_id");
							sche.name = obj.optString("name");
							sche.startTime = obj.optString("setout_time");
							sche.endTime = obj.optString("arrival_time");
							scheList.add(sche);
						}
						map.put("schedules", scheList);
					}else{
						map = null;
					}
				}else{
					errno = jsonData.optInt("errno");
					errorMsg = jsonData.optString("msg");
					DabaLog.d(TAG, "errorMsg+"+errorMsg);
					map = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				map = null;
			}
		}
		return map;
	}
}
