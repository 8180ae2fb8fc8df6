/*
 * Runs on the IntentService worker thread for each push intent. Only intents that GCM classes as a
 * regular message and that carry extras are handled: a non-blank "message" payload becomes a
 * notification, and a blank one is only logged.
 */
package me.welretor.designwest;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import me.welretor.ui.util.PushNotificationHelper;
import me.welretor.util.LogUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Handles a push message handed over by {@link GcmBroadcastReceiver}: its payload (JSON in the extra
 * "message") is shown as a notification.
 */
public class GcmIntentService extends IntentService {

	private static final String TAG = LogUtils.getTag(GcmIntentService.class);

	public static final String EXTRA_MESSAGE = "message";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

		// Other message types, and intents without extras, are skipped.
		if (extras != null && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			String payload = extras.getString(EXTRA_MESSAGE);
			if (StringUtils.isNotBlank(payload)) {
				new PushNotificationHelper(this, payload).showNotification();
			} else {
				Log.w(TAG, "Push message without payload");
			}
		}

		// This sits outside the if, so it is reached for every intent, whether handled or skipped.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
