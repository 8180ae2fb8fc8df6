/*
 * Extends the activity feed list with a profile header built in code. The user id comes from the
 * last segment of the user uri in the arguments. A CursorLoader on that uri fills mUser from the
 * local database and bindUser shows it, while refreshUser asks DDService to fetch the user from
 * the server. The header's action button is enabled once a user is loaded and shows edit,
 * following or follow, based on the signed-in id and UserContextCache; follow changes go through
 * ApiCaller and update the cache. Header views shift list positions, so clicks are mapped back to
 * feed positions.
 */
package me.welretor.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import me.welretor.ProfileFillerActivity;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.analytics.DDTracker;
import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.User;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCache;
import me.welretor.cache.service.DDService;
import me.welretor.db.tables.UserTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.BadgesFragmentActivity;
import me.welretor.ui.phone.ConnectionsFragmentActivity;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang.StringUtils;

/**
 * A user's profile: a header with the picture, name, title and company, the follow button (or "edit profile" on the
 * signed-in user's own profile) and links to the user's followers, followings and badges, above the user's
 * activity feed. The argument "ARGS" is the user uri ({@link UserTable#buildGetByUserId(String)}).
 */
public class ProfileFragment extends ActivityFeedFragment {

	/**
	 * Argument key holding the user uri string; only its last path segment, the user id, is used.
	 */
	private static final String ARGS = "ARGS";
	/**
	 * Loader id for the user row, served by its own callbacks object at the end of the class.
	 */
	private static final int USER_LOADER = 2;
	private static final int PICTURE_SIZE_DP = 80;
	private static final int PADDING_DP = 12;

	/**
	 * Page indices passed to ConnectionsFragmentActivity, so it opens on followers or on
	 * following.
	 */
	private static final int FOLLOWERS_PAGE = 0;
	private static final int FOLLOWING_PAGE = 1;

	private String mUserId;
	private User mUser;

	private CircularPersonView mPictureView;
	private TextView mNameView;
	private TextView mSubtitleView;
	private Button mActionButton;

	public static Fragment createProfileFragmentInstance(String userId) {
		ProfileFragment fragment = new ProfileFragment();
		Bundle args = new Bundle();
		args.putString(ARGS, UserTable.buildGetByUserId(userId).toString());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be set, as createProfileFragmentInstance does; an instance without them
		// fails here.
		mUserId = Uri.parse(getArguments().getString(ARGS)).getLastPathSegment();
		setFlockActionBarTitle(getString(R.string.profile));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// the header goes in before the feed sets its adapter
		((ListView) getAbsListView()).addHeaderView(createHeaderView(), null, false);

		// Runs after the header is added: before Android 4.4, a ListView rejects addHeaderView
		// once an adapter is set. The false flag keeps the header from being selectable.
		super.onActivityCreated(savedInstanceState);

		// The loader shows the stored user right away if there is one; refreshUser then fetches a
		// fresh copy into the database.
		getLoaderManager().initLoader(USER_LOADER, null, mUserLoaderCallbacks);
		refreshUser();
	}

	@Override
	public void onResume() {
		super.onResume();
		DDTracker.getInstance().trackViewWithValue("profile", mUserId);
	}

	private boolean isOwnProfile() {
		// A null id never counts as the user's own profile.
		return mUserId != null && mUserId.equals(StateManager.getUserId(getActivity()));
	}

