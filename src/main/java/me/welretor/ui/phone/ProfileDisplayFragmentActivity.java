/*
 * Opens a user's profile. Both factories store, under "ARGS", the string form of what
 * UserTable.buildGetByUserId returns for the user id, and the second also adds ACTIVITY_ID.
 * onCreatePane returns a ProfileFragment that is given no arguments of its own.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.db.tables.UserTable;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.ProfileFragment;

public class ProfileDisplayFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	public static Intent createProfileActivityIntent(String viewUserId_, Context packageContext_) {
		final Intent connectionsIntent = new Intent(packageContext_, ProfileDisplayFragmentActivity.class);
		// String.valueOf turns a null id into the text "null" instead of failing at this point.
		connectionsIntent.putExtra("ARGS", UserTable.buildGetByUserId(String.valueOf(viewUserId_)).toString());
		return connectionsIntent;
	}

	public static Intent createProfileActivityIntent(String viewUserId_, Context packageContext_, String activityId_) {
		final Intent connectionsIntent = new Intent(packageContext_, ProfileDisplayFragmentActivity.class);
		connectionsIntent.putExtra("ARGS", UserTable.buildGetByUserId(String.valueOf(viewUserId_)).toString());
		connectionsIntent.putExtra("ACTIVITY_ID", activityId_);
		return connectionsIntent;
	}

	@Override
	protected Fragment onCreatePane() {
		final Fragment fragment = new ProfileFragment();
		return fragment;
	}
}
