package me.welretor.api.model.v2.services;

/**
 * Downloads the users of the event through DDService, which stores them.
 */
public class UsersInAppFetcher {

	public static void fetchDump() {
		// Started before the sync request so the measured time covers the whole fetch.
		ApiTimer.start(ApiTimer.TimedApi.USER_LIST);
		DataDumpFetcher.startSync("getUsersInApplication", null);
	}
}