	/**
	 * Fetches the user from the server into the database; the user loader then shows it.
	 */
	private void refreshUser() {
		// An ACTION_SYNC intent addressed to DDService, carrying the method to run and its
		// parameters as a serializable list.
		final Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), DDService.class);
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(mUserId);
		intent.putExtra(DDService.METHOD_NAME, "getUserById");
		intent.putExtra(DDService.METHOD_PARAM, params);
		getActivity().startService(intent);
	}

	private View createHeaderView() {
		final int padding = dpToPx(PADDING_DP);

		LinearLayout header = new LinearLayout(getActivity());
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.CENTER_HORIZONTAL);
		header.setPadding(padding, padding, padding, padding);

		mPictureView = new CircularPersonView(getActivity());
		int pictureSize = dpToPx(PICTURE_SIZE_DP);
		header.addView(mPictureView, new LinearLayout.LayoutParams(pictureSize, pictureSize));

		mNameView = new TextView(getActivity());
		mNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		mNameView.setGravity(Gravity.CENTER_HORIZONTAL);
		header.addView(mNameView, wrapContent());

		mSubtitleView = new TextView(getActivity());
		mSubtitleView.setGravity(Gravity.CENTER_HORIZONTAL);
		header.addView(mSubtitleView, wrapContent());

		mActionButton = new Button(getActivity());
		// Disabled until updateActionButton runs for a loaded user, so no follow request can be
		// sent for a null user.
		mActionButton.setEnabled(false);
		mActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionButtonClicked();
			}
		});
		header.addView(mActionButton, wrapContent());

		LinearLayout links = new LinearLayout(getActivity());
		links.setOrientation(LinearLayout.HORIZONTAL);
		// The three link buttons share the row in equal thirds, each with width 0 and weight 1.
		links.addView(createLinkButton(R.string.followers, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(ConnectionsFragmentActivity.createConnectionsActivityIntent(mUserId, getActivity(), FOLLOWERS_PAGE));
			}
		}), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		links.addView(createLinkButton(R.string.following, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(ConnectionsFragmentActivity.createConnectionsActivityIntent(mUserId, getActivity(), FOLLOWING_PAGE));
			}
		}), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		links.addView(createLinkButton(R.string.badges, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(BadgesFragmentActivity.createBadgesFragmentIntent(mUserId, getActivity()));
			}
		}), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		header.addView(links, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// a list header needs AbsListView layout params
		header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return header;
	}

	private Button createLinkButton(int textRes, View.OnClickListener listener) {
		Button button = new Button(getActivity());
		button.setText(textRes);
		button.setOnClickListener(listener);
		return button;
	}

	private LinearLayout.LayoutParams wrapContent() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private void bindUser() {
		// Nothing is shown until a user has loaded, and the mNameView check covers a header that
		// has not been built yet.
		if (mUser == null || mNameView == null) {
			return;
		}
		mPictureView.setData(mUser);
		mNameView.setText(mUser.createFullUserNameString());

		String title = mUser.getTitle();
		String company = mUser.getCompany();
		// Example: title "Engineer" with a company uses the title_at_company format; title
		// "Engineer" with a blank company shows just "Engineer"; both blank hide the line.
		if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(company)) {
			mSubtitleView.setText(getString(R.string.title_at_company, title, company));
			mSubtitleView.setVisibility(View.VISIBLE);
		} else if (StringUtils.isNotBlank(title) || StringUtils.isNotBlank(company)) {
			mSubtitleView.setText(StringUtils.isNotBlank(title) ? title : company);
			mSubtitleView.setVisibility(View.VISIBLE);
		} else {
			mSubtitleView.setVisibility(View.GONE);
		}

		updateActionButton();
	}

	private void updateActionButton() {
		// Also called from cache updates, which can come before the user loads or the header
		// exists, so both are checked.
		if (mUser == null || mActionButton == null) {
			return;
		}
		mActionButton.setEnabled(true);
		// The own-profile case wins over follow state; otherwise the label shows the cached follow
		// state.
		if (isOwnProfile()) {
			mActionButton.setText(R.string.edit_profile);
		} else if (UserContextCache.getInstance().isFollowing(mUser)) {
			mActionButton.setText(R.string.following);
		} else {
			mActionButton.setText(R.string.follow);
		}
	}

	private void onActionButtonClicked() {
		if (isOwnProfile()) {
			startActivity(ProfileFillerActivity.createIntent(getActivity()));
		} else {
			// Toggles from the cached follow state, not from the button's label.
			setFollowing(mUser, !UserContextCache.getInstance().isFollowing(mUser));
		}
	}

	private void setFollowing(final User user, final boolean follow) {
		// Disabled while the request runs, so repeated taps send no second request; both
		// onCallback and onError enable it again.
		mActionButton.setEnabled(false);
		ApiCaller<User> caller = new ApiCaller<User>(getActivity(), getString(follow ? R.string.follow : R.string.following)) {
			@Override
			protected User callApi(Object... args) throws ResponseException {
				return follow ? ServerApi.followUser(user.getId()) : ServerApi.unfollowUser(user.getId());
			}

			@Override
			protected void onCallback(User result, Object... args) {
				super.onCallback(result, args);
				// Following caches the user the server returned; unfollowing removes the profile's
				// user.
				if (follow) {
					UserContextCache.getInstance().followUser(result);
				} else {
					UserContextCache.getInstance().unfollowUser(user);
				}
				updateActionButton();
			}

			@Override
			protected void onError(ResponseException exception) {
				super.onError(exception);
				// The cache was not changed, so the label goes back to its previous state.
				updateActionButton();
			}
		};
		caller.doCall();
	}

	@Override
	public void userContextCacheUpdated() {
		// Follow state can change elsewhere in the app, so the label is refreshed from the cache.
		super.userContextCacheUpdated();
		updateActionButton();
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		// feed positions come after the profile header
		int headerCount = ((ListView) l).getHeaderViewsCount();
		// Taps on the header are ignored. Example: with one header, list position 3 becomes feed
		// position 2.
		if (position < headerCount) {
			return;
		}
		super.onListItemClick(l, v, position - headerCount, id);
	}

	private final LoaderManager.LoaderCallbacks<Cursor> mUserLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Queries the same kind of uri that was stored in the arguments, rebuilt from the user
			// id.
			return new CursorLoader(getActivity(), UserTable.buildGetByUserId(mUserId), UtilCursor.IUserDetailsQuery.PROJECTION,
					null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// An empty cursor, meaning the user is not stored yet, leaves mUser and the header
			// unchanged.
			if (cursor != null && cursor.moveToFirst()) {
				mUser = User.createUserFromCursor(cursor);
				bindUser();
			}
		}

		// Nothing to release here: the cursor is only read inside onLoadFinished, and mUser keeps
		// the last user shown.
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};
}
