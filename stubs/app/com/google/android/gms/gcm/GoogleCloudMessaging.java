// Stand-in for Google Play Services' GCM client (com.google.android.gms.gcm.GoogleCloudMessaging),
// a push service that no Maven registry serves (and whose servers are retired). Only the members the
// app uses: getInstance, register (an id made on this device) and getMessageType (read from the intent as GCM does);
// and deliver, the push service's part: it hands a message (a test's) to the app as GCM does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	/** The action of the broadcast GCM delivers messages with. */
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** The intent extra GCM puts the message type in. */
	private static final String EXTRA_MESSAGE_TYPE = "message_type";

	private static GoogleCloudMessaging sInstance;

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Registers this application for the given senders and returns the registration id.
	 * The stand-in has no push server: the id is made on this device.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		// Sender ids only pass the empty check here, unlike GCM, which registers them with its
		// servers over the network.
		return "APA91-" + mContext.getPackageName() + "-" + UUID.randomUUID().toString();
	}

	/** Returns the type of a received GCM intent; a plain message when the intent does not say. */
	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}

	/**
	 * The push service's part (stand-in only): a message for this app arrives and is handed to the app's GCM
	 * receiver as GCM does, an ordered broadcast of the message's data to the package, for holders of its
	 * C2D_MESSAGE permission.
	 */
	public static void deliver(Context context, Bundle data) {
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtras(data);
		context.sendOrderedBroadcast(intent, context.getPackageName() + ".permission.C2D_MESSAGE");
	}
}
