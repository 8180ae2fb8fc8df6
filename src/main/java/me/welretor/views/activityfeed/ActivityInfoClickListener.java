/*
 * Click callback for an activity feed group; the implementation in ActivityInfoView does nothing.
 */
package me.welretor.views.activityfeed;

import me.welretor.api.model.activityfeed.ActivityFeedGroup;

public interface ActivityInfoClickListener {
	public void onActivityItemClicked(ActivityFeedGroup activityFeedItem);
}
