/*
 * Hosts AboutConfirmationFragment inside the navigation drawer activity; createIntent adds no
 * extras because the fragment reads no arguments.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class AboutConfirmationFragmentActivity extends BaseNavigationDrawerFragmentActivity {
	
	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, AboutConfirmationFragmentActivity.class);
		return i;
	}
	
	@Override
	protected Fragment onCreatePane() {	
		AboutConfirmationFragment fragment = new AboutConfirmationFragment();
		return fragment;
	}
	
}
