/*
 * Holds one date entry of a line with ticket, price and deadline strings; strings start empty and
 * both flags false, so a new entry reads as unavailable and unbooked.
 */
package com.bravelin.pp.data;

public class LineDate {
	public String date;
	public boolean avaliable;
	public String schi_id;
	public String remain_ticket;
	public String book_deadline;
	public boolean has_booked;
	public String sale_price;
	public String org_price;
	public String week;
	public String day;
	
	public LineDate() {
		date = "";
		avaliable = false;
		schi_id = "";
		remain_ticket = "";
		book_deadline = "";
		has_booked = false;
		sale_price = "";
		org_price = "";
		week = "";
		day = "";
	}
}
