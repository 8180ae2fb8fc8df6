package me.welretor.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import me.welretor.R;
import me.welretor.image.Utils;

/**
 * This is a builder, not a dialog, so the caller must create and show it.
 */
public class GuestModeLogoutAlertDialog extends AlertDialog.Builder {

	public GuestModeLogoutAlertDialog(final Context context){
		super(context);

		setTitle(R.string.guest_mode_alert_title);

		setMessage(R.string.guest_mode_login_dialog);

		// Only Yes logs out. No has no listener and just dismisses.
		setPositiveButton(R.string.settings_logout_confirm_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.logout(context);
			}
		}).setNegativeButton(R.string.settings_logout_confirm_no, null);
	}
}
