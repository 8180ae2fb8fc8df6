package me.welretor.api.model.v2.services;

import me.welretor.ui.SyncStatusUpdaterFragment;

/**
 * Downloads the current user's dump (likes, followers, following, ratings, favorites, notifications,
 * show-ups) through DDService, which stores it.
 */
public class UserDumpFetcher {

	/**
	 * @param callback told on the main thread when the download runs, fails or is stored; may be null.
	 */
	public static void fetchDump(SyncStatusUpdaterFragment.OnFinishedCallback callback) {
		// Timed before the service starts, so the logged time includes queueing. This reuses
		// DataDumpFetcher's launch path.
		ApiTimer.start(ApiTimer.TimedApi.USER_DUMP);
		DataDumpFetcher.startSync("getUserDump", callback);
	}
}
