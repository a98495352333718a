/*
 * Charter-bus request form with text fields for passengers, purpose, start, end, contact and
 * phone, plus counters for small, middle and big buses. Each plus or minus click changes one of
 * the small, mid and big fields and then calls refreshLayoutBus. That method rewrites all three
 * counts and switches each tile between a yellow style when its count is above zero and a gray
 * style at zero. Tapping the time field opens a DateWheelWindow popup, and the chosen time is
 * written back into that field. The counts live only in these fields and are redrawn from them on
 * every change.
 */
package com.bravelin.pp.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelin.pp.R;
import com.bravelin.pp.view.DateWheelWindow;

/**
 * 包车页面
 * */
public class RentBusActivity extends BaseActivity implements View.OnClickListener{
	private ImageView mBack;
	private TextView mTitle;
	private EditText mEditNum;
	private EditText mEditUse;
	private EditText mEditStart;
	private EditText mEditEnd;//终点
	private TextView mUserTime;//使用日期
	private EditText mEditContact;
	private EditText mPhone;
	private TextView mSubmit;
	/**
	 * Number of buses chosen for each size. Each starts at 0 and never goes below 0, because minus
	 * only decrements a positive count; plus has no upper limit.
	 */
	private int small = 0;
	private int mid = 0;
	private int big = 0;
	
