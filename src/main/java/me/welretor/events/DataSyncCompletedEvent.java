/*
 * Event carrying the name of a method whose data sync finished.
 */
package me.welretor.events;

public class DataSyncCompletedEvent {
	String methodName;
	public DataSyncCompletedEvent(String methodName) {
		this.methodName = methodName;
	}
	
}
