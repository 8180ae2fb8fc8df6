/*
 * Counts activity starts and stops in static counters shared by every instance registered as
 * lifecycle callbacks; the other callbacks do nothing.
 */
package me.welretor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's visible activities, to tell whether the app is in the foreground.
 */
public class ActivityLifeCycleHandler implements Application.ActivityLifecycleCallbacks {

	private static int sStarted;
	private static int sStopped;

	public static boolean isAppInForeground() {
		// Each stop follows its own start, so the difference is the number of started activities:
		// e.g. 3 starts and 2 stops give true.
		return sStarted > sStopped;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		sStarted++;
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		sStopped++;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
