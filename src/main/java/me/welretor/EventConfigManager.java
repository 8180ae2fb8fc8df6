package me.welretor;

import android.content.Context;

import me.welretor.api.model.Admin;

import org.apache.commons.lang.StringUtils;

/**
 * Gives the current event (with its configuration) stored by {@link StateManager#setCurrentEvent}.
 * A new stored event shows at once; while none is stored it gives an empty event (null id).
 */
public class EventConfigManager {

	private static EventConfigManager sInstance;

	private final Context mContext;
	private String mEventJson;
	private Admin mEventConfig;

	private EventConfigManager(Context context) {
		mContext = context;
	}

	public static synchronized EventConfigManager getInstance(Context context) {
		if (sInstance == null) {
			// The application context is kept, so this long-lived singleton holds no activity.
			sInstance = new EventConfigManager(context.getApplicationContext());
		}
		return sInstance;
	}

	public synchronized Admin getEventConfig() {
		String eventJson = StateManager.getCurrentEventJson(mContext);
		// Parses again only when the stored JSON differs from the last one parsed. Missing or
		// unreadable JSON gives an empty Admin rather than null.
		if (mEventConfig == null || !StringUtils.equals(eventJson, mEventJson)) {
			Admin event = StateManager.parseEvent(eventJson);
			mEventConfig = event != null ? event : new Admin();
			mEventJson = eventJson;
		}
		return mEventConfig;
	}
}
