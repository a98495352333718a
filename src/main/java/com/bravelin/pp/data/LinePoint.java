/*
 * Holds one stop of a line with its id, name, detail, type and time, plus image address strings in
 * mImages; everything starts empty.
 */
package com.bravelin.pp.data;

import java.util.ArrayList;
import java.util.List;

public class LinePoint {
	public String pointId;
	public String name;
	public String detail;
	public String type;
	public String time;
	
	//站点上的图片
	public List<String> mImages;
	
	public LinePoint() {
		pointId = "";
		name = "";
		detail = "";
		type = "";
		time = "";
		mImages = new ArrayList<String>();
	}
}
