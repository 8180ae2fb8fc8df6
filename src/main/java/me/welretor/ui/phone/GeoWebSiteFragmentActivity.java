/*
 * Shows the geo web site screen in the navigation drawer shell by returning a new
 * GeoWebSiteFragment as the pane.
 */
package me.welretor.ui.phone;

import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.GeoWebSiteFragment;

public class GeoWebSiteFragmentActivity extends BaseNavigationDrawerFragmentActivity {
	
	@Override
	protected Fragment onCreatePane() {
		return new GeoWebSiteFragment();
	}
}
