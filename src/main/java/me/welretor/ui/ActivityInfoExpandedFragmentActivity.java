/*
 * Hosts ActivityInfoExpandedFragment in the navigation-drawer activity. createIntent stores the
 * group and layout id as extras under the fragment's own argument keys, and onCreatePane reads
 * them back to build the fragment.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.api.model.activityfeed.ActivityFeedGroup;

public class ActivityInfoExpandedFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	public static Intent createIntent(Context context, ActivityFeedGroup activityGroup, int layoutResourceId) {
		Intent intent = new Intent(context, ActivityInfoExpandedFragmentActivity.class);
		intent.putExtra(ActivityInfoExpandedFragment.ACTIVITY_GROUP, activityGroup);
		intent.putExtra(ActivityInfoExpandedFragment.LAYOUT_RESOURCE_ID, layoutResourceId);

		return intent;
	}

	@Override
	protected Fragment onCreatePane() {
		ActivityFeedGroup activityGroup = (ActivityFeedGroup) getIntent().getSerializableExtra(
				ActivityInfoExpandedFragment.ACTIVITY_GROUP);
		// If the extra is missing, -1 is passed unchanged to the fragment, which then inflates it
		// as a layout id.
		int layoutResourceId = getIntent().getIntExtra(ActivityInfoExpandedFragment.LAYOUT_RESOURCE_ID, -1);

		return ActivityInfoExpandedFragment.createFragment(activityGroup, layoutResourceId);
	}
}
