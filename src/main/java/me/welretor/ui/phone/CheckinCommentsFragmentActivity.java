/*
 * Shows the comments for one activity feed entry: createIntent packs the feed item, both ids and a
 * keyboard flag into extras, and onCreatePane hands a copy of all the extras to
 * CheckinCommentsFragment as its arguments.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.CheckinCommentsFragment;

public class CheckinCommentsFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	@Override
	protected Fragment onCreatePane() {
		final Fragment fragment = new CheckinCommentsFragment();
		// Copying the whole extras bundle means any key added in createIntent reaches the fragment
		// without a change here.
		Bundle args = new Bundle(getIntent().getExtras());
		fragment.setArguments(args);
		return fragment;
	}

	public static Intent createIntent(Context packageContext, ActivityFeedItem activityFeedItem, String activityId, String activityGroupId, boolean showKeyboard) {
		final Intent intent = new Intent(packageContext, CheckinCommentsFragmentActivity.class);
		intent.putExtra("ACTIVITY_FEED_ITEM_OBJECT", activityFeedItem);
		intent.putExtra("ACTIVITY_ID", activityId);
		intent.putExtra("ACTIVITY_GROUP_ID", activityGroupId);
		intent.putExtra("SHOW_KEYBOARD", showKeyboard);
		return intent;
	}
}
