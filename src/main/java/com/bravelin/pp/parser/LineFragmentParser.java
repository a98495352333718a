/*
 * Parses a route listing into LineTicket objects. Each carries id, name, sale and original price,
 * endpoint names, schedule id, frequent flag and its stops. The list is returned in a map under
 * the key "list". A nonzero errno or any JSONException returns null, with errno and errorMsg
 * readable through the getters afterwards.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.LinePoint;
import com.bravelin.pp.data.LineTicket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 供获取线路分类使用
 */

public class LineFragmentParser {
    public static final String TAG = LineFragmentParser.class.getSimpleName();
    private int errno;
    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }


    public int getErrno() {
        return errno;
    }

    /**
     * 解析json数据（数据集合)
     * @param returnData
     * @return
     */
    public HashMap<String,Object> parse(String returnData) {
        if (TextUtils.isEmpty(returnData)) {
            return null;
        }
        // The map is created before parsing but replaced by null on any error, so callers get
        // either a map holding the complete list or null.
        HashMap<String, Object> maps = new HashMap<String, Object>();
        try {
            List<LineTicket> list = new ArrayList<LineTicket>();
            JSONObject jsonObject = new JSONObject(returnData);
            if(jsonObject.optInt("errno")!=0){
                errno=jsonObject.optInt("errno");
                errorMsg = jsonObject.optString("msg");
                DabaLog.d(TAG,"errorMsg+"+errorMsg);
                return null;
            } else {
                errno=jsonObject.optInt("errno");
                JSONObject objdata = jsonObject.getJSONObject("data");
                JSONArray array = objdata.getJSONArray("list");
                JSONObject obj;
                for (int i=0;i<array.length();i++) {
                	LineTicket ticket = new LineTicket();
                	obj = array.getJSONObject(i);
                	// route_id is read as an int and turned into text, so a missing id becomes
                	// "0"; the stop id below is handled the same way.
                	ticket.lineId = String.valueOf(obj.optInt("route_id"));
                	ticket.lineName=obj.optString("name");
                	ticket.price= obj.optString("sale_price");
                	ticket.priceOrg= obj.optString("original_price");
                	ticket.startPoint=obj.optString("name_s");
                	ticket.endPoint=obj.optString("name_e");
                	ticket.shiftId=obj.optString("sche_id");
                	ticket.isFrequent=obj.optString("is_frequent");
                	// stops is required for every route; a route without it makes the whole parse
                	// return null.
                	JSONArray stops = obj.getJSONArray("stops");
                	JSONObject objpoint;
                	for(int j =0;j<stops.length();j++) {
                		LinePoint point = new LinePoint();
                		objpoint = stops.getJSONObject(j);
                		point.pointId=String.valueOf(objpoint.optInt("id"));
                		point.name = objpoint.optString("name");
                		point.detail = objpoint.optString("detail");
                		point.type=objpoint.optString("type");
                		ticket.mListPoint.add(point);
                	}
                	list.add(ticket);
                }
                // An empty data.list still returns a map, whose list is empty.
                maps.put("list", list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            maps = null;
        }
        return maps;
    }
}
