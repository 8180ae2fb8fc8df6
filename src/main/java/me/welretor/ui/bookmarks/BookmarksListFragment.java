/*
 * Lists the user's favorite items as bookmarks, with search turned off. onCreateLoader asks for
 * the items whose ids the user context cache holds, and getViewImpl binds each returned row
 * through a Bookmark built from the cursor. Tapping a row reads the item's id from the cursor and
 * opens its detail screen, and each resume records a "bookmarks" view with the tracker.
 */
package me.welretor.ui.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.cache.UserContextCache;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.itemlists.BaseItemsListFragment;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang.StringUtils;

public class BookmarksListFragment extends BaseItemsListFragment {
	private Context mContext;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so the click handler can build the detail intent with the host activity as its
		// context.
		mContext = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The adapter is configured before any loader results arrive: favorite mode, grouping on
		// cursor column 8, and full header text.
		getAdapter().setFavorite(true);
		getAdapter().setGroupByColumn(8);	
		getAdapter().setIsFullHeaderText(true);		
		
		setSearchEnabled(false);
	}
	
	@Override
	protected boolean isSearch() {
		return false;
	}

	@Override
	protected void getIntentArgs() {
		
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		List<String> itemIds = UserContextCache.getInstance().getFavoriteItemIds();
		// Rows are sorted case-insensitively by list name and then by item name, so entries of the
		// same list stay together.
		return new CursorLoader(getActivity(), 
				ItemTable.buildItemListUri(itemIds), 
				Bookmark.BookmarksQuery.PROJECTION, null, null,
				"list.name COLLATE NOCASE ,items.name COLLATE NOCASE");
	}
	
	@Override
	public void getViewImpl(View view, Context context, Cursor cursor) {
		
		TextView descTextView = (TextView) view.findViewById(R.id.generic_list_item_description);
		Bookmark bookmark = new Bookmark(cursor);
		
		((TextView) view.findViewById(R.id.generic_list_item_text)).setText(bookmark.getName());
		
		// A blank or null summary hides the description with GONE so it takes no space; otherwise
		// the summary is rendered as HTML.
		if (!StringUtils.isBlank(bookmark.getSummary())) {
			descTextView.setText(Html.fromHtml(bookmark.getSummary()));
			descTextView.setVisibility(View.VISIBLE);
		} else {
			descTextView.setVisibility(View.GONE);
		}
		
		CircularPersonView imageView = (CircularPersonView) view.findViewById(R.id.generic_list_item_icon);
		String imageUrl = bookmark.getImageUrl();
		
		imageView.setData(imageUrl, bookmark.getName());
		
	}
	
	@Override
	protected void startItemOnClickActivity(AbsListView l, final View v, int position, long id) {
		// Column 1 of the row at the tapped position is passed on as the item id.
		String businessId = ((Cursor) getAdapter().getItem(position)).getString(1);
		Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(businessId, mContext);
		startActivity(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		DDTracker.getInstance().trackViewWithValue("bookmarks");
	}
	
}
