/*
 * Three values a LeadSyncOverviewStatusEvent can carry about lead syncing.
 */
package me.welretor.events;

public enum LeadSyncStatus {
	NO_NETWORK,
	NOTHING_TO_SYNC,
	SYNCING
}
