package com.bravelin.pp.adapter;
// TODO skeleton
public class PopIndustryAdapter {
	public PopIndustryAdapter(android.content.Context c, java.util.ArrayList<String> l) {}
	public void setTextColor(int c) {}
	public void setTextSize(int s) {}
}