	private LinearLayout mLayouSmall;
	private LinearLayout mLayoutMid;
	private LinearLayout mLayoutBig;
	private ImageView mBusSmall;
	private ImageView mBusMid;
	private ImageView mBusBig;
	private TextView mTextSmall;
	private TextView mTextMid;
	private TextView mTextBig;
	private TextView mNumSmall;
	private TextView mNumMid;
	private TextView mNumBig;
	private ImageView mMinusSmall;
	private ImageView mMinusMid;
	private ImageView mMinusBig;
	private ImageView mPlusSmall;
	private ImageView mPlusMid;
	private ImageView mPlusBig;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rent_bus);
		
		// Views are bound before initEvent and initView because both use the fields that
		// findViewById assigns.
		findViewById();
		initEvent();
		initView();
		
	}

	private void initEvent(){
		mBack.setOnClickListener(this);
		mMinusSmall.setOnClickListener(this);
		mMinusMid.setOnClickListener(this);
		mMinusBig.setOnClickListener(this);
		mPlusSmall.setOnClickListener(this);
		mPlusMid.setOnClickListener(this);
		mPlusBig.setOnClickListener(this);
		mUserTime.setOnClickListener(this);
		mSubmit.setOnClickListener(this);
	}
	
	private void initView(){
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.text_bus_rent));
	}
	
	private void findViewById(){
		
		mTitle = (TextView)findViewById(R.id.text_title);
		mBack = (ImageView)findViewById(R.id.button_bar_left);
		mEditNum = (EditText)findViewById(R.id.rent_person_num);
		mEditUse = (EditText)findViewById(R.id.rent_bus_use);
		mEditStart = (EditText)findViewById(R.id.rent_point_start);
		mEditEnd = (EditText)findViewById(R.id.rent_point_end);
		mUserTime = (TextView)findViewById(R.id.rent_use_time);
		mEditContact = (EditText)findViewById(R.id.rent_contact);
		mPhone = (EditText)findViewById(R.id.rent_phone);
		mSubmit = (TextView)findViewById(R.id.rent_submit);
		mLayouSmall = (LinearLayout)findViewById(R.id.rent_layout_small);
		mLayoutMid = (LinearLayout)findViewById(R.id.rent_layout_mid);
		mLayoutBig = (LinearLayout)findViewById(R.id.rent_layout_big);
		mBusSmall = (ImageView)findViewById(R.id.rent_icon_small);
		mBusMid = (ImageView)findViewById(R.id.rent_icon_mid);
		mBusBig = (ImageView)findViewById(R.id.rent_icon_big);
		mTextSmall = (TextView)findViewById(R.id.rent_text_small);
		mTextMid = (TextView)findViewById(R.id.rent_text_mid);
		mTextBig = (TextView)findViewById(R.id.rent_text_big);
		mNumSmall = (TextView)findViewById(R.id.rent_num_small);
		mNumMid = (TextView)findViewById(R.id.rent_num_mid);
		mNumBig = (TextView)findViewById(R.id.rent_num_big);
		mMinusSmall = (ImageView)findViewById(R.id.rent_minus_small);
		mMinusMid = (ImageView)findViewById(R.id.rent_minus_mid);
		mMinusBig = (ImageView)findViewById(R.id.rent_minus_big);
		mPlusSmall = (ImageView)findViewById(R.id.rent_plus_small);
		mPlusMid = (ImageView)findViewById(R.id.rent_plus_mid);
		mPlusBig = (ImageView)findViewById(R.id.rent_plus_big);
		
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rent_minus_small:
			// Pressing minus at 0 leaves the count at 0 but still redraws, which changes nothing
			// because refreshLayoutBus derives everything from the counts.
			if(small > 0){
				--small;
			}
			refreshLayoutBus();
			break;
		case R.id.rent_plus_small:
			++small;
			refreshLayoutBus();
			break;
		case R.id.rent_minus_mid:
			if(mid > 0){
				--mid;
			}
			refreshLayoutBus();
			break;
		case R.id.rent_plus_mid:
			++mid;
			refreshLayoutBus();
			break;
		case R.id.rent_minus_big:
			if(big > 0){
				--big;
			}
			refreshLayoutBus();
			break;
		case R.id.rent_plus_big:
			++big;
			refreshLayoutBus();
			break;
		case R.id.rent_use_time:
			
			// An anonymous subclass supplies assignDateView, which joins the superclass fields
			// mChoicedAmpm, mChoicedHours and mChoicedMinutes, with a colon before the minutes,
			// into the time field and then closes the popup; a new window is built on every tap.
			DateWheelWindow startPopWindow = new DateWheelWindow(this, 0) {
				@Override
				public void assignDateView() {
					mUserTime.setText(mChoicedAmpm + mChoicedHours + ":" + mChoicedMinutes);
					dismiss();
				}
			};
			// mTitle serves only as the anchor view that supplies the window token; the popup is
			// placed at the bottom of the screen with no offset.
			startPopWindow.showAtLocation(mTitle, Gravity.BOTTOM, 0, 0); 
			break;
		case R.id.button_bar_left:
			onBackPressed();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Each size is handled on its own by the same rule: a count above 0 gives a yellow border, the
	 * icon whose name ends in an underscore, and yellow text; 0 gives the gray border, the plain
	 * icon and gray text. For example, small 2, mid 0, big 1 highlights the small and big tiles
	 * and leaves the middle one gray.
	 */
	private void refreshLayoutBus(){
		mNumSmall.setText(small + "");
		mNumMid.setText(mid + "");
		mNumBig.setText(big + "");
		if(small > 0){
			mLayouSmall.setBackgroundResource(R.drawable.common_border_yellow);
			mBusSmall.setImageResource(R.drawable.rent_bus_small_);
			mTextSmall.setTextColor(getResources().getColor(R.color.common_text_yellow));
			mNumSmall.setTextColor(getResources().getColor(R.color.common_text_yellow));
		}else{
			mLayouSmall.setBackgroundResource(R.drawable.common_border_grey);
			mBusSmall.setImageResource(R.drawable.rent_bus_small);
			mTextSmall.setTextColor(getResources().getColor(R.color.common_text_gray));
			mNumSmall.setTextColor(getResources().getColor(R.color.common_text_gray));
		}
		if(mid > 0){
			mLayoutMid.setBackgroundResource(R.drawable.common_border_yellow);
			mBusMid.setImageResource(R.drawable.rent_bus_middle_);
			mTextMid.setTextColor(getResources().getColor(R.color.common_text_yellow));
			mNumMid.setTextColor(getResources().getColor(R.color.common_text_yellow));
		}else{
			mLayoutMid.setBackgroundResource(R.drawable.common_border_grey);
			mBusMid.setImageResource(R.drawable.rent_bus_middle);
			mTextMid.setTextColor(getResources().getColor(R.color.common_text_gray));
			mNumMid.setTextColor(getResources().getColor(R.color.common_text_gray));
		}
		if(big > 0){
			mLayoutBig.setBackgroundResource(R.drawable.common_border_yellow);
			mBusBig.setImageResource(R.drawable.rent_bus_big_);
			mTextBig.setTextColor(getResources().getColor(R.color.common_text_yellow));
			mNumBig.setTextColor(getResources().getColor(R.color.common_text_yellow));
		}else{
			mLayoutBig.setBackgroundResource(R.drawable.common_border_grey);
			mBusBig.setImageResource(R.drawable.rent_bus_big);
			mTextBig.setTextColor(getResources().getColor(R.color.common_text_gray));
			mNumBig.setTextColor(getResources().getColor(R.color.common_text_gray));
		}
		
		
	}
	
}
