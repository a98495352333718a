/*
 * Holds one coupon's id, status, fee and start and end time strings, all starting empty.
 */
package com.bravelin.pp.data;

public class Coupon {
	public String coupon_id;
	public String status;
	public String fee;
	public String startTime;
	public String endTime;
	
	public Coupon() {
		coupon_id = "";
		status = "";
		fee = "";
		startTime = "";
		endTime = "";
	}
}
