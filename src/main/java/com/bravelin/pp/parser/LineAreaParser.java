/*
 * Builds the service-area tree from a reply. Each district in data.area becomes a DistrictArea
 * whose mList holds its streets as StreetArea entries, both in server order. Errors return null,
 * with errno and errorMsg kept for the getters.
 */
package com.bravelin.pp.parser;

import android.text.TextUtils;

import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.DistrictArea;
import com.bravelin.pp.data.StreetArea;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取营运区域的parser
 */

public class LineAreaParser {
    public static final String TAG = LineAreaParser.class.getSimpleName();
    private int errno;
    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }


    public int getErrno() {
        return errno;
    }

    /**
     * 解析json数据（获取数据集合)
     * @param returnData
     * @return
     */
    public List<DistrictArea> parse(String returnData) {
        if (TextUtils.isEmpty(returnData)) {
            return null;
        }
        List<DistrictArea> mList = null;
        try {
            JSONObject jsonObject = new JSONObject(returnData);
            if(jsonObject.optInt("errno")!=0){
                errno=jsonObject.optInt("errno");
                errorMsg = jsonObject.optString("msg");
                DabaLog.d(TAG,"errorMsg+"+errorMsg);
                return null;
            } else {
                errno=jsonObject.optInt("errno");
                // area and every district's streets array are required; if any is missing, or an
                // entry is not an object, the whole result is null rather than a partial tree.
                JSONArray arrayArea = jsonObject.getJSONObject("data").getJSONArray("area");
                // Allocated only after the errno check passes, so a failed reply never produces a
                // list.
                mList = new ArrayList<DistrictArea>();
                JSONObject objDis;
                JSONObject objSt;
                for(int i=0;i<arrayArea.length();i++) {
                	DistrictArea district = new DistrictArea();
                	objDis =arrayArea.getJSONObject(i);
                	district.districtId = objDis.optString("district_id");
                	district.name = objDis.optString("district_name");
                	// A district with an empty streets array is still added, with an empty street
                	// list.
                	JSONArray arrayStreet = objDis.getJSONArray("streets");
                	for(int j=0;j<arrayStreet.length();j++) {
                		StreetArea street = new StreetArea();
                		objSt = arrayStreet.getJSONObject(j);
                		street.streetId = objSt.optString("street_id");
                		street.name = objSt.optString("street_name");
	                	district.mList.add(street);
                	}
                	mList.add(district);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mList = null;
        }
        return mList;
    }
}
