package me.welretor.api.model.v2.services;

import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

import me.welretor.util.LogUtils;

/**
 * Times the heavy syncs: a fetcher calls {@link #start(TimedApi)} when it asks DDService for the data,
 * DDService calls {@link #mark(TimedApi)} once the data is stored, and the time taken is logged.
 */
public class ApiTimer {
	private static final String TAG = LogUtils.getTag(ApiTimer.class);

	public enum TimedApi {
		DATA_DUMP, USER_DUMP, USER_LIST
	}

	/**
	 * EnumMap is not thread-safe, so every access goes through the synchronized methods.
	 */
	private static final Map<TimedApi, Long> sStartTimes = new EnumMap<TimedApi, Long>(TimedApi.class);

	public static synchronized void start(TimedApi api) {
		sStartTimes.put(api, System.currentTimeMillis());
	}

	public static synchronized void mark(TimedApi api) {
		// Removed so each start times one mark only. A mark without a pending start logs no
		// duration.
		Long start = sStartTimes.remove(api);
		if (start != null) {
			Log.d(TAG, api + " synced in " + (System.currentTimeMillis() - start) + " ms");
		} else {
			Log.d(TAG, api + " synced");
		}
	}
}
