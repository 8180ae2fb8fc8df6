/*
 * Event holding one mutable date, set at construction and read directly by subscribers.
 */
package me.welretor.views.activityfeed;

import java.util.Date;

public class ActivityItemCursorDataChangedEvent {
	public Date modifiedBefore;

	
	public ActivityItemCursorDataChangedEvent(Date modifiedBefore) {
		this.modifiedBefore = modifiedBefore;
	}

}
