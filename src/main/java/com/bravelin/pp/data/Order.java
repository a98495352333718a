/*
 * Holds an order's id, creation time, price, stage and status with its LineTicket entries in
 * mList; strings start empty and mList as an empty list.
 */
package com.bravelin.pp.data;

import java.util.ArrayList;
import java.util.List;

public class Order {
	public String oid;
	public String createtime;
	public String price;
	public String stage;
	public String status;
	
	public List<LineTicket> mList;
	
	public Order() {
		oid = "";
		createtime = "";
		price = "";
		stage = "";
		status = "";
		
		mList = new ArrayList<LineTicket>();
	}
}
