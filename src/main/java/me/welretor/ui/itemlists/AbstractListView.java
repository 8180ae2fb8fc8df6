/*
 * Shows server-backed items as a list whose rows come from a cursor loaded through the support
 * LoaderManager, and leaves the loader, row views, sync, search and selection to subclasses. On
 * creation, reloadFromFragment turns the fragment arguments into an intent, picks an icon,
 * restarts the loader and builds the adapter. onActivityCreated then sets up the list, attaches
 * the adapter and builds the empty view. onLoadFinished swaps each new cursor into the adapter.
 * Sync progress arrives through the result receiver: onReceiveResult shows or hides the activity's
 * network error frame and switches the empty view between spinner and text. createCustomEmptyView
 * must run before updateCustomEmptyView, which looks up the views it creates.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.cache.service.CResultReceiver;
import me.welretor.image.ImageCache;
import me.welretor.image.ImageFetcher;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.BaseTabsFragment;
import me.welretor.ui.OnboardingFlowActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.CrashReportUtils;
import me.welretor.views.AdapterConfig;
import me.welretor.views.CursorSectionAdapter;

public abstract class AbstractListView extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		CResultReceiver.Receiver {

	protected final static String ICON = "ICON";
	public static final String INTENT_TITLE = "TITLE";
	private static final int LIST_PADDING = 12;
	protected boolean canAdd = false;
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private static final int IMAGE_THUMBNAIL_SIZE = 140;
	protected boolean isSyncing = false;
	/**
	 * Set for error code 1000 and cleared by result code 1; result code 3 reads it to decide
	 * whether the error frame stays shown.
	 */
	private boolean isNetworkErrorInSync = false;
	private Intent intent;
	private Drawable errorIcon;
	private CursorAdapter mAdapter;
	private ImageFetcher mImageWorker;
	private CResultReceiver mReceiver;
	String topBarTitle;
	View emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// new Handler() binds to the looper of the thread running onCreate, and the handler is
		// passed to the receiver.
		mReceiver = new CResultReceiver(new Handler());
		mReceiver.setReceiver(this);
		// Runs before anything reads getIntent(), since this call is what fills the intent field.
		reloadFromFragment(getArguments());
		setHasOptionsMenu(true);
	}

	/**
	 * Can be called again with new arguments; the steps run in order so that subclass hooks can
	 * already read the new intent.
	 */
	public void reloadFromFragment(Bundle args) {

		setIntent(BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(args));
		// The key is checked on the converted intent but its value is read from args.
		if (getIntent().getStringExtra("icon") != null) {
			setErrorIcon(args.getString("icon"));
		} else {
			setErrorIcon();
		}
		// Called after setIntent so subclasses can read their arguments from getIntent().
		getIntentArgs();
		this.topBarTitle = getIntent().getStringExtra(INTENT_TITLE);
		// A non-null adapter means this is a reload, so the old adapter is detached and the old
		// loader destroyed before the new ones replace them.
		if (mAdapter != null) {
			setListAdapter(null);
			getLoaderManager().destroyLoader(getLoaderIndentifier());
		}
		// restartLoader drops any earlier data for this id; the new loader is built through
		// onCreateLoader and createCursorLoader.
		getLoaderManager().restartLoader(getLoaderIndentifier(), null, this);
		mAdapter = createCursorAdapter();
		// Before onCreateView there is no view to attach to, and onActivityCreated attaches the
		// adapter instead.
		if (getView() != null) {
			setListAdapter(mAdapter);
		}
		canAdd = getCanAdd();
		// Search mode runs the search on the intent's data URI, switches the action bar to
		// standard navigation, clears list navigation and sets the title.
		if (isSearch()) {
			triggerServerSearch(getIntent().getData());
			informActionBarModeChange(ActionBar.NAVIGATION_MODE_STANDARD);
			getFlockActionBar().setListNavigationCallbacks(null, null);
			setFlockActionBarTitle(topBarTitle);
		}
	}

	public void addHeader(ListView listView) {
	}

	protected abstract CursorLoader createCursorLoader(int id, Bundle args);

	protected abstract View newViewImpl(Context context, Cursor cursor, ViewGroup parent);

	protected abstract void getViewImpl(View view, Context context, Cursor cursor);

	protected abstract void triggerDataSync();

	protected abstract void onItemSelection(AbsListView l, View v, int position, long id);

	protected abstract int getHeaderLayout();

	protected abstract int getGroupColumn();

	protected abstract void getIntentArgs();

	protected CursorAdapter createCursorAdapter() {

		// getCursor() returns null by default, so the adapter starts empty until onLoadFinished
		// swaps in the loaded cursor.
		return new CustomCursorAdapter(getActivity(), getCursor(), getHeaderLayout(), getGroupColumn());
	}

	protected boolean getCanAdd() {
		return false;
	}

	protected Cursor getCursor() {
		return null;
	}

	protected abstract int getLoaderIndentifier();

	protected abstract boolean isSearch();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Non-search lists sync as soon as the activity exists; search lists run their search in
		// onStart instead.
		if (!isSearch()) {
			triggerDataSync();
		}

		((ListView) getAbsListView()).setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getAbsListView().setFastScrollEnabled(true);
		int listPadding = getListViewPadding();
		getAbsListView().setPadding(listPadding, 0, listPadding, 0);
		addHeader((ListView) getAbsListView());
		// Attaches the adapter the first time, because reloadFromFragment ran before any view
		// existed.
		setListAdapter(mAdapter);
		createCustomEmptyView();
		getAbsListView().setFastScrollEnabled(true);

	}

	/**
	 * Converts LIST_PADDING dp to pixels with rounding; at density 1.5 it gives 12*1.5+0.5=18.5,
	 * truncated to 18 px.
	 */
	public int getListViewPadding() {

		final float scale = getResources().getDisplayMetrics().density;
		int listPadding = (int) (LIST_PADDING * scale + 0.5f);
		return listPadding;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isSearch()) {
			triggerServerSearch(getIntent().getData());
		}
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		onItemSelection(l, v, position, id);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return createCursorLoader(id, args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// The loader owns the cursor, so only swapCursor is called here and the old cursor is not
		// closed.
		mAdapter.swapCursor(cursor);

		// Index 0 means no scroll, so only a positive index moves the selection.
		if (getAutoScrollInderx() != 0) {
			getAbsListView().setSelection(getAutoScrollInderx());
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to a cursor the loader is about to release.
		mAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retVal = true;
		if (item.getItemId() == R.id.menu_refresh) {
			triggerDataSync();
		} else if (item.getItemId() == R.id.menu_search) {
			goSearch();
		} else {
			// Only refresh and search are consumed here; other items go to the superclass.
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (isRefreshButtonVisible()) {
			inflater.inflate(R.menu.refresh_menu_items, menu);
		}
		if (isSearch()) {
			inflater.inflate(R.menu.search_menu_items, menu);
		}
	}

	protected boolean isRefreshButtonVisible() {
		return true;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {

		BaseNavigationDrawerFragmentActivity activity = (BaseNavigationDrawerFragmentActivity) getActivity();
		// Results can arrive after detaching; with no activity the result is ignored.
		if (activity != null) {
			// The empty view updated is the one in the fragment currently in root_container, or in
			// the selected tab's child, not necessarily this instance's.
			final Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
			boolean syncing = false;
			AbstractListView mAbstractListView;
			if (f instanceof AbstractListView) {
				mAbstractListView = (AbstractListView) f;
			} else if (f instanceof BaseTabsFragment) {
				int selectedPage = ((BaseTabsFragment) f).getSelectedFragmentPosition();
				// The tab child is found by the tag built from the selected page position, through
				// this fragment's parent's child manager.
				Fragment childFragment = getParentFragment().getChildFragmentManager().findFragmentByTag(
						BaseTabsFragment.makeFragmentName(selectedPage));
				mAbstractListView = (AbstractListView) childFragment;
			} else {
				return;
			}

			// Only result code 1 sets syncing, so every other code hides the spinner and clears
			// the refresh status below.
			switch (resultCode) {
			case 1:
				syncing = true;
				isNetworkErrorInSync = false;
				activity.hideNetworkErrorFrame();
				break;
			case 2:
				activity.showNetworkErrorFrame();
				String errMsg = resultData.getString(Intent.EXTRA_TEXT);
				int errCode = resultData.getInt("ERROR_CODE", 0);
				// These error codes mark the app as logged out, finish this activity, open
				// onboarding with CLEAR_TOP and show a session-expired toast.
				if (errCode == 115 || errCode == 117 || errCode == 1400) {
					((WelreTorApplication) activity.getApplication()).setLoggedOut(true);
					Intent newIntent = OnboardingFlowActivity.createIntent(activity);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.finish();
					activity.startActivity(newIntent);
					Toast.makeText(activity, R.string.session_expired_please_login_again_, Toast.LENGTH_LONG).show();

				} else if (errCode == 1000) {
					isNetworkErrorInSync = true;
				} else if (!errMsg.toLowerCase(Locale.US).contains("peer")) {
					Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
				}
				break;
			case 3:
				if (isNetworkErrorInSync) {
					activity.showNetworkErrorFrame();
				} else {
					activity.hideNetworkErrorFrame();
				}
				break;
			}

			if (mAbstractListView != null) {
				mAbstractListView.updateCustomEmptyView(syncing);
			}
			activity.updateRefreshStatus(syncing);
		}

	}

	/**
	 * Expects the list's empty view to be the layout from createCustomEmptyView, holding views
	 * with these two ids.
	 */
	public void updateCustomEmptyView(boolean mSyncing) {

		emptyView = getAbsListView().getEmptyView();
		TextView mEmpty = (TextView) emptyView.findViewById(R.id.empty_list_textview);
		View mLoading = emptyView.findViewById(R.id.loading_spinner);

		// The spinner and the empty text are never visible together.
		if (mSyncing) {
			mLoading.setVisibility(View.VISIBLE);
			mEmpty.setVisibility(View.GONE);
		} else {
			mLoading.setVisibility(View.GONE);
			mEmpty.setVisibility(View.VISIBLE);
		}

	}

	protected String getEmptyViewText() {
		// With title "Events" this gives the R.string.no text followed by " Events".
		return getFlockActionBar().getTitle() != null ? getString(R.string.no) + " " + getFlockActionBar().getTitle()
				: getString(R.string.nothing_here_);
	}

	/**
	 * Builds a centered layout holding a hidden text view and a loading spinner, adds it to the
	 * list's parent, and registers it so the list shows it only while the adapter is empty.
	 */
	protected void createCustomEmptyView() {

		LinearLayout mLayout = new LinearLayout(getActivity());
		mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mLayout.setGravity(Gravity.CENTER);

		TextView emptyView = new TextView(getActivity());
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		emptyView.setId(R.id.empty_list_textview);
		// The topBarTitle text wins; getEmptyViewText is used only when no title came in the
		// intent.
		if (topBarTitle != null) {
			if (!isSearch()) {
				emptyView.setText(getResources().getString(R.string.no_, topBarTitle));
			} else {
				emptyView.setText(R.string.no_results_found_);
			}
		} else {
			emptyView.setText(getEmptyViewText());
		}
		emptyView.setVisibility(View.GONE);
		mLayout.addView(emptyView);

		View loadingView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_more, null);
		loadingView.setId(R.id.loading_spinner);
		mLayout.addView(loadingView);

		((ViewGroup) getAbsListView().getParent()).addView(mLayout);
		getAbsListView().setEmptyView(mLayout);
	}

	public CursorAdapter getAbstractAdapter() {
		return mAdapter;
	}

	/**
	 * Adapter that passes row creation and binding to the enclosing fragment's newViewImpl and
	 * getViewImpl.
	 */
	public class CustomCursorAdapter extends CursorSectionAdapter {

		public CustomCursorAdapter(Context context, Cursor c, int headerLayout, int sectionColumn) {
			// This constructor takes the section setting from the fragment's isSectionEnabled().
			super(context, c, headerLayout, sectionColumn, isSectionEnabled());
		}

		public CustomCursorAdapter(Context context, Cursor c, int headerLayout, int sectionColumn, boolean isSectionEnabled) {
			super(context, c, headerLayout, sectionColumn, isSectionEnabled);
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

	protected void addNewItem() {

	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	/**
	 * Returns nonzero only when the adapter implements AdapterConfig and reports a scroll index.
	 */
	protected int getAutoScrollInderx() {
		int retVal = 0;
		if (getAbstractAdapter() instanceof AdapterConfig) {
			retVal = ((AdapterConfig) getAbstractAdapter()).getTimeScrollIndex();
		}

		return retVal;
	}

	public Drawable getErrorIcon() {

		// Falls back to the app icon when no icon has been set.
		return errorIcon == null ? getResources().getDrawable(R.drawable.icon) : errorIcon;
	}

	/**
	 * Wraps the Bitmap stored under ICON; any exception while reading or wrapping it is reported
	 * and replaced by the app icon.
	 */
	public void setErrorIcon() {

		try {
			Parcelable bitmapParcelable = getIntent().getParcelableExtra(ICON);
			errorIcon = new BitmapDrawable((Bitmap) bitmapParcelable);
		} catch (Exception e) {
			CrashReportUtils.reportException(e);
			errorIcon = getResources().getDrawable(R.drawable.icon);
		}
	}

	/**
	 * Loads a GRID image from the config assets zip; on failure it is reported and the intent
	 * extra is tried instead.
	 */
	public void setErrorIcon(String iconString) {
		try {
			errorIcon = new BitmapDrawable(CloudConfigFileManager.readImageFromAssetsZip(iconString, getActivity(),
					CloudConfigFileManager.ImageType.GRID));
		} catch (Exception e) {
			CrashReportUtils.reportException(e);
			setErrorIcon();
		}
	}

	public ImageFetcher getImageFetcher() {
		// Created lazily on first use, with 140-px thumbnails and a cache in the "thumbs"
		// directory, and reused after that.
		if (mImageWorker == null) {
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);

			mImageWorker = new ImageFetcher(getActivity(), IMAGE_THUMBNAIL_SIZE);
			mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));
		}

		return mImageWorker;
	}

	public boolean isSectionEnabled() {
		return true;
	}

	public void triggerServerSearch(Uri data) {

	}

	protected abstract void goSearch();

	public CResultReceiver getReceiver() {
		return mReceiver;
	}

}
