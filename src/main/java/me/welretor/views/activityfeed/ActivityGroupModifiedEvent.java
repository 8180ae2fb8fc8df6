/*
 * Event posted on the EventBus naming the activity group whose stored rows changed.
 */
package me.welretor.views.activityfeed;

public class ActivityGroupModifiedEvent {
	public final String activityGroupId;


	public ActivityGroupModifiedEvent(String activityGroup) {
		this.activityGroupId = activityGroup;
	}

}
