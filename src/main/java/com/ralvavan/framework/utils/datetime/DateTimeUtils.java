package com.ralvavan.framework.utils.datetime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility methods to manage date time (UTC / local time).
 * 
 */
public class DateTimeUtils {

	/**
	 * Compute the offset between a given UTC time and the current UTC time.
	 * @param originalUTCTime ORIGINAL UTC time.
	 * @return offset in seconds to add to current UTC time to retrieve the original UTC time.
	 */
	public static long computeTimeOffset(long originalUTCTime) {
		Long localTime = getUTCTime();
		// Both values are in seconds, so the offset is too. Example: original 1000, now 900 gives
		// 100.
		return originalUTCTime - localTime;
	}

	/**
	 * Return a string representation of a LOCAL time in seconds.
	 * @param timeInSec LOCAL time in seconds
	 * @return string representation of a local time
	 */
	public static String debugFormat(long timeInSec){
		DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
		// Seconds are turned into milliseconds for Date, and the result is shown in the default
		// time zone.
		return dateFormat.format(new Date(timeInSec * 1000));
	}
	
	/**
	 * Return current UTC time in seconds.
	 * @return current UTC time in seconds.
	 */
	public static long getUTCTime(){
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Epoch milliseconds do not depend on the Calendar's zone. Integer division drops the
		// sub-second part.
		return c.getTimeInMillis() / 1000;
	}
	
	/**
	 * Return current UTC time in seconds, and adjusted with a given offset.
	 * @param offset Offset to add to current UTC time.
	 * @return current UTC time in seconds, adjusted with given offset.
	 */
	public static long getUTCTimeWithOffset(long offset){
		return getUTCTime() + offset;
	}
	
	/**
	 * Return a string representation of the time of a given date, in UTC.
	 * @param utc time in milliseconds.
	 * @return UTC time representation.
	 */
	public static String getUtcDateTimeAsString(long utc) {
		// Unlike the other methods, this takes milliseconds, and it shows only the time of day,
		// not the date.
		DateFormat df = DateFormat.getTimeInstance();
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        return df.format(new Date(utc));
	}
}
