// Stand-in for the Helpshift support SDK (com.helpshift.Helpshift), which no Maven registry serves.
// Only what util/HelpShiftHelper calls: the count of unread support messages (no support server here, so
// it is 0 unless a test sets it) and showing the support conversation (recorded and logged).
package com.helpshift;

import android.app.Activity;
import android.content.Context;

public final class Helpshift {

	private static final String TAG = "Helpshift";

	private static int sNotificationCount;
	private static int sConversationsShown;

	private Helpshift() {
	}

	/** Number of unread messages in the user's support conversation. */
	public static int getNotificationCount(Context context) {
		return sNotificationCount;
	}

	/** Sets the unread-message count the stand-in reports (a test's own call). */
	public static void setNotificationCount(int count) {
		sNotificationCount = count;
	}

	/** Opens the support conversation; the stand-in records it and marks the messages read. */
	public static void showConversation(Activity activity) {
		sConversationsShown++;
		sNotificationCount = 0;
		android.util.Log.i(TAG, "Support conversation shown from " + activity.getClass().getName());
	}

	/** How many times the support conversation was shown. */
	public static int getConversationsShown() {
		return sConversationsShown;
	}
}
