package me.welretor.api.model.v2.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import me.welretor.WelreTorApplication;
import me.welretor.cache.service.CResultReceiver;
import me.welretor.cache.service.DDService;
import me.welretor.ui.SyncStatusUpdaterFragment;

/**
 * Downloads the event's data dump (lists, items, filters, surveys, ...) through DDService, which stores it.
 */
public class DataDumpFetcher {

	/**
	 * @param callback told on the main thread when the download runs, fails or is stored; may be null.
	 */
	public static void fetchDump(SyncStatusUpdaterFragment.OnFinishedCallback callback) {
		// Started before the service is launched, so the logged time covers queueing, download and
		// storage.
		ApiTimer.start(ApiTimer.TimedApi.DATA_DUMP);
		startSync("getDataDump", callback);
	}

	/**
	 * Starts DDService on the ServerApi method with the given name (no parameters).
	 */
	static void startSync(String methodName, SyncStatusUpdaterFragment.OnFinishedCallback callback) {
		Context context = WelreTorApplication.getInstance();
		Intent intent = new Intent(Intent.ACTION_SYNC, null, context, DDService.class);
		intent.putExtra(DDService.METHOD_NAME, methodName);
		// An empty parameter list: the named ServerApi method is called with no arguments.
		intent.putExtra(DDService.METHOD_PARAM, new ArrayList<Object>());
		// Without a callback no receiver is attached, and the sync runs without status reports.
		if (callback != null) {
			intent.putExtra(DDService.STATUS_RECEIVER, createReceiver(callback));
		}
		context.startService(intent);
	}

	private static CResultReceiver createReceiver(final SyncStatusUpdaterFragment.OnFinishedCallback callback) {
		// Main looper, so every callback runs on the main thread.
		CResultReceiver receiver = new CResultReceiver(new Handler(Looper.getMainLooper()));
		// A new receiver per sync, so one sync's failure never hides the next sync's success.
		receiver.setReceiver(new CResultReceiver.Receiver() {
			// DDService reports STATUS_FINISHED even after STATUS_ERROR: a failed sync is no success
			private boolean mFailed;

			@Override
			public void onReceiveResult(int resultCode, Bundle resultData) {
				switch (resultCode) {
					case DDService.STATUS_RUNNING:
						callback.onRunning();
						break;
					case DDService.STATUS_ERROR:
						mFailed = true;
						callback.onError(resultData);
						break;
					case DDService.STATUS_FINISHED:
						if (!mFailed) {
							callback.onSuccess(resultData);
						}
						break;
					default:
						break;
				}
			}
		});
		return receiver;
	}
}
