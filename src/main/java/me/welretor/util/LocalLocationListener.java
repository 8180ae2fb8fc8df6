package me.welretor.util;

import android.location.Location;

/**
 * Told about a better location found by {@link LocationManagerWrapper}.
 */
public interface LocalLocationListener {

	/**
	 * Called only with locations LocationManagerWrapper chose as better, not with every update.
	 */
	void onLocationChanged(Location location);
}
