/*
 * Shows the CHyveListFragment list in the drawer shell and titles the action bar from an optional
 * TITLE extra.
 */
package me.welretor.ui.phone;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.itemlists.CHyveListFragment;

public class HyveItemsWithTimingsFragmentActivity extends
		BaseNavigationDrawerFragmentActivity {

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Either the extras bundle or the TITLE value may be absent, and in both cases the title
		// is left unchanged.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().getString(
						"TITLE") != null) {
			setFlockActionBarTitle(this.getIntent().getExtras()
					.getString("TITLE"));
		}
	}

	@Override
	protected Fragment onCreatePane() {
		return new CHyveListFragment();
	}
}
