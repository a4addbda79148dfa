/*
 * Static conversions between Date, text and LocalDateTime. Each call builds its own
 * SimpleDateFormat because that class keeps parse state and cannot be shared between threads.
 */
package com.belbelio.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Date helpers. Conversions to and from java.time use the system time zone.
 */
public class DateUtils {

	public static final String DATA_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Formats a date with the pattern. A null date gives null.
	 */
	public static String datetoStr(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Parses text with the pattern. Null or blank text gives null; text that does not match the
	 * pattern throws IllegalArgumentException.
	 */
	public static Date strToDate(String str, String pattern) {
		if (str == null || str.trim().isEmpty()) {
			return null;
		}
		try {
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over (month 13
			// moves into the next year); only text it cannot read at all reaches the catch.
			return new SimpleDateFormat(pattern).parse(str);
		} catch (ParseException e) {
			throw new IllegalArgumentException("日期格式错误: " + str + " (" + pattern + ")", e);
		}
	}

	public static LocalDateTime dateToLocalDateTime(Date date) {
		// Both java.time conversions throw NullPointerException on null input, unlike datetoStr
		// and strToDate.
		return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}

	public static Date localDateTimeToDate(LocalDateTime localDateTime) {
		return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Negative when date1 is before date2, 0 when equal, positive when after.
	 */
	public static int compareTo(Date date1, Date date2) {
		// A null on either side throws NullPointerException.
		return date1.compareTo(date2);
	}
}
