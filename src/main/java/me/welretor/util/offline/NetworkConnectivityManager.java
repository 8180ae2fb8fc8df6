/*
 * Tracks connectivity from system CONNECTIVITY_ACTION broadcasts and relays each change to
 * registered Handlers, each under its own message code. The receiver is registered by
 * startListening and unregistered when the last handler is removed; until a broadcast arrives the
 * state stays UNKNOWN. When a broadcast reports a connection and some handler is registered under
 * CacheBoundService.HANDLER_KEY, the lead sync service is started again.
 */
package me.welretor.util.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;

import me.welretor.WelreTorApplication;

public class NetworkConnectivityManager {

	public enum State { UNKNOWN, CONNECTED, NOT_CONNECTED }

	/**
	 * Maps each handler to the what code it receives; registering a handler again replaces its
	 * code.
	 */
	private HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
	private State mState = State.UNKNOWN;
	private ConnectivityBroadCastListner mReceiver;
	private boolean mListening;
	private Context mContext;

	public NetworkConnectivityManager() {
		mReceiver = new ConnectivityBroadCastListner();
	}

	private void startLeadsService(){
		final Intent startServiceIntent = new Intent(WelreTorApplication.getInstance(), CacheBoundService.class);
		WelreTorApplication.getInstance().startService(startServiceIntent);
	}

	public void registerHandler(Handler handler, int key) {
		mHandlers.put(handler, key);
	}

	public void unregisterHandler(Handler handler) {
		mHandlers.remove(handler);
		if (mHandlers.isEmpty()) {
			stopListening();
		}
	}

	private class ConnectivityBroadCastListner extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				// Broadcasts that arrive after stopListening are ignored.
				if (mListening) {
					// The extra defaults to false, so a broadcast without it counts as connected.
					boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

					if (noConnectivity) {
						mState = State.NOT_CONNECTED;
					} else {
						mState = State.CONNECTED;
					}


					if(mState == State.CONNECTED 
							&& mHandlers.containsValue(CacheBoundService.HANDLER_KEY)){
						startLeadsService();
					}

					// send message to the observers
					Iterator<Handler> handlerIter = mHandlers.keySet().iterator();
					Handler handler;
					// Messages are queued, not handled inline, so a main-looper handler such as
					// CacheBoundService's that unregisters itself does so after this loop ends.
					while (handlerIter.hasNext()) {

						handler = handlerIter.next();
						Message msg = Message.obtain(handler, mHandlers.get(handler).intValue());
						handler.sendMessage(msg);
					}

				}
			}
		}
	}// private class


	private synchronized void stopListening() {
		if (!mListening) {
			return;
		}
		mContext.unregisterReceiver(mReceiver);
		// The context is dropped so it is not held once listening stops.
		mContext = null;
		mListening = false;
	}

	public synchronized void startListening(Context context) {

		if (!mListening) {

			mContext = context;

			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(mReceiver, filter);

			mListening = true;

		}

	}

	public State getNetworkState() {
		return mState;
	}
}
