/*
 * Hosts the badge details screen in the navigation drawer shell by returning a new
 * BadgeDetailsFragment as its pane.
 */
package me.welretor.ui.phone;

import android.support.v4.app.Fragment;

import me.welretor.ui.BadgeDetailsFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

public class BadgeFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	@Override
	protected Fragment onCreatePane() {
		return new BadgeDetailsFragment();
	}
}
