/*
 * Event carrying a notification count, which stays 0 when the no-argument constructor is used.
 */
package me.welretor.events;

public class NotificationUpdateEvent {
	
	public int numberOfNotifications = 0;
	
	public NotificationUpdateEvent() { }
	
	public NotificationUpdateEvent(int numberOfNotifications) {
		this.numberOfNotifications = numberOfNotifications;
	}
	
}
