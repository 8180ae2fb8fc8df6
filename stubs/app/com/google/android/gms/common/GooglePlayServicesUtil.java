// Stand-in for Google Play Services' availability check (com.google.android.gms.common.GooglePlayServicesUtil).
// Play Services is not served by a Maven registry; the stand-in push service (GoogleCloudMessaging stand-in)
// is part of the app, so it is always available. Only the members gcm/GcmUtils calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		// This stub always returns SUCCESS; the real check inspects the device.
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode != ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (" + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
