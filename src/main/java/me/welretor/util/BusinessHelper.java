/*
 * Builds business content URIs from a provider string resource and turns a distance number into
 * display text in feet or miles.
 */
package me.welretor.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import java.text.DecimalFormat;

import me.welretor.WelreTorApplication;
import me.welretor.R;

public class BusinessHelper {
	private static final DecimalFormat DISTANCE_FORMAT = new DecimalFormat("#.##");
	private static final DecimalFormat FEET_FORMAT = new DecimalFormat("###");
	public static final String BUSINESS_URL;
	static {
		// This block runs on first use of the class, so WelreTorApplication.resources must already
		// be set by then.
		final Resources resources = WelreTorApplication.resources;
		BUSINESS_URL =  "content://" + resources.getString(R.string.provider_businesses_business_url);
		System.out.println("BusinessHelper.initialize() "+BUSINESS_URL);
	}		
	public static final Uri createUri(int businessId) {
		// The id is appended directly after BUSINESS_URL, and no separator is added here.
		return  Uri.parse(BUSINESS_URL+businessId);
	}
	public static String getDisplayDistance(Context context, double distance) {
		// Example: 0.5 gives 0.5*3280 = 1640, so "1640 feet away"; 2.5 gives 2.5*0.62137 =
		// 1.553425, which formats to "1.55" followed by the miles string.
		if(distance < 1) {
			return FEET_FORMAT.format(distance * 3280) + " feet away";
		} else {
			return DISTANCE_FORMAT.format(distance * 0.62137) + " " + context.getString(R.string.distance_miles_away);
		}
	}
}
