/*
 * Shows a prompt, a multiple-choice list of the event's groups read through a CursorLoader, and a
 * Next button. On the first load after each view creation, the list is pre-checked from the
 * signed-in user's stored groups. Next collects the checked rows' group ids and sends the updated
 * user to the server through ApiCaller. The returned user is then stored in the application, and
 * continueOn either finishes the activity or swaps in the follow-up fragment, depending on the
 * creation argument.
 */
package me.welretor.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.action.ApiCaller;
import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.User;
import me.welretor.api.services.ResponseException;
import me.welretor.db.tables.GroupTable;
import me.welretor.ui.itemlists.UtilCursor;

/**
 * People matching: the user picks the user groups that describe them. The choice is saved on the user's profile
 * (which gives the "Your Matches" people list); then the fragment goes on to the fragment it was given
 * ({@link #setContinueToFragment(Fragment)}, in the drawer) or finishes its activity.
 */
public class PeopleMatchingFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Argument key read by continueOn; createFragment always sets it.
	 */
	private static final String FINISH_WHEN_DONE = "finish_when_done";
	private static final int GROUPS_LOADER = 0;
	private static final int PADDING_DP = 16;

	private Fragment mContinueToFragment;
	private ListView mListView;
	private SimpleCursorAdapter mAdapter;
	/**
	 * Whether the list has already been pre-checked from the user's groups; without it, each new
	 * cursor delivery would overwrite the ticks the user has changed.
	 */
	private boolean mUserGroupsChecked;

	/**
	 * @param finishWhenDone true to finish the activity once the groups are saved (the fragment has its own
	 *            activity), false to go on to the fragment set with {@link #setContinueToFragment(Fragment)}
	 */
	public static PeopleMatchingFragment createFragment(boolean finishWhenDone) {
		PeopleMatchingFragment fragment = new PeopleMatchingFragment();
		Bundle args = new Bundle();
		args.putBoolean(FINISH_WHEN_DONE, finishWhenDone);
		fragment.setArguments(args);
		return fragment;
	}

	public void setContinueToFragment(Fragment fragment) {
		mContinueToFragment = fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keeps the fragment to continue to across configuration changes
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP, getResources().getDisplayMetrics());

		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);

		TextView prompt = new TextView(getActivity());
		prompt.setText(R.string.people_matching_prompt);
		prompt.setPadding(padding, padding, padding, padding);
		root.addView(prompt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mListView = new ListView(getActivity());
		// Multiple choice mode keeps the checked positions that saveSelectedGroups reads.
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		// Height 0 with weight 1 gives the list all the space left between the prompt and the
		// button.
		root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		Button nextButton = new Button(getActivity());
		nextButton.setText(R.string.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSelectedGroups();
			}
		});
		root.addView(nextButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Starts without a cursor; onLoadFinished supplies it.
		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, null,
				new String[] { "group_name" }, new int[] { android.R.id.text1 }, 0);
		mListView.setAdapter(mAdapter);
		// Reset because a retained instance gets a new view, whose list needs pre-checking again.
		mUserGroupsChecked = false;

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// restartLoader rather than initLoader, so the groups are queried afresh each time the
		// activity is created.
		getLoaderManager().restartLoader(GROUPS_LOADER, null, this);
	}

	private void saveSelectedGroups() {
		final List<Integer> groupIds = new ArrayList<Integer>();
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		Cursor cursor = mAdapter.getCursor();
		if (cursor != null && checked != null) {
			// List positions match cursor positions, as this list has no header views. Group ids
			// are stored as strings and parsed here. With nothing checked, an empty list is sent.
			for (int position = 0; position < cursor.getCount(); position++) {
				if (checked.get(position) && cursor.moveToPosition(position)) {
					groupIds.add(Integer.valueOf(cursor.getString(UtilCursor.IGroupsQuery.GROUP_ID)));
				}
			}
		}

		ApiCaller<User> caller = new ApiCaller<User>(getActivity(), getString(R.string.profile), R.string.profile_updating) {
			@Override
			protected User callApi(Object... args) throws ResponseException {
				// The user is read when the call runs, and only its groups are replaced before the
				// whole user is sent.
				User user = StateManager.getUser(getContext());
				user.setUserGroups(groupIds);
				return ServerApi.updateUser(user);
			}

			@Override
			protected void onCallback(User result, Object... args) {
				super.onCallback(result, args);
				((WelreTorApplication) getContext().getApplicationContext()).updateUser(result);
				if (isAdded()) {
					continueOn();
				}
			}
		};
		caller.doCall();
	}

	private void continueOn() {
		// When finishing is requested, the follow-up fragment is ignored; with neither case met,
		// the fragment stays on screen after saving.
		if (getArguments() != null && getArguments().getBoolean(FINISH_WHEN_DONE)) {
			getActivity().finish();
		} else if (mContinueToFragment != null) {
			// Arguments the target already has are kept; the copy is a new Bundle, so the two
			// fragments never share one.
			if (mContinueToFragment.getArguments() == null && getArguments() != null) {
				// hand on the microapp arguments (title, icon)
				mContinueToFragment.setArguments(new Bundle(getArguments()));
			}
			// Replaces whatever fills root_container, which the hosting activity has to provide.
			getFragmentManager().beginTransaction().replace(R.id.root_container, mContinueToFragment).commit();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// the event's groups, without the built-in "All" and "Your Matches"
		return new CursorLoader(getActivity(), GroupTable.NOT_HARDCODED_URI, UtilCursor.IGroupsQuery.PROJECTION, null, null,
				GroupTable.GroupColumns.GROUP_NAME);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader owns the cursors, so the old one that swapCursor returns is not closed here.
		mAdapter.swapCursor(cursor);

		if (!mUserGroupsChecked && cursor != null) {
			// start from the groups the user already has
			mUserGroupsChecked = true;
			User user = StateManager.getUser(getActivity());
			List<Integer> userGroups = user != null ? user.getUserGroups() : null;
			// Example: user groups [3, 7] and rows with ids 3, 5, 7 check rows 0 and 2 and uncheck
			// row 1. A user with no group list leaves every row as it is.
			if (userGroups != null && cursor.moveToFirst()) {
				do {
					Integer groupId = Integer.valueOf(cursor.getString(UtilCursor.IGroupsQuery.GROUP_ID));
					mListView.setItemChecked(cursor.getPosition(), userGroups.contains(groupId));
				} while (cursor.moveToNext());
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor the loader is about to release, so the adapter stops reading it.
		mAdapter.swapCursor(null);
	}
}
