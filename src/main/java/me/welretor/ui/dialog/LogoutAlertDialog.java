package me.welretor.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.api.ServerApi;
import me.welretor.api.services.ResponseException;

public class LogoutAlertDialog extends AlertDialog.Builder {

	public LogoutAlertDialog(final Activity activity){
		super(activity);

		setTitle(R.string.settings_logout);

		setMessage(R.string.settings_logout_confirm_message);

		setPositiveButton(R.string.settings_logout_confirm_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callLogoutApi(activity);
			}
		}).setNegativeButton(R.string.settings_logout_confirm_no, null);
	}
	
	/**
	 * Sends the device's push registration id with the logout request. Success and error both end
	 * in the same local logout, so a failed server call never keeps the activity open.
	 */
	private void callLogoutApi(final Activity activity) {
		ApiCaller<Boolean> caller = new ApiCaller<Boolean>(activity, activity.getString(R.string.logout)) {
			@Override
			protected Boolean callApi(Object... params) throws ResponseException {
				String deviceId = StateManager.getPushRegistrationId(activity);
				return ServerApi.logout(deviceId);
			}

			@Override
			protected void onCallback(Boolean result, Object... params) {
				logout(activity);
			}

			@Override
			protected void onError(ResponseException ex) {
				logout(activity);
			}
		};

		caller.doCall();
	}

	/**
	 * Sets RESULT_OK before finishing, so a caller that started this activity for a result
	 * receives it.
	 */
	private void logout(final Activity activity) {
		WelreTorApplication.getInstance().setLoggedOut(false);
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
