/*
 * Extends BaseTicket with the line's stops, dates and coupons as lists. Each list is created empty
 * after super() fills the base fields, so callers can append without a null check.
 */
package com.bravelin.pp.data;

import java.util.ArrayList;
import java.util.List;

public class LineTicket extends BaseTicket {

	private static final long serialVersionUID = -5393054065380827831L;
	
	// list
	public List<LinePoint> mListPoint;
	public List<LineDate> mListDate;
	public List<Coupon> mListCoupon;
	
	public LineTicket() {
		super();
		
		mListPoint = new ArrayList<LinePoint>();
		mListDate = new ArrayList<LineDate>();
		mListCoupon = new ArrayList<Coupon>();
		
	}
}
