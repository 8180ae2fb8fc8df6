/*
 * Shows a list of items read from a content provider, sorted by name regardless of case, with a
 * quick search that swaps one loader for another. onCreate calls reloadFromFragment, which turns
 * the fragment arguments into an intent, reads the list id from that intent and builds a fresh
 * adapter. onActivityCreated then attaches the adapter and starts the main loader, and
 * onLoadFinished hands the resulting cursor to the adapter. onSearch replaces the main loader with
 * a search loader keyed by the filter, and onSearchClose switches back. Rows are bound in
 * getViewImpl and clicks go to startItemOnClickActivity, both of which subclasses can override.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.Date;
import java.util.regex.Pattern;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.DDTracker;
import me.welretor.api.model.Admin;
import me.welretor.api.model.v2.ListType;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.image.ImageCache;
import me.welretor.image.ImageFetcher;
import me.welretor.image.Utils;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;
import me.welretor.util.SearchHelper;
import me.welretor.views.CircularPersonView;
import me.welretor.views.CursorSectionAdapter;

import org.apache.commons.lang.StringUtils;

public class BaseItemsListFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, UtilCursor.IItemsQuery,
		SearchHelper.SearchHandler {

	/**
	 * The main loader uses id 1 and the search loader uses 103; onCreateLoader picks its query by
	 * this id, so the two ids must stay different.
	 */
	protected static final int ITEM_LIST_FRAGMENT_IDENTIFIER = 1;
	/**
	 * Bundle key that carries the search text from onSearch to onCreateLoader.
	 */
	protected static final String SEARCH_FILTER = "search_filter";
	protected static final int SEARCH_ITEM_LIST_FRAGMENT_IDENTIFIER = 103;
	/**
	 * Given in density-independent units and converted to pixels in setListPadding.
	 */
	private static final int LIST_PADDING = 12;
	public static final int LIST_SECTION_SEPERATOR = R.layout.list_section_separator;
	/**
	 * Thumbnail size handed to the ImageFetcher built in getImageFetcher.
	 */
	private static final int IMAGE_THUMBNAIL_SIZE = 140;
	private static final Pattern IMG_PATTERN = Pattern.compile("<img.*?>",
			Pattern.CASE_INSENSITIVE);
	private static final String IMAGE_CACHE_DIR = "thumbs";

	private Context mContext;

	private Intent mIntent;
	private CursorSectionAdapter mAdapter;
	private String mListId;
	/**
	 * Current search text. A non-blank value makes onPrepareOptionsMenu reopen the search view,
	 * and onSearchClose sets it back to null.
	 */
	private String mFilter;
	/**
	 * Passed as the loader arguments when onSearchClose restores the main loader, then cleared;
	 * the main-loader branch of onCreateLoader does not read its bundle.
	 */
	protected Bundle mPreSearchBundle;

	private Drawable mErrorIcon;
	private String mtopBarTitle;
	private ImageFetcher mImageWorker;
	/**
	 * Stays null when no event config exists; it is passed to DateUtils.getPeriod when upcoming
	 * items are formatted.
	 */
	private String mEventTimeZone;
	/**
	 * This field and mEmptyView are both null until createCustomEmptyView runs, which is why
	 * onLoadFinished checks them.
	 */
	private View mLoadingView;
	private TextView mEmptyView;

	private ListType listType = ListType.REGULAR;

	// -- search fields
	private boolean isSearchEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Captured before reloadFromFragment, because getIntentArgs uses it for its error toast.
		mContext = getActivity();
		setHasOptionsMenu(true);
		reloadFromFragment(getArguments());
		Admin admin = CloudConfigFileManager.getEventConfig(mContext);
		if (admin != null) {
			mEventTimeZone = admin.getTimeZone();
		}

	}

	/**
	 * The intent must be set first, because getIntentArgs and the title lookup both read
	 * getIntent(). The method can be called again with new arguments to point the fragment at
	 * another list.
	 */
	public void reloadFromFragment(Bundle args) {

		setIntent(BaseNavigationDrawerFragmentActivity
				.fragmentArgumentsToIntent(args));

		mErrorIcon = Utils.getErrorIcon(getActivity(), getArguments());

		getIntentArgs();
		mtopBarTitle = getIntent().getStringExtra("TITLE");

		// An existing adapter means this is a reload. The old adapter is detached and the main
		// loader destroyed so that results for the previous list id do not reach the new adapter.
		if (getAdapter() != null) {
			setListAdapter(null);
			getLoaderManager().destroyLoader(ITEM_LIST_FRAGMENT_IDENTIFIER);
		}

		setAdapter(createCursorAdapter());

		setFlockActionBarTitle(mtopBarTitle);

		// Search screens switch the action bar to standard navigation and drop any list navigation
		// callbacks.
		if (isSearch()) {
			// standard navigation mode
			getFlockActionBar().setNavigationMode(0);
			getFlockActionBar().setListNavigationCallbacks(null, null);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Single choice is applied only when the view is a ListView; other AbsListView kinds keep
		// their default mode.
		if (getAbsListView() instanceof ListView) {
			((ListView) getAbsListView())
					.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		getAbsListView().setFastScrollEnabled(true);

		setListPadding();

		// The adapter is attached before the loader starts, so onLoadFinished always finds an
		// adapter to give the cursor to.
		setListAdapter(getAdapter());
		getLoaderManager().restartLoader(ITEM_LIST_FRAGMENT_IDENTIFIER, null,
				this);
		// Built last because it adds a layout to the list's parent, which must already exist and
		// be a ViewGroup.
		createCustomEmptyView();
	}

	protected void setListPadding() {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel instead of truncating. For example, at density
		// 1.33 the value is 12 * 1.33 + 0.5 = 16.46, giving 16 rather than 15.
		int listPadding = (int) (LIST_PADDING * scale + 0.5f);
		getAbsListView().setPadding(listPadding, 0, listPadding, 0);
	}

	/**
	 * One wrapper holding the message and the spinner becomes the list's empty view, so it shows
	 * only while the adapter has no rows. The spinner is visible and the message hidden until the
	 * first load finishes.
	 */
	protected void createCustomEmptyView() {
		LinearLayout mLayout = new LinearLayout(getActivity());
		mLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// center gravity
		mLayout.setGravity(17);

		mEmptyView = new TextView(getActivity());
		mEmptyView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mEmptyView.setId(R.id.empty_list_textview);
		mEmptyView.setText(getEmptyViewText());
		mEmptyView.setVisibility(View.GONE);
		mLayout.addView(mEmptyView);

		mLoadingView = LayoutInflater.from(getActivity()).inflate(
				R.layout.loading_more, null);
		mLoadingView.setId(R.id.loading_spinner);
		mLayout.addView(mLoadingView);
		((ViewGroup) getAbsListView().getParent()).addView(mLayout);
		getAbsListView().setEmptyView(mLayout);
	}

	protected String getEmptyViewText() {
		// Joins the R.string.no resource, a space and the action bar title. When there is no
		// title, it falls back to R.string.nothing_here_.
		return getFlockActionBar().getTitle() != null ? getString(R.string.no)
				+ " " + getFlockActionBar().getTitle() : getString(R.string.nothing_here_);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Returns null for an unknown id, or for a search request that has no activity or no
		// bundle.
		CursorLoader cl = null;
		if (id == SEARCH_ITEM_LIST_FRAGMENT_IDENTIFIER) {
			if (getActivity() != null && bundle != null) {
				String filter = bundle.getString(SEARCH_FILTER);
				// An empty filter is replaced with a blank one.
				if (StringUtils.isEmpty(filter)) {
					filter = " ";
				}

				// The search query is limited to the current list id and sorted by name regardless
				// of case, the same order as the main query.
				cl = new CursorLoader(getActivity(), ItemTable.buildSearchUri(
						getListId(), filter), PROJECTION, null, null,
						"name COLLATE NOCASE");
			}
		} else if (id == ITEM_LIST_FRAGMENT_IDENTIFIER) {
			Uri itemsUri = ItemTable.buildGetByTopicUri(getListId());
			cl = new CursorLoader(getActivity(), itemsUri, PROJECTION, null,
					null, "name COLLATE NOCASE");
		}

		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// After the first result the spinner is hidden and the message becomes visible. Because
		// the wrapper is the empty view, the message is seen only when the cursor has no rows.
		getAdapter().changeCursor(cursor);
		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.GONE);
		}
		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to release.
		getAdapter().changeCursor(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// setSearchEnabled must be called before the options menu is created to take effect.
		if (isSearchEnabled()) {
			SearchHelper.setupQuickSearch(menu, inflater, this);
		}

	}

	@Override
	public void onSearch(String filter) {
		// Stored so that onPrepareOptionsMenu can restore the search view when the menu is
		// rebuilt.
		mFilter = filter;
		// Destroy the main loader and start the search loader with the
		// filter.
		getLoaderManager().destroyLoader(ITEM_LIST_FRAGMENT_IDENTIFIER);
		Bundle bundle = new Bundle();
		bundle.putString(SEARCH_FILTER, filter);
		// restartLoader discards any earlier search loader, so each new filter runs a fresh query.
		getLoaderManager().restartLoader(SEARCH_ITEM_LIST_FRAGMENT_IDENTIFIER,
				bundle, this);
	}

	@Override
	public void onSearchClose() {
		mFilter = null;
		getLoaderManager().destroyLoader(SEARCH_ITEM_LIST_FRAGMENT_IDENTIFIER);
		// Restore the main loader with the default arguments
		getLoaderManager().restartLoader(ITEM_LIST_FRAGMENT_IDENTIFIER,
				mPreSearchBundle, this);
		mPreSearchBundle = null;

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// isNotBlank means a filter of only spaces does not reopen the search view.
		if (StringUtils.isNotBlank(mFilter)) {
			// Reopen the search view with the current filter.
			MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
			if (searchMenuItem != null) {
				SearchView searchView = (SearchView) searchMenuItem
						.getActionView();
				if (searchView != null) {
					searchView.setIconified(false);
					searchView.setQuery(mFilter, false);
				}
			}
		}
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		startItemOnClickActivity(l, v, position, id);

	}

	/**
	 * Group column 4 is the same column getViewImpl shows as the name. Sections therefore follow
	 * the name order used by both queries.
	 */
	protected CursorSectionAdapter createCursorAdapter() {
		return new CustomCursorAdapter(getActivity(), null,
				LIST_SECTION_SEPERATOR, 4);
	}

	/**
	 * True only for a bundled app whose cloud config does not enable DISABLE_ITEM_ADDITIONS; a
	 * missing setting counts as false.
	 */
	protected boolean getCanAdd() {
		boolean isBundledApp = StateManager.isBundledApp(getActivity());
		return isBundledApp
				&& !CloudConfigFileManager.isSettingEnabled(getActivity(),
						CloudConfigSetting.DISABLE_ITEM_ADDITIONS, false);
	}

	public Intent getIntent() {
		return mIntent;
	}

	public void setIntent(Intent mIntent) {
		this.mIntent = mIntent;
	}

	/**
	 * In search mode the list id is the third path segment of the data URI. Otherwise it comes
	 * from the ARGS extra. When ARGS is missing, the fragment shows a toast and finishes the
	 * activity, but setListId still runs with null.
	 */
	protected void getIntentArgs() {
		if (isSearch()) {
			Uri uri = getIntent().getData();
			setListId(uri.getPathSegments().get(2));
		} else {
			String args = getIntent().getStringExtra("ARGS");
			if (args == null) {
				Toast.makeText(mContext,
						R.string.error_bad_screen_configuration_,
						Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
			setListId(args);
		}

	}

	/**
	 * False when there is no intent or no data URI; otherwise ItemTable decides whether the URI is
	 * a search.
	 */
	protected boolean isSearch() {
		boolean isSearch = false;
		if (getIntent() != null) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				isSearch = ItemTable.isBusinessSearch(uri);
			}
		}
		return isSearch;
	}

	/**
	 * Read by the CustomCursorAdapter constructor; subclasses return false to show the list
	 * without section headers.
	 */
	protected boolean isSectionEnabled() {
		return true;
	}

	protected class CustomCursorAdapter extends CursorSectionAdapter {

		public CustomCursorAdapter(Context context, Cursor c, int headerLayout,
				int groupColumn) {
			// isSectionEnabled is called while the adapter is being built, so an override must not
			// depend on state that is set later.
			super(context, c, headerLayout, groupColumn, isSectionEnabled());
		}

		public CustomCursorAdapter(Context context, Cursor c, int headerLayout,
				int groupColumn, boolean isSectionEnabled) {
			super(context, c, headerLayout, groupColumn, isSectionEnabled);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return newViewImpl(context, cursor, parent);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			getViewImpl(view, context, cursor);
		}
	}

	/**
	 * all the logic in the getView will take place here.
	 */
	public void getViewImpl(View view, Context context, Cursor cursor) {
		// The cursor columns follow the PROJECTION from IItemsQuery: 1 is the id, 3 the image URL,
		// 4 the name, 20 and 21 the start and end times in milliseconds, and 25 the summary.
		TextView descTextView = (TextView) view
				.findViewById(R.id.generic_list_item_description);
		final TextView text = (TextView) view
				.findViewById(R.id.generic_list_item_text);
		String name = cursor.getString(4);
		text.setText(name);

		// Reset on every bind because rows are recycled, and a row hidden earlier would otherwise
		// stay hidden.
		descTextView.setVisibility(View.VISIBLE);
		// An item that has not ended shows its period in the event time zone with the dark color.
		// A past item shows a friendly time for its end, in the normal text color.
		if (UtilCursor.hasTimigs(cursor)) {

			Date endDate = new Date(cursor.getLong(21));
			Date startDate = new Date(cursor.getLong(20));
			boolean isInPast = DateUtils.isInPast(endDate);

			if (!isInPast) {
				descTextView.setTextColor(getResources().getColor(
						R.color.dark_text_color));
				descTextView.setText(DateUtils.getPeriod(startDate, endDate,
						mEventTimeZone));
			} else {
				descTextView.setText(DateUtils.getFriendlyTime(endDate));
				descTextView.setTextColor(getResources().getColor(
						R.color.text_color));
			}
		} else if (UtilCursor.hasSummary(cursor)) {
			String summary = cursor.getString(25);
			descTextView.setText(summary);
		} else {
			descTextView.setVisibility(View.GONE);
		}

		CircularPersonView imageView = (CircularPersonView) view
				.findViewById(R.id.generic_list_item_icon);
		String imageUrl = cursor.getString(3);
		imageView.setData(imageUrl, cursor.getString(4));

	}

	/**
	 * the implementation of newView, kept in a separate method so subclasses
	 * can override it.
	 */
	public View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
		return getActivity().getLayoutInflater().inflate(
				R.layout.generic_list_item, parent, false);
	}

	/**
	 * The logic that fires when you click an item; subclasses may override it.
	 */
	protected void startItemOnClickActivity(AbsListView l, View v,
			int position, long id) {

		// Reads the item id from column 1 of the adapter's cursor at the clicked position.
		String businessId = ((Cursor) getAdapter().getItem(position))
				.getString(1);
		Intent intent = ItemDetailsFragmentActivity
				.createItemDetailsIntent(businessId,mContext);
		startActivity(intent);

	}

	/**
	 * Created on first call with a cache in the thumbs directory and 140-pixel thumbnails; later
	 * calls return the same instance.
	 */
	public ImageFetcher getImageFetcher() {

		if (mImageWorker == null) {
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
					IMAGE_CACHE_DIR);
			mImageWorker = new ImageFetcher(getActivity(),
					IMAGE_THUMBNAIL_SIZE);
			mImageWorker.setImageCache(ImageCache.findOrCreateCache(
					getActivity(), cacheParams));
		}
		return mImageWorker;
	}

	public CursorSectionAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(CursorSectionAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}

	public String getListId() {
		return mListId;
	}

	public void setListId(String mListId) {
		this.mListId = mListId;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only lists of type REGULAR are reported to the tracker, with the list id as the value.
		if (getListType() == ListType.REGULAR) {
			DDTracker.getInstance().trackViewWithValue("list", mListId);
		}

	}

	public ListType getListType() {
		return listType;
	}

	public void setListType(ListType listType) {
		this.listType = listType;
	}

	public boolean isSearchEnabled() {
		return isSearchEnabled;
	}

	public void setSearchEnabled(boolean isSearchEnabled) {
		this.isSearchEnabled = isSearchEnabled;
	}

}
