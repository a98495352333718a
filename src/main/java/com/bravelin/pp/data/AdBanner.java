/*
 * Holds one ad banner's id, image address, type and target address, each starting empty.
 */
package com.bravelin.pp.data;

public class AdBanner {
	public String adIntentUrl = "";
	public String adId = "";
	public String adImageUrl = "";
	public String adType = "";
}
