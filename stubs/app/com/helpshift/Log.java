// Stand-in for the Helpshift support SDK's logger (com.helpshift.Log); logs through android.util.Log.
package com.helpshift;

public final class Log {

	private Log() {
	}

	public static int e(String tag, String msg, Throwable tr) {
		return android.util.Log.e(tag, msg, tr);
	}
}
