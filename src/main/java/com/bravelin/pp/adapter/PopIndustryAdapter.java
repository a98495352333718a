/*
 * Supplies wheel items as single TextViews, each freshly inflated and styled with the current
 * colour and size. Colour and size can be changed before items are requested; items made earlier
 * keep their old style.
 */
package com.bravelin.pp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravelin.pp.R;

import java.util.ArrayList;

/**
 * 滚轮选择项的适配器：每项一行文字
 */
public class PopIndustryAdapter {
	private Context mContext;
	private ArrayList<String> mItems;
	private int mTextColor = 0xFF585858;
	private int mTextSize = 18;// sp

	public PopIndustryAdapter(Context context, ArrayList<String> items) {
		mContext = context;
		mItems = items;
	}

	public void setTextColor(int textColor) {
		mTextColor = textColor;
	}

	public void setTextSize(int textSize) {
		mTextSize = textSize;
	}

	public int getItemsCount() {
		return mItems == null ? 0 : mItems.size();
	}

	public TextView getItem(int index, ViewGroup parent) {
		TextView view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.item_pop_industry, parent, false);
		view.setText(mItems.get(index));
		view.setTextColor(mTextColor);
		// setTextSize with one argument takes scaled pixels, so the default 18 means 18sp.
		view.setTextSize(mTextSize);
		return view;
	}
}
