/*
 * Opens the connections tabs for a user. Both factories store the viewed user id under
 * INTENT_ARGS, and the second also stores a starting tab under "index". onCreatePane reads both to
 * build ConnectionsTabFragment, and onCreate sets the action bar title.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.R;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.ConnectionsTabFragment;

public class ConnectionsFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	protected static final String INTENT_ARGS = "ARGS";

	public static Intent createConnectionsActivityIntent(String viewUserId_,
			Context packageContext_) {
		final Intent connectionsIntent = new Intent(packageContext_,
				ConnectionsFragmentActivity.class);
		connectionsIntent.putExtra(INTENT_ARGS, viewUserId_);
		return connectionsIntent;
	}
	
	/**
	 * Same as the two-argument factory but also chooses the tab; for example, pageId 1 makes
	 * onCreatePane pass 1 instead of the default.
	 */
	public static Intent createConnectionsActivityIntent(String viewUserId_,
	        Context packageContext_, int pageId) {
		final Intent connectionsIntent = new Intent(packageContext_,
				ConnectionsFragmentActivity.class);
		connectionsIntent.putExtra(INTENT_ARGS, viewUserId_);
		connectionsIntent.putExtra("index", pageId);
		return connectionsIntent;
	}	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setFlockActionBarTitle(R.string.connections);
	}

	@Override
	protected Fragment onCreatePane() {
		final String viewUserId = getIntent().getStringExtra(INTENT_ARGS);
        // Intents from the shorter factory carry no "index", so the first tab, 0, is used.
        final int pageIndex = getIntent().getIntExtra("index", 0);
		final Fragment connection = ConnectionsTabFragment
				.createInstance(viewUserId, pageIndex);
		
		return connection;
	}
}
