package me.welretor.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.util.LogUtils;

/**
 * Registration for push notifications (GCM).
 */
public final class GcmUtils {

	private static final String TAG = LogUtils.getTag(GcmUtils.class);

	/**
	 * Request code of the Play services error dialog. An activity result with this code comes from
	 * that dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private GcmUtils() {
	}

	/**
	 * Whether the device has Google Play services, which push needs. If not and the user can fix it, a dialog
	 * tells how.
	 */
	public static boolean checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device does not support push notifications.");
			}
			// Returns false on both paths. Push stays off until Play services are fixed and this
			// is called again.
			return false;
		}
		return true;
	}

	/**
	 * Registers with GCM off the UI thread and stores the registration id (see
	 * {@link StateManager#getPushRegistrationId}).
	 */
	public static void registerInBackground(final GoogleCloudMessaging gcm) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Context context = WelreTorApplication.getInstance();
				try {
					String registrationId = gcm.register(context.getString(R.string.gcm_sender_id));
					// The id is stored here because the task's return value is not consumed
					// anywhere.
					StateManager.setPushRegistrationId(context, registrationId);
					return registrationId;
				} catch (IOException e) {
					Log.e(TAG, "Push registration failed", e);
					// On failure nothing is stored, so an id saved earlier is kept.
					return null;
				}
			}
		}.execute();
	}
}
