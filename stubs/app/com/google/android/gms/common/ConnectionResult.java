// Stand-in for Google Play Services' com.google.android.gms.common.ConnectionResult (status codes only),
// used with the GooglePlayServicesUtil stand-in.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
