/*
 * Hosts AddReviewFragment for the single item passed in as an intent extra.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.api.model.v2.Item;

public class AddReviewActivity extends BaseNavigationDrawerFragmentActivity {

	private Item mItem;

	public static Intent createIntent(Context context, Item item) {
		Intent i = new Intent(context, AddReviewActivity.class);
		i.putExtra(AddReviewFragment.ITEM, item);
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so mItem is already set even if the superclass builds the
		// pane from within its own onCreate.
		mItem = (Item) getIntent().getSerializableExtra(AddReviewFragment.ITEM);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Fragment onCreatePane() {
		return AddReviewFragment.createFragment(mItem);
	}

}
