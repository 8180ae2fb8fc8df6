/*
 * Shows an error screen for a micro app route: createIntent stores the route under "invalidddurl",
 * and onCreatePane copies all the extras into MicroAppErrorFragment's arguments.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.MicroAppErrorFragment;

public class MicroAppErrorFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	public static Intent createIntent(Context packageContext_, String routeToMicroApp){
		final Intent intent = new Intent(packageContext_, MicroAppErrorFragmentActivity.class);
		intent.putExtra("invalidddurl", routeToMicroApp);
		return intent;
	}

	@Override
	protected Fragment onCreatePane() {
        final Fragment fragment = new MicroAppErrorFragment();
        // Copying the whole bundle keeps the route under the key exactly as createIntent wrote it.
        Bundle args = new Bundle(getIntent().getExtras());
        fragment.setArguments(args);
        return fragment;
	}
}
