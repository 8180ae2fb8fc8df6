/*
 * Drains the queue of unsynced leads by posting them to the server one at a time on the
 * IntentService worker thread, with timed retries and a pause while there is no network.
 * executeNext peeks the earliest-due lead, sleeps until its retry time if needed, and hands it to
 * syncLead, which runs a LeadTask synchronously. The task calls onSuccess or onTaskFailed before
 * returning; those callbacks write the lead's new state and set or clear the isRuning flag that
 * decides whether the loop goes on. Status changes go out on the EventBus as
 * LeadSyncOverviewStatusEvent.
 */
package me.welretor.util.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.model.v2.Lead;
import me.welretor.api.services.ResponseException;
import me.welretor.events.LeadSyncOverviewStatusEvent;
import me.welretor.events.LeadSyncStatus;

public class CacheBoundService extends IntentService implements TaskCallback {

	private static final String TAG = "CacheBoundService";
	private static final long ONE_MIN = 60000;
	public final static int HANDLER_KEY = 102;

	private LeadTaskQueueHelper leadTaskQueue;
	/**
	 * True while a lead is being sent, and left true after an error code of 1000; executeNext
	 * returns at once while it is set.
	 */
	private boolean isRuning;
	private boolean isSleeping = false;
	private NetworkConnectivityManager connectivityManager;
	private Handler handler;
	private Object lock = new Object();

