/*
 * Formats milliseconds as hyphen-joined date and time fields in the default time zone, and tells
 * morning from afternoon by the current hour.
 */
package com.bravelin.pp.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
	/**
	 * The time as "yyyy-MM-dd-HH-mm-ss", so that callers split it on "-".
	 */
	public static String getTimeBySecond24(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA).format(new Date(millis));
	}

	/**
	 * Morning lines are shown before noon, evening lines after.
	 */
	public static boolean getIsShowMoring() {
		// Hours 0 through 11 count as morning; 12 and later do not.
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
	}
}
