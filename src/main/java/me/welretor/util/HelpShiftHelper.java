package me.welretor.util;

import android.app.Activity;

import com.helpshift.Helpshift;

/**
 * Wraps the Helpshift support SDK: unread support messages and the support conversation.
 */
public class HelpShiftHelper {

	private final Activity mActivity;

	public HelpShiftHelper(Activity activity) {
		mActivity = activity;
	}

	/** Number of unread messages in the user's support conversation. */
	public int getCacheNotificationCount() {
		// Uses the activity given to the constructor, not the one passed to showInbox.
		return Helpshift.getNotificationCount(mActivity);
	}

	/** Opens the support conversation. */
	public void showInbox(Activity activity) {
		// Uses the activity passed in, which need not be the constructor's.
		Helpshift.showConversation(activity);
	}
}
