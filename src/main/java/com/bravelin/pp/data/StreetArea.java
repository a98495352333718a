/*
 * Holds a street's id and name, both starting as empty strings.
 */
package com.bravelin.pp.data;

public class StreetArea {
	public String streetId;
	public String name;
	
	public StreetArea() {
		streetId = "";
		name = "";
	}
}
