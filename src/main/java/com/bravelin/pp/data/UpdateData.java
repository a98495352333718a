/*
 * Holds the version, url, msg and force values of an update check, each starting empty.
 */
package com.bravelin.pp.data;

public class UpdateData {
	public String version;
	public String url;
	public String msg;
	public String force;
	
	public UpdateData() {
		version = "";
		url = "";
		msg = "";
		force = "";
	}
}
