package me.welretor.ui;

import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.model.v2.ListType;
import me.welretor.db.tables.ItemTable;

/**
 * Item details page with two tabs: an information segment and an activity feed.
 */
public class ItemsDetailsTabFragment extends BaseTabsFragment {
    
	/**
	 * Creates an instance of {@link ItemsDetailsTabFragment} with its arguments set.
	 * @param itemId
	 * @param activitId
	 * @param itemType
	 * @param isMicroApp
	 * @return the instance of this class.
	 */
	public static ItemsDetailsTabFragment createInstance (String itemId, String activitId, ListType itemType, boolean isMicroApp) {
		ItemsDetailsTabFragment frag = new ItemsDetailsTabFragment ();
		Bundle bundle = new Bundle ();
		// ARGS carries the item's content URI as a string, not the raw item id, and the tab
		// fragments read it back under that key.
		bundle.putString("ARGS", ItemTable.buildItemUri(itemId).toString());
		bundle.putString("activity_id", activitId);
		bundle.putBoolean("ARGS2", isMicroApp);
		bundle.putSerializable ("ITEM_TYPE", itemType);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public List<Pair<Class<?>, Bundle>> getTabsForPager() {
		List<Pair<Class<?>, Bundle>> pages = new ArrayList<Pair<Class<?>,Bundle>> ();
		Bundle activityBundle = new Bundle ();
		activityBundle.putString("ARGS", getArguments().getString("ARGS"));
		activityBundle.putString("activity_id", getArguments().getString("activity_id"));
		activityBundle.putSerializable ("ITEM_TYPE", getArguments().getSerializable("ITEM_TYPE"));
		// The info bundle is copied before the activity bundle gets its TITLE, so each tab keeps
		// its own title. Only the info tab receives ARGS2; the activity tab never gets it.
		Bundle infoBundle = new Bundle (activityBundle);
		infoBundle.putString("TITLE", getString(R.string.info));
		infoBundle.putBoolean("ARGS2", getArguments().getBoolean("ARGS2", false));
		pages.add (new Pair<Class<?>, Bundle> (ItemInfoFragment.class, infoBundle));
		activityBundle.putString("TITLE", getString(R.string.activity));
		pages.add (new Pair<Class<?>, Bundle> (ActivityFeedFragment.class, activityBundle));
		return pages;
	}
}
