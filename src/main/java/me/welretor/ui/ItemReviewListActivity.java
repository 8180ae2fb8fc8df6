/*
 * Screen listing one item's reviews. createIntent puts the item into the extras under the
 * fragment's ITEM key, and onCreatePane reads it back to build the list fragment.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.api.model.v2.Item;

public class ItemReviewListActivity extends BaseNavigationDrawerFragmentActivity {
	
	public static Intent createIntent(Context context, Item item) {
		Intent intent = new Intent(context, ItemReviewListActivity.class);
		intent.putExtra(ItemReviewListFragment.ITEM, item);
		return intent;
	}

	@Override
	protected Fragment onCreatePane() {
		Item item = (Item) getIntent().getExtras().getSerializable(ItemReviewListFragment.ITEM);
		return ItemReviewListFragment.createFragment(item);
	}
}
