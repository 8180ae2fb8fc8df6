/*
 * Opens the detail screen for one item. The factories store the item id and, optionally, an
 * activity id; onCreatePane resolves the id and passes both values to
 * ItemRouterFragment.createInstance.
 */
package me.welretor.ui.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.ItemRouterFragment;

import org.apache.commons.lang.StringUtils;

public class ItemDetailsFragmentActivity extends BaseNavigationDrawerFragmentActivity {

	public static Intent createItemDetailsIntent(String id_, Context packageContext_) {
		final Intent intent = new Intent(packageContext_, ItemDetailsFragmentActivity.class);
		intent.putExtra("ITEM_ID", id_);
		return intent;
	}

	public static Intent createItemDetailsIntent(String id_, Context packageContext_ , String activityId_) {
		final Intent intent = new Intent(packageContext_, ItemDetailsFragmentActivity.class);
		intent.putExtra("ITEM_ID", id_);
		intent.putExtra("activity_id", activityId_);
		return intent;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Fragment onCreatePane() {
		String itemId = getIntent().getStringExtra("ITEM_ID");
		// When the ITEM_ID extra is missing, empty or only whitespace, the id comes from the
		// launching data URI instead, so a path ending in /items/42 yields 42.
		if(StringUtils.isBlank(itemId)) {
		    itemId = getIntent().getData().getLastPathSegment();
		}
		// This is null when the one-id factory was used.
		final String activityId = getIntent().getStringExtra("activity_id");
		final ItemRouterFragment fragment = ItemRouterFragment.createInstance(itemId, activityId);
		return fragment;
	}
}
