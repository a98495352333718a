/*
 * Carries an order id oid with pay, totalFee, subject and body strings for a payment, all starting
 * empty.
 */
package com.bravelin.pp.data;

public class ZfbParams {
	public String oid;
	public String pay;
	public String totalFee;
	public String subject;
	public String body;
	
	public ZfbParams() {
		oid = "";
		pay = "";
		totalFee = "";
		subject = "";
		body = "";
	}
}
