package me.welretor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates as ISO 8601 date-time strings in UTC ("2014-05-21T17:03:09Z").
 * The result goes into query strings unencoded, so it holds no '+' offset.
 */
public final class ISO8601 {

	private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private ISO8601() {
	}

	public static String fromDate(Date date) {
		// A new SimpleDateFormat for every call because the class is not thread-safe. Locale.US
		// keeps the digits ASCII.
		SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
		// The literal 'Z' in the pattern is only correct because the zone is UTC.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public static String now() {
		return fromDate(new Date());
	}
}
