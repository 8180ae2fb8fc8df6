/*
 * Displays a paged activity feed that is global, for one user or for one item, depending on the
 * URI it is given. Network fetches go to DDService as sync intents, and their progress comes back
 * through onReceiveResult. Local data is read by two chained cursor loaders, groups first and then
 * activity items, which the adapter combines. Scrolling to the end, becoming visible or pressing
 * refresh starts another sync, paged by the oldest loaded update time in mModifiedBefore, while
 * mIsSyncing and mHasMore stop repeat requests. The screen is held to portrait until the fragment
 * is destroyed.
 */
package me.welretor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import me.welretor.BaseFragmentTabsPagerActivity;
import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.cache.UserContextCache;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.cache.cursoradaptors.ActivityCursorAdapter;
import me.welretor.cache.service.CResultReceiver;
import me.welretor.cache.service.DDService;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.UserTable;
import me.welretor.image.ImageCache;
import me.welretor.image.ImageFetcher;
import me.welretor.image.Utils;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.CrashReportUtils;
import me.welretor.views.activityfeed.ActivityInfoClickListener;
import me.welretor.views.activityfeed.ActivityItemCursorDataChangedEvent;

/**
 * Fragment to hold feed.
 *
 */
public class ActivityFeedFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, CResultReceiver.Receiver, UserContextCacheListener {

	/**
	 * Loader for activity groups; each time it finishes, it restarts FEED_ITEMS_LOADER.
	 */
	private static final int GLOBAL_LOADER_ID = 0;
	/**
	 * Loader for individual activities, read newest first.
	 */
	private static final int FEED_ITEMS_LOADER = 1;
	private static final String IMAGE_CACHE_DIR = "thumbs";
	
	protected Context mContext;

	/**
	 * Set when a paged sync is requested and cleared when the item loader finishes, so repeated
	 * scroll callbacks do not queue duplicate syncs.
	 */
	private boolean mIsSyncing = false;
	/**
	 * Cleared when the service reports an empty list or the end of pages; only refresh sets it
	 * back to true.
	 */
	private boolean mHasMore = true;
	private ListView mListView;
	private View mFooterView;
	/**
	 * Remembers an unavailable-network error so that the next no-update result shows the error
	 * frame; a running result clears it.
	 */
	private boolean isNetworkSyncError = false;
	private boolean isUserFeed = false;
	private boolean isItemFeed = false;
	/**
	 * Orientation requested before onCreate forced portrait, restored in onDestroy.
	 */
	private int mPreviousOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

	/*
	 * uri for loading data
	 */
	private Uri mLoaderUri;
	/**
	 * Latest group cursor; the item loader's result is applied only while this cursor is open.
	 */
	private Cursor mGroupFeedCursor;

	private ImageFetcher mImageWorker;

	/**
	 * Paging date sent to the service: the updated time of the oldest loaded group, or null to
	 * fetch the newest page.
	 */
	private Date mModifiedBefore;

	private CResultReceiver mReceiver;

	private ActivityCursorAdapter mAdapter;

	@Override
	public ArrayList<HashMap<String, Fragment>> createFragmentListNavigationMap(Context context) {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//lock the screen orientation to portrait
		mPreviousOrientation = this.getActivity().getRequestedOrientation();
		this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		
		// Results from DDService come back through this receiver, which is put into every sync
		// intent.
		mReceiver = new CResultReceiver(new Handler());
		mReceiver.setReceiver(this);
		mContext = getActivity();
		setHasOptionsMenu(true);
		informActionBarModeChange(0);
		setFlockActionBarTitle(getString(R.string.activity_feed));

		// Source precedence: an ARGS string argument wins, then the activity intent's data, then
		// the global group URI. For example, ActivityFeedFragmentActivity passes the group content
		// URI as ARGS.
		mLoaderUri = getActivity().getIntent().getData();
		if(getArguments()!=null && getArguments().getString("ARGS")!=null){
			mLoaderUri = Uri.parse(getArguments().getString("ARGS"));
		}
		else if(mLoaderUri==null){
			mLoaderUri = ActivityGroupTable.CONTENT_URI;
		}

		// User URIs are tested first, so a URI matching both tests becomes a user feed; when
		// neither flag is set, the fragment shows the global feed.
		if(UserTable.isUserUri(mLoaderUri)){
			isUserFeed = true;
		}
		else if(ItemTable.isItemUri(mLoaderUri)){
			isItemFeed = true;
		}
		
		final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);

