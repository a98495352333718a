/*
 * Holds a user's profile and company fields. Strings start empty and isCorp false, while
 * newestCouponId and isHasNewCoupon keep Java's default of 0.
 */
package com.bravelin.pp.data;

public class User {
	
	public String userId;
	public String avatar;
	public String avatarOrg;
	public String corpId;
	public String corpEmail;
	public boolean isCorp;
	public String shareUrlForWx;
	
	public int newestCouponId;
	public int isHasNewCoupon;
	
	public User() {
		userId = "";
		avatar = "";
		avatarOrg = "";
		corpId = "";
		corpEmail = "";
		isCorp = false;
		shareUrlForWx = "";
	}
}
