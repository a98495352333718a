/*
 * Holds a district's id and name plus its StreetArea entries in mList, which starts as an empty
 * list.
 */
package com.bravelin.pp.data;

import java.util.ArrayList;
import java.util.List;

public class DistrictArea {
	public String districtId;
	public String name;
	public List<StreetArea> mList;
	
	public DistrictArea() {
		districtId = "";
		name = "";
		mList = new ArrayList<StreetArea>();
	}
}
