/*
 * Lists users ranked by score, each row with a shaded bar whose width is proportional to that
 * user's score. Loader 205 queries either the full leaderboard or one user group's leaderboard,
 * ordered by score descending, so the first row holds the top score. That score sets
 * mPixelPerPoint, both in onLoadFinished and when the first row is bound, and each row's bar is
 * its score times that ratio. The logged-in user's row is drawn in the primary colour, tapping a
 * row opens that user's profile, and triggerDataSync asks DDService for fresh leaderboard data.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.DDTracker;
import me.welretor.api.model.v2.User;
import me.welretor.cache.service.DDService;
import me.welretor.db.tables.UserTable;
import me.welretor.image.ImageLoader;
import me.welretor.ui.itemlists.CUsersListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.UserGroupsNavigationCursor;

/**
 * Displays the Leader board in ListView. 
 *
 */
public class LeaderBoardFragment extends CUsersListFragment {

	/**
	 * The index of the LeaderBoard Loader.
	 */
	private final int USER_POINTS_LIST_LOADER_ID = 205;

	/**
	 * The fixed index of User group which contains all users.
	 */
	private final int ALL_GROUP_ID = 1;

	/**
	 * The maximum width allowed to display.
	 */
	private float mMaxWidth = 0;

	/**
	 * The counter use to identify first row in view.
	 */
	private int mRowId = 0;

	/**
	 * The calculated width of each point in pixel.
	 */
	private float mPixelPerPoint  = 0;

	/**
	 * The Extra passed in intent to activity.
	 */
	public static final String ARGS = "ARGS";

	/**
	 * For holding current logged in user Id.
	 */
	private String mLoggedInUserId;

	/**
	 * Colour to be used for linked context.
	 */
	private int mLinkColor;

	private ListView mListView;

	private Context mContext;

	RelativeLayout userDetailsLayout;

	/**
	 * Default constructor for this fragment.
	 */
	public LeaderBoardFragment() {
		super();
	}

	/**
	 * Default method for creating a fragment instance
	 */
	public static LeaderBoardFragment createFragment() {
		LeaderBoardFragment res = new LeaderBoardFragment();
		return res;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getViewImpl later compares each row's user id against this stored id to choose the
		// highlight colours.
		mContext = getActivity();
		mLoggedInUserId = StateManager.getUserId(getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setup runs only for a ListView; otherwise mMaxWidth, and with it every bar width, stays
		// 0.
		if (getAbsListView() instanceof ListView) {
			mListView = (ListView) getAbsListView();
			// A cache colour hint of 0 is transparent, so scrolling does not paint a solid
			// background behind the rows.
			mListView.setCacheColorHint(0);
			mListView.setDivider(getResources().getDrawable(R.drawable.transparent_color));
			mListView.setFastScrollEnabled(false);
			
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int width = dm.widthPixels;
			// The top scorer's bar gets the screen width less 90dp; on a 1080px-wide screen at
			// density 3 that is 1080 - 270 = 810px.
			mMaxWidth = width - (90 * dm.density);
		
			mLinkColor = UIUtils.getPrimaryColor(mContext);
		}
	}

	@Override
	protected void onItemSelection(AbsListView list, View view, int position,
			long id) {
		// Column 1 of the adapter's cursor is read as the user id, so this depends on the column
		// order of the loader's projection.
		Cursor cur = (Cursor) getAbstractAdapter().getItem(position);
		String userId = cur.getString(1);
		Intent intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(userId,mContext);
		startActivity(intent);
	}

	@Override
	protected void getViewImpl(View view, Context context, Cursor cursor) {
		User user = User.createUserFromCursor(cursor);
		ImageView icon = (ImageView) view.findViewById(R.id.user_icon);
		String iconUrl = user.getImageUrl();
		ImageLoader.loadImage(mContext, icon, getImageFetcher(), iconUrl,R.dimen.user_list_image_width,ImageLoader.PicassioScaleOptions.CENTER_INSIDE,R.drawable.no_user_image);

		TextView userName = (TextView) view.findViewById(R.id.user_name_text);
		userName.setText(user.getFirstName() + " " + user.getLastName());
		TextView userTitle = (TextView) view.findViewById(R.id.user_title_text);
		userTitle.setText(user.getTitle());

		TextView points = (TextView) view.findViewById(R.id.user_point_text);
		int userPoints = user.getScore();
		ImageView shade = (ImageView) view.findViewById(R.id.point_shade);
		shade.setVisibility(View.VISIBLE);
		points.setText("" + userPoints);
		// mRowId is only ever incremented, so this branch sets the ratio for the first row bound
		// after creation only; later reloads rely on onLoadFinished.
		if(mRowId == 0) {
			calculatePixelPerPoint(userPoints);
			mRowId++;
		}
		
		// For example, with mPixelPerPoint at 2.0, a user with 100 points gets a 200px bar.
		setShadeWidth(shade, userPoints);
		// Both branches set colours explicitly, so a view once drawn highlighted does not keep
		// those colours when bound to another user.
		if (user.getId().equals(mLoggedInUserId)) {
			userName.setTextColor(mLinkColor);
			userTitle.setTextColor(mLinkColor);
			shade.setImageDrawable(getResources().getDrawable(R.drawable.brand_color_light));
		} else {
			userName.setTextColor(getResources().getColor(android.R.color.black));
			userTitle.setTextColor(getResources().getColor(android.R.color.black));
			shade.setImageDrawable(getResources().getDrawable(R.drawable.leaderboard_light_grey_color));
		}
	}

	/**
	 * method to calculate width of each point in pixel.
	 * @param userPoints
	 */
	private void calculatePixelPerPoint(int userPoints) {
		// A top score of 0 leaves the previous ratio in place instead of dividing by zero; before
		// any nonzero score the ratio is 0 and every bar has zero width. For example, 810px over a
		// top score of 405 gives 2 px per point.
		if(userPoints != 0) {
			mPixelPerPoint = mMaxWidth / userPoints;
		}
		
	}

	@Override
	protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
		return getActivity().getLayoutInflater().inflate(R.layout.leaderboard_list_item, parent, false);
	}

