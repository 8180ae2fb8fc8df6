/*
 * Turns server date text into Date objects and formats countdowns. parseDate reads ISO 8601 text
 * as Los Angeles time, parseUTCDate reads the same pattern as UTC, and parseDateJSON reads the
 * /Date(millis±hhmm)/ form. convertToLocal moves a Calendar's instant by the gap between Los
 * Angeles and device offsets, and getClockTimeFromMillisRemaining renders time left as days or a
 * clock. The three formatters are shared static state, so each parse method sets its formatter's
 * zone just before parsing, and parse errors are reported and rethrown as SAXException.
 */
package me.welretor.api.impl.util;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import me.welretor.R;
import me.welretor.util.CrashReportUtils;

import org.xml.sax.SAXException;

/**
 * Contains functions that are useful for working with {@link Date} objects.
 *
 */
public class DateUtils {

    @SuppressLint("SimpleDateFormat")
    private final static SimpleDateFormat CLOCK_FORMAT = new SimpleDateFormat("HH:mm:ss");
    
	@SuppressLint("SimpleDateFormat")
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	@SuppressLint("SimpleDateFormat")
	private final static SimpleDateFormat UTC_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	static{
		// UTC makes a duration format as elapsed time with no device offset added, so 3,723,000 ms
		// prints as 01:01:03.
		CLOCK_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	
	
	/**
	 * Accepts an ISO 8601 Date String
	 * and returns a Date Object
	 * 
	 * @param dateString	the ISO 8601 Date string
	 * @return	the parsed Date
	 */
	public static Date parseDate(final String dateString) throws SAXException {
		try {
			// The zone is set on every call because the formatter is shared.
			DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
			final Date date = DATE_FORMAT.parse(dateString);
			// Calendar is set to America/Los_Angeles timezone
			final GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("America/Los_Angeles"));
			cal.setTimeInMillis(date.getTime());
			return cal.getTime();
		} catch (ParseException e) {
			CrashReportUtils.reportException(e);
			e.printStackTrace();
			throw new SAXException(e.getMessage());
		}
	}
	
	public static Date parseDateJSON(final String utcDate) throws SAXException {
		// Sample string date format: /Date(1367936400000-0700)/
		//									|			  | |-TimeZoneOffest
		//									|-UTC Time
		final String adjUTCDate = utcDate.replace("/", "").replace("Date(","").replace(")", "");
		try{
			// The first 13 characters must be epoch milliseconds, and the divide then multiply
			// drops sub-second digits, so 1367936400123 becomes 1367936400000.
			final long utcTime = ( Long.parseLong ( adjUTCDate.substring(0, 13) ) )/1000 * 1000;
			
			int tzOffset = 0;
			try{
				// Characters 13 to 18 hold the signed hhmm offset, so "-0700" parses to -700; a
				// missing or malformed offset leaves 0.
				tzOffset = Integer.parseInt ( adjUTCDate.substring(13, 18)) ;
			}catch(Exception e){
				// ignore by default tzOffset is 0
			}
			// tzOffset has to be /100 cause it has 4 decimals -0700
			final Calendar cal = new GregorianCalendar( );
			cal.setTimeInMillis(utcTime);
			// Java's remainder keeps the sign, so -700 gives -7 hours and 0 minutes, and "+0530"
			// gives +5 hours and +30 minutes.
			cal.add(Calendar.HOUR_OF_DAY, tzOffset / 100 );
			cal.add(Calendar.MINUTE, tzOffset % 100);
			
			final Date d = cal.getTime();
			return d;
		}catch(Exception e){
			// Any failure is wrapped here, including a string shorter than 13 characters.
			CrashReportUtils.reportException(e);
			e.printStackTrace();
			throw new SAXException(e.getMessage());
		}
	}
	
	public static Date parseUTCDate(final String dateString) throws SAXException {
		try {
			
			UTC_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
			final Date date = UTC_DATE_FORMAT.parse(dateString);
			final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			cal.setTimeInMillis(date.getTime());
			return cal.getTime();
		} catch (ParseException e) {
			CrashReportUtils.reportException(e);
			e.printStackTrace();
			throw new SAXException(e.getMessage());
		}
	}
	
	/**
	 * Method that accepts an ISO 8601 date, in the PST timezone, and generates a Date, that references the appropiate time of the local timezone
	 */
	public static Date convertToLocal(Calendar serverDate) {
		System.out.println("DateUtils.convertToLocal() Server date ["+serverDate+"]");
		final Date date = serverDate.getTime();
		System.out.println("DateUtils.convertToLocal() Input in PST date ["+date+"]");

		final long msFromEpochGmt = date.getTime();
		final TimeZone tz = TimeZone.getTimeZone("America/Los_Angeles");
		final TimeZone localTz = TimeZone.getDefault();
		// The Los Angeles offset is taken at the input instant.
		final int offsetPSTFromUTC = tz.getOffset(msFromEpochGmt);
		
		
		final Calendar localCal = Calendar.getInstance(TimeZone.getDefault());
		final Date localDate = localCal.getTime();
		final long msLocalFromEpochGmt = localDate.getTime();
		// The local offset is taken at the current time, not at the input instant.
		final int offsetLocalFromUTC =  localTz.getOffset(msLocalFromEpochGmt);
		System.out.println("DateUtils.convertToLocal() Offset Local is "+offsetLocalFromUTC);
		
		
		localCal.setTime(date);
		// With Los Angeles at -7 hours and local at +2 hours, the two adds move the instant
		// forward 9 hours.
		localCal.add(Calendar.MILLISECOND, -offsetPSTFromUTC);
		localCal.add(Calendar.MILLISECOND, offsetLocalFromUTC);
		
		System.out.println("DateUtils.convertToLocal() Created local cal with date ["+localCal.getTime()+"]");

		return localCal.getTime();
	}

	public static CharSequence getClockTimeFromMillisRemaining(
			final long millisUntilFinished, final Resources resources) {
		final int dayInMillis = 24 * 60 * 60 * 1000;
		
		final Date timeLeft = new Date(millisUntilFinished);
		
		// Integer division floors, so 90,000,000 ms is 1 day and yields the one-day string;
		// anything below 86,400,000 ms, including negative values, falls through to the clock
		// format.
		final int daysLeft = (int) (millisUntilFinished / dayInMillis) ;
		return (daysLeft == 1) ? resources.getString(R.string.one_day) : ((daysLeft > 1) ? resources.getString(R.string.x_days, daysLeft) : CLOCK_FORMAT.format(timeLeft));
	}
}
