/*
 * Shows a grid of a user's badges. onCreate reads the user id from the arguments, and onCreateView
 * falls back to the stored user id when none was given. It then shows the loading view and starts
 * performGetBadges, which fetches the sticker lists through an ApiCaller. Success, error and
 * cancellation each hide the loading view and make the empty view the grid's placeholder; success
 * also builds the adapter, and cancellation also finishes the host activity. Tapping a badge opens
 * BadgeFragmentActivity with the sticker under the badges string key, the same key
 * BadgeDetailsFragment.createIntent uses.
 */
package me.welretor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.analytics.DDTracker;
import me.welretor.api.ServerApi;
import me.welretor.api.model.Sticker;
import me.welretor.api.model.StickersLists;
import me.welretor.api.services.ResponseException;
import me.welretor.image.ImageFetcher;
import me.welretor.ui.phone.BadgeFragmentActivity;
import me.welretor.views.BadgesAdapter;

public class BadgesFragment extends BaseFragment {

	public static final String USER_ID = "USER_ID";
	public static final String SHOW_LOCKED = "SHOW_LOCKED";
	public static final String SELECTED_MENU_ITEM = "SELECTED_MENU_ITEM";
	public static final String TITLE = "TITLE";

	private FragmentActivity mContext;
	private GridView badgesGridView;
	private BadgesAdapter badgesGridViewAdapter;
	private StickersLists lists;
	private Intent mIntent;
	private ImageFetcher mImageFetcher;

	private String mUserId = null;
	private View mEmptyView;
	private View mLoadingView;
	private boolean mShowLocked = false;

	public static BadgesFragment createFragment(String userId, boolean showLocked) {
		Bundle bundle = new Bundle();
		bundle.putString(USER_ID, userId);
		bundle.putBoolean(SHOW_LOCKED, showLocked);
		BadgesFragment frag = new BadgesFragment();
		frag.setArguments(bundle);
		return frag;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mUserId = getArguments().getString(USER_ID);
		mContext = getActivity();
		mImageFetcher = WelreTorApplication.getThumNailImageFetcher(mContext);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setFlockActionBarTitle(getArguments().getString(TITLE));

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.badges, container, false);

		badgesGridView = (GridView) root.findViewById(R.id.badges_gridview);
		badgesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				Sticker sticker = (Sticker) badgesGridViewAdapter.getItem(position);

				performBadgeSelection(sticker);
			}
		});

		// The arguments may carry no user id, in which case the badges of the user stored in
		// StateManager are shown.
		if (mUserId == null) {
			mUserId = StateManager.getUserId(mContext);
		}

		
		mEmptyView = root.findViewById(R.id.empty_badges_view);
		mLoadingView = root.findViewById(R.id.loading_progressBar);
		mEmptyView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		performGetBadges(mUserId);
		
		// Until the call finishes, the loading view serves as the grid's empty view, so the empty
		// grid shows it instead of the empty message.
		badgesGridView.setEmptyView(mLoadingView);
		
		return root;
		
	}

	/**
	 * lists must already be set; the only call here comes from onCallback, right after the
	 * assignment.
	 */
	protected void initGridViews() {

		badgesGridViewAdapter = new BadgesAdapter(mContext, lists.getStickers(), mImageFetcher);
		badgesGridView.setAdapter(badgesGridViewAdapter);
	}

	// Uses an ApiCaller to load the user's badges asynchronously
	protected void performGetBadges(final String userId) {
		ApiCaller<StickersLists> caller = new ApiCaller<StickersLists>(mContext, getActivity().getString(R.string.get_badges)) {
			
			@Override
			protected StickersLists callApi(Object... params) throws ResponseException {
				return ServerApi.getStickers(userId);
			}

			@Override
			protected void onCallback(StickersLists result, Object... params) {
				// Assigned before initGridViews, which reads the stickers from it.
				lists = result;

				// The empty view is made visible first. Once setAdapter runs, the grid hides it
				// again if the adapter has any stickers.
				mEmptyView.setVisibility(View.VISIBLE);
				mLoadingView.setVisibility(View.GONE);
				badgesGridView.setEmptyView(mEmptyView);
				
				initGridViews();
			}

			@Override
			protected void onError(ResponseException exception) {
				mEmptyView.setVisibility(View.VISIBLE);
				mLoadingView.setVisibility(View.GONE);
				badgesGridView.setEmptyView(mEmptyView);
				
				// The views are switched before the superclass handles the error, so the spinner
				// never stays up after a failure.
				super.onError(exception);
			}
			
            @Override
            protected void onUserCancelation() {
                super.onUserCancelation();
                mEmptyView.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                badgesGridView.setEmptyView(mEmptyView);
                
                // Cancelling the load closes the host activity instead of leaving an empty grid.
                mContext.finish();
            }
		};

		caller.doCall(new Object[] { userId });
	}

	protected void performBadgeSelection(Sticker sticker) {
		// Builds the same intent as BadgeDetailsFragment.createIntent: the sticker goes under the
		// badges string key.
		Intent i = new Intent(mContext, BadgeFragmentActivity.class);

		Bundle bundle = new Bundle();
		bundle.putSerializable(getResources().getString(R.string.badges), sticker);

		i.putExtras(bundle);
		startActivity(i);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logs a "badges" view each time the fragment resumes, so a return to the screen counts
		// again.
		DDTracker.getInstance().trackViewWithValue("badges");
	}

}