		// The shared full-size fetcher is given the thumbs disk and memory cache, found or created
		// by name.
		mImageWorker = WelreTorApplication.getFullImageFetcher(getActivity());
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//add footer to list
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer row shows a loading indicator while syncing and is hidden once the service
		// reports no more pages.
		mFooterView = inflater.inflate(R.layout.loading_more, null, false);
		
		mListView = (ListView) getAbsListView();

		ColorDrawable transparent = new ColorDrawable(android.R.color.transparent);

		mListView.addFooterView(mFooterView);

		mListView.setDivider(transparent);
		mListView.setDividerHeight(30);

		mAdapter = createAdapter();

		mListView.setAdapter(mAdapter);

		mListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mListView.setBackgroundColor(getResources().getColor(R.color.card_background_color));
		mListView.setClipToPadding(false);
		int padding = getResources().getDimensionPixelSize(R.dimen.feed_list_padding);
		mListView.setPadding(padding,padding,padding,padding);
		
		if(isUserFeed || isItemFeed){
			//its safe to show the user feed immediately
			setListShown(true);
		}else{
			//its not safe to show the global feed until a sync is complete
			setListShown(false);
		}

		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				/* don't care */
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Fires when the last row, counting the footer, is on screen: for example,
				// firstVisibleItem 8 plus visibleItemCount 4 equals totalItemCount 12. Setting the
				// flag before triggerDataSync stops later scroll callbacks from starting another
				// request.
				if ((firstVisibleItem + visibleItemCount == totalItemCount) && !isSyncing() && hasMore() && totalItemCount != 0) {
					setIsSyncing(true);
					triggerDataSync();
				}
			}
		});

		// The initial sync is started unconditionally and does not set mIsSyncing.
		triggerDataSync();
		mListView.setSelector(android.R.color.transparent);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Restarting rather than initializing the group loader re-queries the feed on every
		// resume, which in turn restarts the item loader.
		getLoaderManager().restartLoader(GLOBAL_LOADER_ID, null, this);
		// Registered here and removed in onPause, so cache updates refresh the list only while the
		// fragment is resumed.
		UserContextCache.getInstance().addListener(this);
		String tag = "global";
		if(isItemFeed) {
			tag = "item";
		}
		// Item feeds are tracked as "item"; global and user feeds are both tracked as "global".
		DDTracker.getInstance().trackViewWithValue("activities", null, tag);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		UserContextCache.getInstance().removeListener(this);
	}

	@Override
	@SuppressLint("AlwaysShowAction")
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// ProfileFragment subclasses get neither the refresh item nor the update menu.
		if(!(this instanceof ProfileFragment)){
			MenuItem menuItem = menu.add(0, R.id.menu_refresh,0,R.string.refresh).setIcon(R.drawable.ic_action_refresh);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			inflater.inflate(R.menu.action_update_menu, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == R.id.menu_refresh) {
			// Clearing the paging date makes the next sync fetch the newest page, and paging is
			// re-enabled for later scrolls.
			mModifiedBefore = null;
			triggerDataSync();
			setHasMore(true);
		} else {
			// The check-in item opens UpdateFragmentActivity and is still passed to the
			// superclass, whose result is returned.
			if (item.getItemId() == R.id.checkin_menu_item) {
				final Intent intent = new Intent(getActivity(), UpdateFragmentActivity.class);
				startActivity(intent);
			}
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Subclasses may override this to supply another adapter; it is called in onActivityCreated,
	 * after mImageWorker exists.
	 */
	protected ActivityCursorAdapter createAdapter(){
		return new ActivityCursorAdapter(mContext, mImageWorker);
	}
	
	protected void triggerDataSync() {
		mFooterView.setVisibility(View.VISIBLE);
		final Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), DDService.class);

		// The service receives the paging date first when set, then the user or item id. For a
		// user URI ending in 42 on a later page the list is [date, "42"]; on the first global page
		// it is empty.
		ArrayList<Object> params = new ArrayList<Object>();
		if (mModifiedBefore != null) {
			params.add(mModifiedBefore);
		}

		if(isUserFeed) {
			intent.putExtra("method_name", "getActivityFeedForUser");
			String userId = mLoaderUri.getLastPathSegment();
			params.add(userId);
		}
		else if(isItemFeed) {
			intent.putExtra("method_name", "getActivityFeedForItem");
			String itemId = mLoaderUri.getLastPathSegment();
			params.add(itemId);
		}
		else {
			intent.putExtra("method_name", "getActivityFeedGroups");
		}

		// Carries the receiver so that DDService results reach onReceiveResult.
		intent.putExtra("me.dd.cache.service", mReceiver);
		intent.putExtra("method_param", params);

		getActivity().startService(intent);
	}



	//Override this to show custom view in the activity feed
	public void updateCustomEmptyView(boolean show) {
		// Uses the base class's loading and empty views, and any exception is reported through
		// CrashReportUtils rather than thrown. After syncing, the empty view shows only when the
		// adapter has no rows.
		try {

			if (show) {
				mLoadingView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
			} else {
				mLoadingView.setVisibility(View.GONE);
				mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
			}
		} catch (Exception e) {
			CrashReportUtils.reportException(e);
		}
	}

	//*************************  Loaders
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		if(id == GLOBAL_LOADER_ID){
			return createActivitiesLoader();
		}
		else if(id == FEED_ITEMS_LOADER){
			return new CursorLoader(getActivity(), ActivityTable.CONTENT_URI, UtilCursor.IActivityQuery.PROJECTION, null, null, "created DESC");
		}

		// Unknown loader ids get no loader.
		return null;
	}

	public Loader<Cursor> createActivitiesLoader(){
		Uri uri = null;
		// User and item feeds query the groups for the id at the end of mLoaderUri. Sorting by
		// updated DESC makes the last row the oldest, which the paging date relies on.
		if(isUserFeed || isItemFeed){
			uri = ActivityGroupTable.buildActivitiesByActivityGroupingIdUri(mLoaderUri.getLastPathSegment());
		}
		else{
			//global feed
			uri = ActivityGroupTable.CONTENT_URI;
		}
		
		return new CursorLoader(getActivity(), uri, UtilCursor.IActivityGroupsQuery.PROJECTION, null, null, "updated DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if(loader.getId() == GLOBAL_LOADER_ID){
			// The group cursor is kept for the item loader's result, and restarting the item
			// loader on every group load keeps items following the groups.
			mGroupFeedCursor = data;
			getLoaderManager().restartLoader(FEED_ITEMS_LOADER, null, this);
			mAdapter.swapCursor(mGroupFeedCursor);
		}

		else if(loader.getId() == FEED_ITEMS_LOADER){
			//make sure activity groups are loaded
			if(mGroupFeedCursor.isClosed()){
				return;
			}
			mAdapter.setItemCursor(data);


			// Notify listeners that the item data changed
			EventBus.getDefault().post(new ActivityItemCursorDataChangedEvent(mModifiedBefore));
			
			// The event above carries the paging date of the page just requested; only after that
			// is the date moved to the oldest loaded group.
			updateModifiedBefore(mGroupFeedCursor);
			mAdapter.swapCursor(mGroupFeedCursor);
			mAdapter.notifyDataSetChanged();
			// Clearing the flag here lets the next scroll to the end request another page.
			setIsSyncing(false);
			setListShown(true);
			if (!mAdapter.isEmpty()) {
				mEmptyView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads the updated column of the cursor's last row and stores it as the paging date; an empty
	 * cursor leaves mModifiedBefore unchanged.
	 */
	private void updateModifiedBefore(Cursor mCursor) {
		if(mCursor.moveToLast()){
			int updatedIndex = mCursor.getColumnIndex("updated");
			Date dateToCompare = new Date(mCursor.getLong(updatedIndex));
			if((mModifiedBefore == null) || (mModifiedBefore.compareTo(dateToCompare) > 0)){
				mModifiedBefore = dateToCompare;
			}
			mModifiedBefore = dateToCompare;
		}
	}



	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if(loader.getId() == GLOBAL_LOADER_ID){
			// On reset the adapter drops both cursors, so it keeps no reference to cursors the
			// loader is releasing.
			mAdapter.setItemCursor(null);
			mGroupFeedCursor = null;
			mAdapter.swapCursor(null);
		}

	}





	//**************   Fragment Methods

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Syncs when the fragment becomes the visible page of a pager, unless paging has ended or
		// a sync is already running.
		if (isVisibleToUser && hasMore() && !isSyncing()) {
			setIsSyncing(true);
			triggerDataSync();
		}
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Cursor cursor = mAdapter.getCursor();
		// The footer row follows the cursor rows, so positions at or past the cursor count are
		// ignored.
		if(position >= cursor.getCount()){
			return;
		}

		ActivityInfoClickListener activityInfoView = (ActivityInfoClickListener)v.findViewById(R.id.activity_list_item_info);
		// Only rows whose view contains the info child build an ActivityFeedGroup from the group
		// row plus the item cursor and pass it on.
		if(activityInfoView != null){
			
			cursor.moveToPosition(position);
			ActivityFeedGroup feedGroup = new ActivityFeedGroup(cursor, Utils.createGsonParser());
			feedGroup.initFeedItemList(mAdapter.getItemCursor(), Utils.createGsonParser());
			activityInfoView.onActivityItemClicked(feedGroup);
		}
	}
	
	//**************   Resultreceiver Methods
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// The activity is null once the fragment is detached, and results arriving then are
		// dropped.
		BaseNavigationDrawerFragmentActivity navActivity = ((BaseNavigationDrawerFragmentActivity) ActivityFeedFragment.this.getActivity());
		if(navActivity == null){
			return;
		}
		
		Fragment currentFragment = null;
		if(navActivity instanceof BaseFragmentTabsPagerActivity) {
			String fName = BaseFragmentTabsPagerActivity.makeFragmentName(1);
			FragmentManager fm = ((BaseFragmentTabsPagerActivity) navActivity).getSupportFragmentManager(); 
			currentFragment = fm.findFragmentByTag(fName);
			if( currentFragment == null) {
				fm = navActivity.getSupportFragmentManager();
				currentFragment = fm.findFragmentById(R.id.root_container);
			}
		} else {
			FragmentManager fm =  navActivity.getSupportFragmentManager();
			currentFragment = fm.findFragmentById(R.id.root_container);
		}
		
		// Only the running code sets syncing to true; every other result stops the refresh
		// indicator and lets the empty view reflect the adapter.
		boolean syncing = false;
		switch (resultCode) {
		case 1:
			// running
			syncing = true;
			isNetworkSyncError = false;
			navActivity.hideNetworkErrorFrame();
			break;
		case 2:
			// error; 1000 means the network is unavailable
			if (resultData.getInt("ERROR_CODE", 0) == 1000) {
				isNetworkSyncError = true;
			}
			break;
		case 3:
			// no update
			if (isNetworkSyncError) {
				navActivity.showNetworkErrorFrame();
			} else {
				navActivity.hideNetworkErrorFrame();
			}

			// Either an EMPTY_LIST key or a true PAGE_END value ends paging and hides the footer.
			if (resultData.containsKey("EMPTY_LIST") || resultData.getBoolean("PAGE_END")) {
					setHasMore(false);
					hideLoadingView();
			}
			break;
		default:
			break;
		}
		navActivity.updateRefreshStatus(syncing);
		updateCustomEmptyView(syncing);
	}
		
	private void hideLoadingView(){
		mFooterView.setVisibility(View.GONE);
	}

	//**************  UserContext cache listener methods
	@Override
	public void userContextCacheUpdated() {
		// The adapter is null before onActivityCreated, so earlier cache updates are ignored.
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		
		//reset orientation
		this.getActivity().setRequestedOrientation(mPreviousOrientation);
	}

	
	public boolean isSyncing() {
		return mIsSyncing;
	}


	public void setIsSyncing(boolean isSyncing) {
		this.mIsSyncing = isSyncing;
	}


	public boolean hasMore() {
		return mHasMore;
	}


	public void setHasMore(boolean hasMore) {
		this.mHasMore = hasMore;
	}
}
