package me.welretor.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import me.welretor.WelreTorApplication;

/**
 * Date helpers for display. Parsing ({@code parseDateJSON}, ...) is inherited from
 * {@link me.welretor.api.impl.util.DateUtils}.
 */
public class DateUtils extends me.welretor.api.impl.util.DateUtils {

	/**
	 * Strictly before the device clock, so a date equal to now does not count as past.
	 */
	public static boolean isInPast(Date date) {
		return date.before(new Date());
	}

	/**
	 * The time range of a session, e.g. "Tue, May 20, 9:00 AM – 10:30 AM", in the event's time zone
	 * (the device's when the zone is null).
	 */
	public static String getPeriod(Date start, Date end, String timeZoneId) {
		Context context = WelreTorApplication.getInstance();
		int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY
				| android.text.format.DateUtils.FORMAT_SHOW_TIME | android.text.format.DateUtils.FORMAT_ABBREV_ALL;
		// Follows the user's 12/24-hour setting rather than the locale's default.
		if (DateFormat.is24HourFormat(context)) {
			flags |= android.text.format.DateUtils.FORMAT_24HOUR;
		}
		// A fresh Formatter for every call, because formatDateRange appends to the formatter's
		// buffer and a shared one would pile up earlier results.
		Formatter formatter = new Formatter(new StringBuilder(50), Locale.getDefault());
		return android.text.format.DateUtils.formatDateRange(context, formatter, start.getTime(), end.getTime(), flags,
				timeZoneId).toString();
	}

	/**
	 * A short readable time for something that is over, relative to now ("Yesterday", "3 days ago", "May 20").
	 */
	public static String getFriendlyTime(Date date) {
		// Whole-day resolution, so anything within the last day is never shown in minutes or
		// hours.
		return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
				android.text.format.DateUtils.DAY_IN_MILLIS).toString();
	}

	/**
	 * The dates an event runs, e.g. "May 20 – 22, 2014".
	 */
	public static String getEventPeriod(Date start, Date end) {
		Context context = WelreTorApplication.getInstance();
		int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR
				| android.text.format.DateUtils.FORMAT_ABBREV_MONTH;
		// formatDateRange treats the end as exclusive: one millisecond past the end keeps the last day in the range
		return android.text.format.DateUtils.formatDateRange(context, start.getTime(), end.getTime() + 1, flags);
	}

	/**
	 * When an activity-feed entry was posted, relative to now ("Just now", "5 min. ago", "2 hr. ago").
	 */
	public static String getDisplayTimeForActivityFeed(Date date) {
		// Minute resolution with abbreviated units, so seconds are never shown.
		return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
				android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE)
				.toString();
	}
}
