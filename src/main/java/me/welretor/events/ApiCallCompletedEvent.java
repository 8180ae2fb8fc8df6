/*
 * Event object reporting whether an API call completed, optionally tagged with the action's name.
 */
package me.welretor.events;

public class ApiCallCompletedEvent {
	public String actionName;
	public boolean completed = false;
	
	public ApiCallCompletedEvent(boolean completed) {
		this(completed, null);
	}
	
	public ApiCallCompletedEvent(boolean completed, String actionName) {
		this.completed = completed;
		this.actionName = actionName;
	}
}
