/*
 * Event wrapping a single LeadSyncStatus value about overall lead syncing.
 */
package me.welretor.events;

public class LeadSyncOverviewStatusEvent {
	public final LeadSyncStatus leadSyncStatus;
	public LeadSyncOverviewStatusEvent(LeadSyncStatus leadSyncStatus) {
		this.leadSyncStatus = leadSyncStatus;
	}
}
