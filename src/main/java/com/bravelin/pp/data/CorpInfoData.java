/*
 * Holds a company's name, suffex and corpId, each starting as an empty string.
 */
package com.bravelin.pp.data;

public class CorpInfoData {
	public String name;
	public String suffex;
	public String corpId;
	
	public CorpInfoData() {
		name = "";
		suffex = "";
		corpId = "";
	}
}
