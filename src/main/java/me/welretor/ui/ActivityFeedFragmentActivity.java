/*
 * Hosts ActivityFeedFragment in the navigation drawer activity and passes the intent's extras
 * through as the fragment's arguments.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.db.tables.ActivityGroupTable;

/**
 * top level activity holding feed list
 */
public class ActivityFeedFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, ActivityFeedFragmentActivity.class);
		// ARGS holds the global group URI, which the fragment prefers over the intent's data.
		i.putExtra("ARGS", ActivityGroupTable.CONTENT_URI.toString());
		return i;
	}

	@Override
	protected Fragment onCreatePane() {	
		ActivityFeedFragment fragment = new ActivityFeedFragment();
		// An intent without extras gives null here, and the fragment then falls back to the
		// intent's data URI.
		Bundle args = getIntent().getExtras();
		fragment.setArguments(args);
		return fragment;
	}

}