	/**
	 * method to set width of status shade view.
	 * @param shade
	 * @param userPoints
	 */
	private void setShadeWidth(ImageView shade, float userPoints) {

		
		ViewGroup.LayoutParams params = shade.getLayoutParams();
		// The product is truncated to whole pixels, so 2.5 px per point times 3 points gives 7.
		int width = (int) (mPixelPerPoint * userPoints);
		params.width = width;
		shade.setLayoutParams(params);
	}

	@Override
	protected void restartListLoader(Bundle args) {
		// Restarting under id 205 routes loader creation into the leaderboard branch of
		// createCursorLoader.
		getLoaderManager().restartLoader(USER_POINTS_LIST_LOADER_ID, args, this);
	}

	@Override
	public boolean isSectionEnabled() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		DDTracker.getInstance().trackViewWithValue("leaderboard");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected int getLoaderIndentifier() {
		return USER_POINTS_LIST_LOADER_ID;
	}

	@Override
	protected void triggerDataSync() {
		// Starts DDService with a sync action, naming getLeaderboard as the method to run with an
		// empty parameter list.
		Intent intent = new Intent("android.intent.action.SYNC",
				null, mContext, DDService.class);
		intent.putExtra("method_name","getLeaderboard");
		ArrayList<Object> methodParams = new ArrayList<Object>();
		intent.putExtra("method_param", methodParams);
		mContext.startService(intent); 
	}

	@Override
	protected CursorLoader createCursorLoader(int id, Bundle args) {
		CursorLoader loader = null;
		if (id == USER_POINTS_LIST_LOADER_ID) {
			Uri baseUri = Uri.EMPTY;
			// The group id is read from args under "id". Group 1, null args and empty args all
			// give the full leaderboard URI; any other id gives the leaderboard filtered to that
			// group.
			if (args != null && !args.isEmpty()) {
				long groupId = args.getLong("id");
				if (groupId == ALL_GROUP_ID) {
					baseUri = UserTable.LEADERBOARD_URI;
				} else {
					baseUri = UserTable.buildLeaderboardForUserGroupUri("" + groupId);
				}
			} else {
				baseUri = UserTable.LEADERBOARD_URI;
			}
			// Sorting by score descending puts the highest score first, which the bar sizing in
			// onLoadFinished relies on.
			loader = new CursorLoader(getActivity(), baseUri, UtilCursor.IUserDetailsQuery.PROJECTION, null, null, "score DESC");
		} else {
			// Loader ids other than 205 are left to the superclass.
			loader = super.createCursorLoader(id , args);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);
		if (loader.getId() == USER_POINTS_LIST_LOADER_ID) {
			if (cursor != null && getAbstractAdapter() != null) {
				// After the new cursor is swapped in, the first row's score, which is the maximum
				// under the descending sort, resets the ratio, so the bars rescale when scores
				// change on reload.
				getAbstractAdapter().swapCursor(cursor);
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					calculatePixelPerPoint(cursor.getInt(cursor.getColumnIndex("score")));
				}
			}
		}
	}

	@Override
	protected Cursor createNavigationCursor(Cursor originalCursor) {
		return new UserGroupsNavigationCursor(originalCursor, true,false);
	}
}