	public CacheBoundService() {
		super("CacheBoundService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		leadTaskQueue = WelreTorApplication.getInstance().provideLeadTaskQueue();
		connectivityManager = WelreTorApplication.getInstance().getConnectivityManager();
		executeNext();
	}



	private void executeNext(){

		if(!StateManager.isLoggedIn(WelreTorApplication.getInstance()))
			return;

		if (isRuning)
			return;

		Lead lead = leadTaskQueue.peek();
		// A lead without a temp id counts as an empty queue. Because LeadTask.execute runs the
		// callback before syncLead returns, isRuning is false again here after a success or an
		// ordinary failure, so the loop peeks the next lead; only the code-1000 path leaves it
		// true and ends the loop.
		while (lead != null && lead.getTempId()!= null){
			if (!isRuning){
				if(lead.getTryNextStamp() <= System.currentTimeMillis()){
					syncLead(lead);
				}else{
					try{
						isSleeping = true;
						// peek orders by lead_try_next_time, so when the first lead is not yet due
						// no other lead is due earlier; sleeping until its stamp keeps the worker
						// thread in the loop.
						Thread.sleep(lead.getTryNextStamp() - System.currentTimeMillis());
						syncLead(lead);
					}catch (InterruptedException e) {
						isSleeping = false;
						e.printStackTrace();

						//keep working sync
						syncLead(lead);
					}
				}
				lead = leadTaskQueue.peek();
			}else
				break;
		}

		// Reached when the queue is drained; after a break the lead is non-null, so
		// NOTHING_TO_SYNC is not posted.
		if (lead == null || lead.getTempId() == null)
			EventBus.getDefault().post(new LeadSyncOverviewStatusEvent(LeadSyncStatus.NOTHING_TO_SYNC));

	}

	private void syncLead(Lead lead){
		EventBus.getDefault().post(new LeadSyncOverviewStatusEvent(LeadSyncStatus.SYNCING));
		// Posting SYNCING and then removing the sticky event clears any sticky NO_NETWORK status
		// left by an earlier failure.
		EventBus.getDefault().removeStickyEvent(LeadSyncOverviewStatusEvent.class);
		final LeadTask leadTask = new LeadTask(lead);

		lead.setSynced(false);
		lead.setSyncing(true);
		// The row is marked as syncing before the request, so observers of the table see the
		// change.
		updateLeadInDb(lead);

		isRuning = true;
		leadTask.execute(this);
	}


	public boolean isRunning() {
		return isRuning;
	}

	public void setRunning(boolean isRuning) {
		this.isRuning = isRuning;
	}

	@Override
	public void onSuccess(Object result, Object source) {
		Lead cacheLead = (Lead) source;
		// Only the first returned lead is used; an exception here, such as on an empty list, is
		// caught by LeadTask.execute and passed to onTaskFailed.
		Lead lead = ((List<Lead>) result).get(0);
		lead.setSynced(true);
		// The returned lead takes the cached temp id, because both writes below find the row by
		// temp id.
		lead.setTempId(cacheLead.getTempId());
		updateLeadInDb(lead);
		// remove writes the synced flag on this thread, so the next peek no longer selects this
		// row even though updateLeadInDb runs through an AsyncTask.
		leadTaskQueue.remove(lead);
		isRuning = false;
	}

	@Override
	public void onTaskFailed(Exception e, Object source) {
		Lead lead = (Lead) source;
		if (e instanceof ResponseException) {
			ResponseException responseException = (ResponseException) e;
			// On error code 1000 the retry count and stamp stay unchanged; isRuning stays true so
			// executeNext stops, and the network listener starts the service again once a
			// connection is reported.
			if (responseException.getErrorCode() == 1000) {
				//register for network change
				isRuning = true;
				startMonitoringNetwork();
				EventBus.getDefault().postSticky(new LeadSyncOverviewStatusEvent(LeadSyncStatus.NO_NETWORK));
				lead.setSynced(false);
				lead.setSyncing(false);
				updateLeadInDb(lead);
			} else {
				isRuning = false;
				//set next time to try
				lead.setNumberOFRetries(lead.getNumberOFRetries() + 1);
				long nextTryTIme = System.currentTimeMillis() + gettryNextTime(lead.getNumberOFRetries());

				lead.setTryNextStamp(nextTryTIme);
				lead.setSynced(false);
				lead.setSyncing(false);

				updateLeadInDb(lead);
			}
		} else {
			isRuning = false;
			//set next time to try
			lead.setNumberOFRetries(lead.getNumberOFRetries() + 1);
			lead.setTryNextStamp(System.currentTimeMillis() + gettryNextTime(lead.getNumberOFRetries()));
			lead.setSynced(false);
			lead.setSyncing(false);

			updateLeadInDb(lead);
		}

	}

	/**
	 * Backoff in milliseconds: ONE_MIN times 2 to the retry count for up to 5 retries, then a flat
	 * 30 minutes; 1 retry waits 2 min, 3 wait 8 min, 5 wait 32 min, 6 or more wait 30 min.
	 */
	private long gettryNextTime(int numberOFRetries) {
		if(numberOFRetries > 5)
			return  30 * ONE_MIN;

		return  (long) (ONE_MIN * Math.pow(2, numberOFRetries));
	}

	private void startMonitoringNetwork() {
		// The handler is created once per service instance and reused on later failures;
		// registering it again only overwrites its key in the map.
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					boolean ret = false;
					// 102 equals HANDLER_KEY, the key NetworkConnectivityManager looks for before
					// starting this service again. On CONNECTED the handler unregisters itself,
					// which stops listening once no handler is left.
					if (msg.what == 102) {
						ret = true;
						if (connectivityManager.getNetworkState() == NetworkConnectivityManager.State.CONNECTED) {
							connectivityManager.unregisterHandler(handler);
							Log.i("Offline", "network connected");
						}
					}
					return ret;
				}
			});
		}


		connectivityManager.registerHandler(handler, 102);
		connectivityManager.startListening(WelreTorApplication.getInstance());
	}

	private void updateLeadInDb(Lead cacheLead) {
		LeadContentProviderAction leadContentProviderAction = new LeadContentProviderAction(this, LeadContentProviderAction.LeadContentProviderActionOperations.UPDATE);
		leadContentProviderAction.execute(cacheLead);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean isSleeping() {
		return isSleeping;
	}

	public void setSleeping(boolean isSleeping) {
		this.isSleeping = isSleeping;
	}

}
