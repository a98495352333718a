/*
 * Holds a schedule's id, name, start time and end time, all starting empty.
 */
package com.bravelin.pp.data;

public class Schedule {
	public String scheId;
	public String name;
	public String startTime;
	public String endTime;
	
	public Schedule() {
		scheId = "";
		name = "";
		startTime = "";
		endTime = "";
	}
}
