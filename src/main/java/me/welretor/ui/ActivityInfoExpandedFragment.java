/*
 * Shows one activity-feed group in full, first from the copy passed in the fragment arguments and
 * then refreshed from the local activity table through a cursor loader. onCreateView inflates a
 * container layout, inflates the caller-chosen layout into it, and binds the ActivityInfoView
 * using a full-quality image fetcher. When the loader delivers rows, the group rebuilds its item
 * list from the cursor and the view is bound again. While the fragment is resumed it listens to
 * the user-context cache, and each cache update restarts the loader.
 */
package me.welretor.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.cache.UserContextCache;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.db.tables.ActivityTable;
import me.welretor.image.ImageCache;
import me.welretor.image.ImageFetcher;
import me.welretor.image.Utils;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.views.activityfeed.ActivityInfoView;

public class ActivityInfoExpandedFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, UserContextCacheListener {

	public static final String ACTIVITY_GROUP = "activity_group";
	public static final String LAYOUT_RESOURCE_ID = "layout_resource_id";
	/**
	 * Directory name handed to ImageCacheParams for the fetcher's image cache.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";

	private ActivityFeedGroup mActivityGroup;

	private ActivityInfoView mInfoView;

	private ImageFetcher mImageFetcher;

	/**
	 * Both values go into the fragment arguments, so onCreateView can read them back even after
	 * the system recreates the fragment.
	 */
	public static ActivityInfoExpandedFragment createFragment(ActivityFeedGroup activityGroup, int layoutResourceId) {
		ActivityInfoExpandedFragment fragment = new ActivityInfoExpandedFragment();

		Bundle args = new Bundle();
		args.putSerializable(ACTIVITY_GROUP, activityGroup);
		args.putInt(LAYOUT_RESOURCE_ID, layoutResourceId);
		fragment.setArguments(args);

		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set before the loader restarts, because onCreateLoader reads the group id from this
		// field.
		mActivityGroup = (ActivityFeedGroup) getArguments().getSerializable(ACTIVITY_GROUP);

		// restartLoader drops any earlier cursor for loader id 0, so every view creation queries
		// the table again.
		getLoaderManager().restartLoader(0, null, this);

		// The group must hold at least one activity; the title comes from the source of the first
		// one.
		setFlockActionBarTitle(((ActivityFeedItem) mActivityGroup.getActivities().get(0)).getSource().createUserViewName());

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_info_expanded, container, false);

		int resourceId = getArguments().getInt(LAYOUT_RESOURCE_ID);
		// With attachToRoot true, inflate returns root and not the new child, so the findViewById
		// below searches the whole container.
		View activityInfoLayout = (View) inflater.inflate(resourceId, root, true);

		// Setup ImageFetcher to fetch high quality images.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
		mImageFetcher = WelreTorApplication.getFullImageFetcher(getActivity());
		mImageFetcher.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));

		mInfoView = (ActivityInfoView) activityInfoLayout.findViewById(R.id.activity_list_item_info);
		// The first bind passes true as a third argument; the rebind in onLoadFinished uses the
		// two-argument form.
		mInfoView.setInfo(mActivityGroup, mImageFetcher, true);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registration is paired with removal in onPause, so cache updates only restart the loader
		// while the fragment is resumed.
		UserContextCache.getInstance().addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		UserContextCache.getInstance().removeListener(this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects the rows of this group by its id, newest first by the created column.
		return new CursorLoader(getActivity(), ActivityTable.buildbyActivityGroupId(mActivityGroup.getActivityGroupId()),
				UtilCursor.IActivityQuery.PROJECTION, null, null, "created DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// An empty cursor leaves the group and the view as they were first bound from the
		// arguments.
		if (data.moveToFirst()) {
			mActivityGroup.initFeedItemList(data, Utils.createGsonParser());

			mInfoView.setInfo(mActivityGroup, mImageFetcher);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
	
	@Override
	public void userContextCacheUpdated(){
	    // Rerunning the query rebinds the view through onLoadFinished with data that reflects the
	    // updated cache.
	    getLoaderManager().restartLoader(0, null, this);
	}
}
