/*
 * Shows a list of users from a cursor. Each row has a name, a description line, an avatar and a
 * follow toggle, and selecting a row opens that user's profile when someone is logged in. The two
 * follow icons are tinted once in onCreate and shared by every row. A click on the toggle shows a
 * spinner, then follows or unfollows on the server depending on the shared UserContextCache. On
 * success it updates the cache and shows the new icon; on error it puts back the icon the row had
 * before.
 */
package me.welretor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.User;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCache;
import me.welretor.db.tables.UserTable;
import me.welretor.ui.itemlists.AbstractListView;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.UserHelper;
import me.welretor.views.CircularPersonView;

@SuppressLint("NewApi")
abstract public class BaseUserListFragment extends AbstractListView implements UtilCursor.IUserDetailsQuery {

	private Context mContext;
	private Drawable mFollow;
	private Drawable mFollowing;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContext = getActivity();
		super.onCreate(savedInstanceState);

		// Both icons get the app's primary color and are kept in fields, so rows only swap
		// references and never re-tint while binding.
		int primaryColor = UIUtils.getPrimaryColor(mContext);
		mFollow = UIUtils.colorImageDrawablesAndMutate(R.drawable.follow_user, mContext, primaryColor);
		mFollowing = UIUtils.colorImageDrawablesAndMutate(R.drawable.following_user, mContext, primaryColor);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getAbsListView().setFastScrollEnabled(true);

	}

	@Override
	protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
		return getActivity().getLayoutInflater().inflate(R.layout.user_list_item, parent, false);
	}

	@Override
	protected int getGroupColumn() {
		// Column 7 is also the first name part passed to createUserFullName in getViewImpl, so
		// section headers group rows by that value.
		return 7;
	}

	@Override
	protected int getHeaderLayout() {
		return R.layout.list_section_separator;
	}

	@Override
	protected void getViewImpl(final View view, Context context, final Cursor cursor) {

		// column indices refer to the user details query
		TextView descTextView = (TextView) view.findViewById(R.id.user_list_item_description);
		User user = User.createUserFromCursor(cursor);
		// Column 4 feeds the description line; a null value makes it INVISIBLE rather than GONE,
		// so the row keeps its height.
		final String company = cursor.getString(4);
		if (descTextView != null) {
			if (company != null) {
				descTextView.setVisibility(View.VISIBLE);
				descTextView.setText(company);
			} else {
				descTextView.setVisibility(View.INVISIBLE);
			}
		}
		String userFullname = UserHelper.createUserFullName(cursor.getString(7), cursor.getString(13), cursor.getString(18));
		TextView nameView = (TextView) view.findViewById(R.id.user_list_item_text);
		if (nameView != null) {
			nameView.setText(userFullname);
		}

		CircularPersonView profileImageView = (CircularPersonView) view.findViewById(R.id.user_list_item_profile_image);
		final String imageUrl = cursor.getString(8);
		profileImageView.setData(imageUrl, userFullname);

		ImageButton followButton = (ImageButton) view.findViewById(R.id.user_list_item_follow_button);

		// The logged-in user's own row never shows a toggle; ids are compared without regard to
		// case.
		if (!user.getId().equalsIgnoreCase(StateManager.getUserId(mContext))) {
			followButton.setVisibility(View.VISIBLE);
			if (UserContextCache.getInstance().isFollowing(user)) {
				showUnFollow(view);
			} else {
				showFollow(view);
			}
		} else {
			followButton.setVisibility(View.GONE);
		}
		// The label copies the button's visibility as set just above; showLoading later hides only
		// the button, not this label.
		view.findViewById(R.id.user_list_item_follow_label).setVisibility(followButton.getVisibility());

		// A new listener is attached on every bind, so a recycled row view always acts on the user
		// it currently shows.
		followButton.setOnClickListener(new ConnectionButtonClickListner(user, view));
	}

	private void showLoading(View listItem) {
		// Network callbacks can arrive after the fragment is detached; isAdded() makes these
		// updates do nothing then.
		if (listItem != null && isAdded()) {
			listItem.findViewById(R.id.user_list_item_follow_button).setVisibility(View.GONE);
			listItem.findViewById(R.id.user_list_item_follow_button_progress).setVisibility(View.VISIBLE);
		}
	}

	private void showFollow(View listItem) {
		if (listItem != null && isAdded()) {
			ImageButton imageButton = (ImageButton) listItem.findViewById(R.id.user_list_item_follow_button);
			imageButton.setVisibility(View.VISIBLE);
			listItem.findViewById(R.id.user_list_item_follow_button_progress).setVisibility(View.GONE);
			imageButton.setImageDrawable(mFollow);
		}
	}

	private void showUnFollow(View listItem) {
		if (listItem != null && isAdded()) {
			ImageButton imageButton = (ImageButton) listItem.findViewById(R.id.user_list_item_follow_button);
			imageButton.setVisibility(View.VISIBLE);
			listItem.findViewById(R.id.user_list_item_follow_button_progress).setVisibility(View.GONE);
			imageButton.setImageDrawable(mFollowing);
		}
	}

	@Override
	protected void onItemSelection(AbsListView l, View v, int position, long id) {

		// When no one is logged in, selecting a row does nothing.
		if (StateManager.isLoggedIn(mContext)) {
			startUserOnClickActivity(l, v, position, id);
		}
	}

	private void startUserOnClickActivity(AbsListView l, View v, int position, long id) {
		Cursor cursor = (Cursor) getAbstractAdapter().getItem(position);
		// Column 1 of the selected row is passed on as the user id for the profile screen.
		String userId = cursor.getString(1);
		Intent intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(userId, mContext);
		startActivity(intent);
	}

	class ConnectionButtonClickListner implements View.OnClickListener {
		private User user;
		private View listItemView;

		public ConnectionButtonClickListner(User user, View listItemView) {
			this.user = user;
			this.listItemView = listItemView;
		}

		@Override
		public void onClick(View v) {
			connectUserAction(user, listItemView);
		}
	}

	/**
	 * Writes the given user's content values twice: once to the per-user URI built from its id and
	 * once to the table's content URI. It reads only params[0].
	 */
	class UserContentProviderTask extends AsyncTask<User, Void, Void> {

		public UserContentProviderTask() {
		}

		@Override
		protected Void doInBackground(User... params) {

			Uri uri = UserTable.buildGetByUserId(String.valueOf(params[0].getId()));
			mContext.getContentResolver().insert(uri, User.getContentValuesForUser(params[0]));
			mContext.getContentResolver().insert(UserTable.CONTENT_URI, User.getContentValuesForUser(params[0]));
			return null;
		}
	}

	protected void followUser(final String userId, final View listItemView) {
		// callApi reads the captured userId rather than its params. On success the cache stores
		// the User returned by the server and the row shows the following icon. On error the
		// follow icon comes back.
		ApiCaller<User> caller = new ApiCaller<User>(BaseUserListFragment.this.getActivity(), "invite") {

			@Override
			protected User callApi(Object... params) throws ResponseException {
				return ServerApi.followUser(userId);
			}

			@Override
			protected void onCallback(User user, Object... params) {
				super.onCallback(user, params);
				UserContextCache.getInstance().followUser(user);
				showUnFollow(listItemView);
			}

			@Override
			protected void onError(ResponseException exception) {
				super.onError(exception);
				showFollow(listItemView);
			}

		};

		caller.doCall(userId);
	}

	protected void unFollowUser(User user1, View listItemView) {

		final User user=user1;
		final View listView=listItemView;
		ApiCaller<User> apiCaller=new ApiCaller<User>(this.getActivity(), "Unfollow user") {

			@Override
			protected User callApi(Object... args) throws ResponseException {
				return ServerApi.unfollowUser(user.getId());
			}
			
			@Override
			protected void onCallback(User result, Object... params) {
				super.onCallback(result, params);
				// The cache removes the locally held user from the row, not the result returned by
				// the server.
				UserContextCache.getInstance().unfollowUser(user);
				showFollow(listView);
			}

			@Override
			protected void onError(ResponseException exception) {
				super.onError(exception);
				showUnFollow(listView);
			}
			
		};
		
		// No arguments are passed, because callApi takes the id from the captured user.
		apiCaller.doCall();

	}

	/**
	 * The spinner appears before the request. The cache state at click time picks the branch, and
	 * that branch's success or error callback replaces the spinner with an icon. For example, a
	 * user not yet followed goes to followUser, and a failure there shows the follow icon again.
	 */
	private void connectUserAction(User user, View listItemView) {
		showLoading(listItemView);
		if (UserContextCache.getInstance().isFollowing(user)) {
			unFollowUser(user, listItemView);
		} else {
			followUser(user.getId() ,listItemView);
		}

	}

}
