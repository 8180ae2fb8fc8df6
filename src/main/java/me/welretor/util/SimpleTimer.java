package me.welretor.util;

import android.os.SystemClock;
import android.util.Log;

/**
 * Logs how long the steps of a session take: each mark logs the time since the previous mark
 * and since the first one.
 */
public class SimpleTimer {

	private static final String TAG = LogUtils.getTag(SimpleTimer.class);

	private String mSessionName = "";
	/**
	 * -1 means no mark yet. elapsedRealtime is never negative, so a real start cannot be mistaken
	 * for it.
	 */
	private long mStart = -1;
	private long mLast;

	public SimpleTimer withSessionName(String sessionName) {
		mSessionName = sessionName;
		return this;
	}

	public synchronized void mark(String label) {
		// elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
		long now = SystemClock.elapsedRealtime();
		// The first mark starts the session and logs +0 ms (0 ms total).
		if (mStart < 0) {
			mStart = now;
			mLast = now;
		}
		Log.d(TAG, mSessionName + ": " + label + " +" + (now - mLast) + " ms (" + (now - mStart) + " ms total)");
		mLast = now;
	}
}
