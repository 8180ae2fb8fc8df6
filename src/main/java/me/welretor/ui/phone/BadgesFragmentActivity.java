/*
 * Opens one user's badge list: createBadgesFragmentIntent stores the user id as an extra, and
 * onCreatePane reads it back to build the BadgesFragment.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BadgesFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

public class BadgesFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	/**
	 * Extra key shared by the intent factory and onCreatePane; both must use it for the id to
	 * arrive.
	 */
	private final static String USER_ID = "USER_ID";
	
	public static Intent createBadgesFragmentIntent(String user_id, Context packageContext) {
		final Intent intent = new Intent(packageContext, BadgesFragmentActivity.class);
		intent.putExtra(USER_ID, user_id);
		return intent;
	}

	@Override
	protected Fragment onCreatePane() {
		return BadgesFragment.createFragment(getIntent().getStringExtra(USER_ID), false);
	}
}
