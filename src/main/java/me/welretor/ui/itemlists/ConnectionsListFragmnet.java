/*
 * Lists the users who follow, or are followed by, one user, taking a URI from the fragment
 * arguments under "ARGS" whose last path segment is that user's id. The URI feeds the single
 * cursor loader, picks the loader id and the remote method sent to DDService, and chooses the
 * empty text. getLoaderIndentifier also sets the flag onResume uses to report the view, and an
 * EventBus subscription refreshes the empty view when a sync completes.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.cache.service.DDService;
import me.welretor.db.tables.UserTable;
import me.welretor.events.DataSyncCompletedEvent;
import me.welretor.ui.BaseUserListFragment;

public class ConnectionsListFragmnet extends BaseUserListFragment {
	private final int USER_FOLLOWED_BY_LOADER=206;
	private final int USER_FOLLOWING_LOADER=207;
	private Uri mLoaderUri;
	private Context mContext;
	boolean isUserFollwedBy=false;
	boolean isUserFollowing=false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		mContext=getActivity();
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The check stops a second registration when the activity is created again; onDestroy
		// unregisters.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}


	@Override
	protected CursorLoader createCursorLoader(final int id, final Bundle args) {
		CursorLoader mCursorLoader;

		// Both loader ids map to the same query. The URI alone decides following versus followers,
		// sorted by last name ignoring case, then by user_id.
		mCursorLoader = new CursorLoader(getActivity(), mLoaderUri,
				UtilCursor.IUserDetailsQuery.PROJECTION, null, null,
				"last_name COLLATE NOCASE, user_id");

		return mCursorLoader;
	}


	@Override
	protected void getIntentArgs() {
		if (getArguments() != null) {
			mLoaderUri = Uri.parse(getArguments().getString("ARGS"));
		} else {
			mLoaderUri = null;
		}

	}


	@Override
	protected int getLoaderIndentifier() {
		// Any URI that is not a following URI counts as followers. The flag set here is what
		// onResume reads, so onResume tracks nothing until this method has been called.
		if (UserTable.isUserFollowing(mLoaderUri)) {
			isUserFollowing=true;
			return USER_FOLLOWING_LOADER;
		}

		else {
			isUserFollwedBy=true;
			return USER_FOLLOWED_BY_LOADER;
		}

	}


	@Override
	protected void triggerDataSync() {
		final Intent intent = new Intent(Intent.ACTION_SYNC, null, mContext, DDService.class);
		String method=null;

		if (UserTable.isUserFollowedBy(mLoaderUri)) {
			method = "getUserFollowedBy";
		} else if (UserTable.isUserFollowing(mLoaderUri)) {
			method = "getUserFollowing";
		}

		intent.putExtra("method_name", method);
		intent.putExtra("me.dd.cache.service",getReceiver());

		// Example: for a URI ending in /42, the service gets the single parameter "42".
		final String uid=mLoaderUri.getLastPathSegment();

		final ArrayList<Object> params = new ArrayList<Object>();
		params.add(uid);	
		intent.putExtra("method_param", params);
		mContext.startService(intent);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(final DataSyncCompletedEvent ev) {
		updateCustomEmptyView(false);
	}

	@Override
	protected void goSearch() {
	}

	@Override
	protected String getEmptyViewText() {
		return UserTable.isUserFollowing(mLoaderUri) ? getString(R.string.no_following) : getString(R.string.no_followers);

	}

	@Override
	public boolean isSectionEnabled() {
		return false;
	}
	@Override
	protected boolean isSearch() {
		return false;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		if(mLoaderUri!=null){
			final String userId=mLoaderUri.getLastPathSegment();
			if(isUserFollowing){
				DDTracker.getInstance().trackViewWithValue("following", userId);
			}else if(isUserFollwedBy){
				DDTracker.getInstance().trackViewWithValue("followers",userId);
			}
		}

	}



}
