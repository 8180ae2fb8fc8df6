/*
 * Shows the activity feed for one session as a list with a padded header on top, and is created
 * through newInstance, which stores the session's item URI under "ARGS". It clears the action bar
 * title, sets the action bar drawable to null and removes the content frame padding when hosted by
 * a navigation-drawer activity. A containing screen can pass in a scroll listener, move the list
 * to an offset, read the first item's offset and be told when feed data has loaded.
 */
package me.welretor.ui.agenda.details;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import me.welretor.R;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.ActivityFeedFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.agenda.details.view.PaddedHeaderView;
import me.welretor.ui.agenda.details.view.SessionLayoutUtils;

public class SessionActivityFragment extends ActivityFeedFragment {

	/**
	 * Installed in onResume, so it must be set before the fragment resumes to take effect.
	 */
	private AbsListView.OnScrollListener mVerticalScrollListner;
	private ListView mListView;
	private OnActivityDataLoadedListner mOnActivityDataLoadedListner;

	public static SessionActivityFragment newInstance(String sessionId) {
		final SessionActivityFragment sessionActivityFragment = new SessionActivityFragment();
		Bundle args = new Bundle();
		args.putString("ARGS", ItemTable.buildItemUri(sessionId)
				.toString());
		sessionActivityFragment.setArguments(args);

		return sessionActivityFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// remove the app title text
		setFlockActionBarTitle("");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// getAbsListView must return a ListView here, or the cast throws.
		mListView = (ListView) getAbsListView();
		// Header goes in before the superclass setup, as older ListView versions need headers
		// added before an adapter is attached.
		mListView.addHeaderView(getHeaderView());

		super.onActivityCreated(savedInstanceState);

		int padding = getResources().getDimensionPixelSize(
				R.dimen.feed_list_padding);
		// Top padding stays zero so the header sits flush at the top of the list.
		getAbsListView().setPadding(padding, 0, padding, padding);
	}

	@Override
	public void onResume() {
		getAbsListView().setOnScrollListener(mVerticalScrollListner);
		super.onResume();
	}

	void setVerticalScrollListnerForList(
			AbsListView.OnScrollListener onScrollListnerForList) {
		mVerticalScrollListner = onScrollListnerForList;
	}

	protected void setActivityDataLoadedListner(
			OnActivityDataLoadedListner listener) {
		mOnActivityDataLoadedListner = listener;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The listener hears about the data only after the superclass has handled the new cursor.
		super.onLoadFinished(loader, data);
		if (null != mOnActivityDataLoadedListner) {
			mOnActivityDataLoadedListner.onActivityDataLoaded();
		}
	}

	@Override
	protected void setFlockActionBarColor() {
		setFlockActionBarDrawable(null);
	}

	@Override
	protected void setFlockContentPadding() {
		// Padding is removed only when the host is a BaseNavigationDrawerFragmentActivity; other
		// hosts keep theirs.
		if (getActivity() instanceof BaseNavigationDrawerFragmentActivity
				&& null != getActivity()) {
			((BaseNavigationDrawerFragmentActivity) getActivity())
					.removeContentFramePadding();
		}
	}

	/**
	 * The gap is truncated to whole pixels; for example, 12.7 moves the list to offset 12.
	 */
	public void requestMoveToOffset(float fullscreenUnclampedGap) {
		SessionLayoutUtils.moveListViewToOffset(mListView,
				(int) fullscreenUnclampedGap);
	}

	public int getFirstItemOffset() {
		return SessionLayoutUtils.getFirstListItemOffset(mListView);
	}

	// Utility methods
	private View getHeaderView() {
		// Inflated without a parent, since the ListView attaches it as a header.
		PaddedHeaderView paddedHeaderView = (PaddedHeaderView) LayoutInflater
				.from(getActivity()).inflate(
						R.layout.session_padded_header, null, false);

		return paddedHeaderView;
	}

	public interface OnActivityDataLoadedListner {
		void onActivityDataLoaded();
	}
}
