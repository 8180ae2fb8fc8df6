/*
 * Shows one agenda list as a swipeable pager with one page per day, plus a sliding bottom panel
 * whose content fragment is added the first time it expands. Two cursor loaders share the
 * callbacks here: one returns item timestamps that become distinct day strings for the pager, the
 * other reports whether filters exist and are active, which drives the filter menu item and the
 * action bar subtitle. A content observer registered in onResume and removed in onPause restarts
 * the day loader whenever the list's agenda data changes. A sync receiver toggles a refresh
 * spinner, and a chain of first-run showcase overlays runs pager, then filter, then panel, with
 * the back key swallowed while one is visible.
 */
package me.welretor.ui.agenda;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.api.model.Admin;
import me.welretor.cache.service.CResultReceiver;
import me.welretor.cache.service.ReceiverImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.image.Utils;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.NoNetworkConnectionFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.LogUtils;
import me.welretor.views.MyAgendaSlidingUpPanelView;
import me.welretor.views.TitlePageIndicator;
import me.welretor.views.showcase.ShowcaseView;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

public class AgendaViewFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = LogUtils
			.getTag(AgendaViewFragment.class);
	/**
	 * The two IDs let onCreateLoader and onLoadFinished tell the day loader and the filter status
	 * loader apart in the shared callbacks.
	 */
	private static final int AGENDA_FILTER_STATUS_LOADER_ID = 124;
	private static final int DAYS_LOADER_ID = 123;
	/**
	 * Used verbatim as the filter status projection; their order must match HAS_FILTERS_INDEX and
	 * IS_FILTERED_INDEX in IFilterStatusQuery.
	 */
	private static final String HAS_FILTERS = "%d as hasFilters";
	private static final String IS_FILTERED = "%d as isFilters";
	private boolean mIsCurrentlyFiltering = false;
	protected boolean mFiltersExist = false;
	/**
	 * Parses day keys back into dates for page titles and for finding today; it has no explicit
	 * time zone, so it uses the device default.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
	"yyyy-MM-dd");
	protected String mListId;
	private ViewPager mViewPager;
	private TitlePageIndicator mPageIndicator;
	private ProgressBar mLoadingIndicator;
	private TextView mEmptyView;
	/**
	 * The day keys currently shown; each new result is compared against it so the adapter is
	 * rebuilt only when the set of days actually changes.
	 */
	private List<String> mDays = new ArrayList<String>();
	private CResultReceiver mReceiver;
	private NoNetworkConnectionFragment mNetworkErrorFragment;
	/**
	 * Written by the sync receiver and read in onPrepareOptionsMenu to swap the refresh item for a
	 * progress view.
	 */
	private boolean mSyncing = false;
	/**
	 * True from the first showcase being shown until the last one in the chain hides;
	 * onBackButtonPressed consumes back presses while it is set.
	 */
	private boolean mShowcaseVisible = false;
	private ContentObserver mContentObserver;
	private String mEventTimeZone;
	private MyAgendaSlidingUpPanelView mSlidingUpPanelView;
	/**
	 * Ensures the panel's content fragment is added only on the first expansion, not on every one.
	 */
	private boolean isMyAgendaInflated;
	/**
	 * Cached in onStart or setFlockContentPadding so onStop can restore the activity's content
	 * padding; stays null if the host is another activity type.
	 */
	BaseNavigationDrawerFragmentActivity navigationDrawerFragmentActivity;
	
	/**
	 * Arguments are read back with the same keys: "ARGS" becomes mListId in onCreate and "TITLE"
	 * sets the action bar title and empty text in onCreateView.
	 */
	public static AgendaViewFragment createInstance(String listId, String title) {
		AgendaViewFragment agendaViewFragment = new AgendaViewFragment();
		Bundle bundle = new Bundle();
		bundle.putString("ARGS", listId);
		bundle.putString("TITLE", title);
	    agendaViewFragment.setArguments(bundle);
	    return agendaViewFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mReceiver = new CResultReceiver(new Handler());
		// The receiver reports sync and network state; the Handler created here runs its callbacks
		// on the thread that created the fragment.
		mReceiver.setReceiver(new ReceiverImpl(getActivity()) {
			
			@Override
			public void updateCustomEmptyView(Fragment fragment, boolean dataReloaded) {
				
			}

			@Override
			protected void updateRefreshIconStatus(boolean isSyncing) {
				// Stores the flag and asks for a menu rebuild, which calls onPrepareOptionsMenu to
				// show or drop the spinner.
				mSyncing = isSyncing;
				if (getSherlockActivity() != null) {
					getSherlockActivity().supportInvalidateOptionsMenu();
				}
			}

			@Override
			protected void showNetworkErrorFrame() {
				// The error fragment only exists once onCreateView has run, so early callbacks are
				// ignored.
				if(mNetworkErrorFragment != null)
					mNetworkErrorFragment.showNoNetworkErrorFrame();
			}

			@Override
			protected void hideNetworkErrorFrame() {
				if(mNetworkErrorFragment != null)
					mNetworkErrorFragment.hideNoNetworkErrorFrame();
			}
		});
		mListId = getArguments().getString("ARGS");
		// Create a new ContentObserver so that we can get notified of any
		// changes to the database
		// are made, and responed accordingly
		mContentObserver = new ContentObserver(new Handler(
				Looper.getMainLooper())) {
			// The one-argument form forwards to the two-argument form so both platform call paths
			// restart the day loader; the main-looper Handler keeps the restart on the UI thread.
			public void onChange(boolean selfChange) {
				onChange(selfChange, null);
			}

			@Override
			public void onChange(boolean selfChange, Uri uri) {
				restartDayLoader();
			};

		};
		
		// Without a list ID neither loader can build its URI, so the activity is closed with a
		// message instead.
		if (mListId == null) {
			Toast.makeText(getActivity(),
					R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT)
					.show();
			getActivity().finish();
		}
		// The event time zone, when present, is used by getDaysListFromDates so days are grouped
		// by the event's calendar rather than the device's.
		Admin admin = CloudConfigFileManager.getEventConfig(getActivity());
		if (admin != null) {
			mEventTimeZone = admin.getTimeZone();
		}
	}
	


	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Show a loading icon while refreshing the data
		MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
		if (refreshMenuItem != null) {
			 if(mSyncing){
				refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			} else{
				refreshMenuItem.setActionView(null);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View v = inflater
				.inflate(R.layout.agenda_fragment_pager, container, false);
		
		// Pushes the agenda content down by the action bar height so it starts below the bar.
		int actionBarHeight = UIUtils.getActionBarHeight(getActivity());
		v.findViewById(R.id.agenda_container).setPadding(0,actionBarHeight,0,0);
		initializeMyAgendaSlidingPanel(v);
		
		// Create the page indicator
		mViewPager = (ViewPager) v.findViewById(R.id.pager);
		mPageIndicator = (TitlePageIndicator) v.findViewById(R.id.pager_indicator);
		mPageIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
		mPageIndicator.setFooterColor(UIUtils.getPrimaryColor(getActivity()));
		mPageIndicator.setTextColor(UIUtils.getPrimaryColor(getActivity()));
		mPageIndicator.setSelectedColor(UIUtils.getPrimaryColor(getActivity()));
		// Loading indicator and empty view
		mLoadingIndicator = (ProgressBar) v
				.findViewById(R.id.loading_agenda_progressBar);
		// The spinner stays up until the first day result arrives; the empty view is hidden until
		// a result proves the list has no days.
		mLoadingIndicator.setVisibility(View.VISIBLE);
		mEmptyView = (TextView) v.findViewById(R.id.loading_agenda_empty);
		String title = getArguments().getString("TITLE");
		String emptyText = getString(R.string.nothing_here_);
		if (title != null) {
			setFlockActionBarTitle(title);
			// With a title the empty text reads "no" plus the title, otherwise a generic message.
			emptyText = getString(R.string.no) + " " + title;
		}
		mEmptyView.setText(emptyText);
		mEmptyView.setVisibility(View.GONE);
		
		// A new error fragment replaces whatever the frame held, so view recreation does not stack
		// copies.
		mNetworkErrorFragment = new NoNetworkConnectionFragment();
		getChildFragmentManager().beginTransaction()
				.replace(R.id.no_network_error_frame, mNetworkErrorFragment).commit();
		return v;
	}
	

	@SuppressLint("NewApi") @SuppressWarnings("deprecation")
	private void initializeMyAgendaSlidingPanel(final View v) {
		mSlidingUpPanelView = ((MyAgendaSlidingUpPanelView)v.findViewById(R.id.sliding_layout));
		final View dragPanel = v.findViewById(R.id.panel_header);
		ImageView myAgendaGridIcon = (ImageView)v.findViewById(R.id.my_agenda_grid_icon);
		final ImageView myAgendaToggle = (ImageView)v.findViewById(R.id.my_agenda_toggle);
		final int myAgendaTextColor = UIUtils.getPrimaryColor(getActivity());
		final int myAgendaDrawerColor = UIUtils.getPrimaryColor(getActivity());
		// Takes the top byte of the primary color as its opacity; for example 0xCC3366FF gives
		// 0xCC, which is 204.
		final int baseAlpha = (myAgendaDrawerColor & 0xff000000) >>> 24;
		myAgendaGridIcon.setImageDrawable(UIUtils.colorImageDrawables(R.drawable.ic_drag, getActivity(),UIUtils.getPrimaryColor(getActivity())));
		final TextView myAgendaTextView = (TextView)dragPanel.findViewById(R.id.my_agenda_textView);
		myAgendaToggle.setImageDrawable(UIUtils.colorImageDrawables(R.drawable.ic_arrow_up, getActivity(),Color.BLACK));
		myAgendaTextView.setTextColor(UIUtils.getPrimaryColor(getActivity()));
		mSlidingUpPanelView.setDragView(dragPanel);
		mSlidingUpPanelView.setShadowDrawable(getResources().getDrawable(R.drawable.horizontal_drawer_shadow));
		mSlidingUpPanelView.setPanelSlideListener(new MyAgendaSlidingUpPanelView.PanelSlideListener() {
			float previousSlideOffset = 0.0f;
			
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				// Fades the header as the offset grows while keeping its RGB; with baseAlpha 204
				// and slideOffset 0.5, alpha is 102 and the color becomes 0x663366FF.
				int alpha = (int) (baseAlpha * (1 - slideOffset));
				int color = alpha << 24 | (myAgendaDrawerColor & 0x00ffffff);
				dragPanel.setBackgroundColor(color);
				// Below an offset of 0.2 the header uses light text and a white arrow and hides
				// the action bar; at 0.2 or above it switches to the primary text color and a
				// black arrow and shows the bar again.
				if(slideOffset < 0.2){
					myAgendaTextView.setTextColor(getResources().getColor(R.color.action_bar_title_text_color));
					myAgendaToggle.setImageDrawable(UIUtils.colorImageDrawablesAndMutate(R.drawable.ic_arrow_up, getActivity(),Color.WHITE));
					if(getFlockActionBar().isShowing()){
						getFlockActionBar().hide();
					}
				}else{
					myAgendaTextView.setTextColor(myAgendaTextColor);
					myAgendaToggle.setImageDrawable(UIUtils.colorImageDrawablesAndMutate(R.drawable.ic_arrow_up, getActivity(),Color.BLACK));
					if(!getFlockActionBar().isShowing()){
						getFlockActionBar().show();
					}
				}
				// Turns the arrow from its last angle to the new one: moving from 0 to 0.5 rotates
				// it from 180 to 90 degrees. Repeated offsets and an offset of exactly 1.0 start
				// no animation and leave previousSlideOffset unchanged.
				if(previousSlideOffset != slideOffset && slideOffset != 1.0f){
				RotateAnimation animation = new RotateAnimation(180 * (1 - previousSlideOffset),180 * (1 - slideOffset),Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				animation.setFillAfter(true);
				myAgendaToggle.startAnimation(animation);
				previousSlideOffset = slideOffset;
			}
		}
		
			
			@Override
			public void onPanelExpanded(View panel) {
				// The content fragment goes into the activity's fragment manager, not the child
				// manager, and gets this fragment's arguments plus the current action bar title.
				if(!isMyAgendaInflated){
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					Fragment fragment = new MyAgendaListFragment();
					Bundle bundle = null;
					if(getArguments() != null){
						bundle = getArguments();
					}else{
						bundle = new Bundle();
					}
					bundle.putString("TITLE", ""+getFlockActionBar().getTitle());
					fragment.setArguments(bundle);
					fragmentTransaction.replace(R.id.my_agenda_fragment_container, fragment,null);
					// Expansion can happen after state has been saved; this commit form does not
					// throw in that case.
					fragmentTransaction.commitAllowingStateLoss();
					isMyAgendaInflated = true;
				}
				// The navigation drawer is locked while the panel is open and unlocked again in
				// onPanelCollapsed.
				if(getActivity() instanceof BaseNavigationDrawerFragmentActivity){
					((BaseNavigationDrawerFragmentActivity) getActivity()).lockNavDrawer();
				}
			}
			
			@Override
			public void onPanelCollapsed(View panel) {
				// Resets the header to a solid button color, replacing the translucent color set
				// during sliding.
				dragPanel.setBackgroundColor(getResources().getColor(R.color.v3_button_color));
				if(getActivity() instanceof BaseNavigationDrawerFragmentActivity){
					((BaseNavigationDrawerFragmentActivity) getActivity()).unlockNavDrawer();
				}
			}
		});
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Both loaders restart on every resume so data changed while paused is picked up.
		restartDayLoader();
		getLoaderManager().restartLoader(AGENDA_FILTER_STATUS_LOADER_ID, null,
				this);
		// The observer and tracking are only set up for a non-empty list ID; the observer URI
		// covers this list's agenda items.
		if (!StringUtils.isEmpty(mListId)) {
			getActivity()
					.getContentResolver()
					.registerContentObserver(
							ItemTable.buildAgendaUri(mListId, null, null),
							false, mContentObserver
					);
			
			DDTracker.getInstance().trackViewWithValue("list",mListId,"agenda");

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume so no change callbacks arrive while paused.
		getActivity().getContentResolver().unregisterContentObserver(
				mContentObserver);
	}

	private void restartDayLoader() {
		// The observer can fire after the fragment is detached; restarting a loader then would
		// fail, so it is skipped.
		if (isAdded()) {
			getLoaderManager().restartLoader(DAYS_LOADER_ID, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle arg1) {

		// The day loader asks for a single "Days" column, which onLoadFinished reads as epoch
		// milliseconds at index 0.
		if (loaderId == DAYS_LOADER_ID) {
			CursorLoader daysLoader = new CursorLoader(getActivity(),
					ItemTable.buildDaysInAgendaUri(mListId),
					new String[] { "Days" }, null, null, null);
			return daysLoader;
		} else if (loaderId == AGENDA_FILTER_STATUS_LOADER_ID) {
			return new CursorLoader(getActivity(),
					ItemTable.buildAgendaFilterStatusUri(mListId),
					IFilterStatusQuery.PROJECTION, null, null, null);

		}
		// Any other ID gets no loader.
		return null;
	}

	@SuppressWarnings("unchecked")
	@SuppressLint("NewApi")
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == DAYS_LOADER_ID) {
			List<Long> mDaysResponse = new ArrayList<Long>();
			// Collects every row's timestamp; duplicates are folded later by getDaysListFromDates.
			while (cursor.moveToNext()) {
				Long dayDate = cursor.getLong(0);
				mDaysResponse.add(dayDate);
			}
			List<String> days = getDaysListFromDates(mDaysResponse);

			mLoadingIndicator.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.GONE);
			//UPDATE IF THERE IS CHANGE IN THE DATES
			if(!days.equals(mDays)){
				mViewPager.setVisibility(View.VISIBLE);
				mPageIndicator.setVisibility(View.VISIBLE);
				
				mViewPager.setAdapter(new AgendaViewPagerAdapter(
						getChildFragmentManager(), days));
				mPageIndicator.setViewPager(mViewPager);
				mPageIndicator.notifyDataSetChanged();
				autoScrollToCurrentDay(days);
				mDays = days;
			}
			
			// On a first empty result the list equals the initial empty mDays, so no adapter is
			// set and only the empty view is shown.
			if (days == null || days.size() == 0) {
				mEmptyView.setVisibility(View.VISIBLE);
			}
		} else if (loader.getId() == AGENDA_FILTER_STATUS_LOADER_ID) {
			if (cursor.moveToFirst()) {
				boolean hasFilters = cursor.getInt(IFilterStatusQuery.HAS_FILTERS_INDEX) > 0;
				// The menu is rebuilt only when filter availability flips, because
				// onCreateOptionsMenu decides from mFiltersExist whether to inflate the filter
				// item.
				if (hasFilters != mFiltersExist) {
					mFiltersExist = hasFilters;
					getSherlockActivity().supportInvalidateOptionsMenu();
				}
				// Set the filtering status boolean
				mIsCurrentlyFiltering = cursor
						.getInt(IFilterStatusQuery.IS_FILTERED_INDEX) > 0;
				setFilterSubtitle();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if(CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.ENABLE_MY_AGENDA, false)){
		}
		// The filter item only exists in the menu while filters exist for this list.
		if (mFiltersExist) {
			inflater.inflate(R.menu.filter_menu, menu);
			menu.findItem(R.id.menu_filter).setVisible(true);
		}
		setFilterSubtitle();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_filter) {
			AgendaFilterDialogFragment agendaFilterDialogFragment = AgendaFilterDialogFragment
					.createInstance(mListId);
			// The dialog gets this fragment as its target with REQUEST_CODE so it can report back.
			agendaFilterDialogFragment.setTargetFragment(this, REQUEST_CODE);
			agendaFilterDialogFragment.show(getFragmentManager(), "filter");
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static final int REQUEST_CODE = 100;

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		createAgendaPagerShowcase();
	}
	
	
	private void createAgendaPagerShowcase(){

				// The first showcase sits at the screen center and animates a leftward swipe the
				// full screen width in dp; on hide it moves on to the filter showcase, then the
				// panel showcase, skipping any that does not apply.
				ShowcaseView showcaseView= ShowcaseView.insertShowcaseView(
						Utils.getScreenWidthInPixels(getActivity()) /2.0f, 
						Utils.getScreenHeightInPixels(getActivity()) /2.0f, getActivity(), 
						R.string.showcase_agenda_pager_title,
						R.string.showcase_agenda_pager_description,
						ShowcaseView.getDefaultConfigOptions(R.id.showcase_agenda_swipe));
				
				showcaseView.setButtonText(R.string.next);
				showcaseView.animateGesture(0, 0, Utils.getScreenWidthinDp(
						getActivity()) * (-1.0f), 0);
				showcaseView.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
					
					@Override
					public void onShowcaseViewShow(ShowcaseView showcaseView) {
						mShowcaseVisible = true;
					}
					
					@Override
					public void onShowcaseViewHide(ShowcaseView showcaseView) {
						if(mFiltersExist){
							createFilterShowcase();
						}else if (isMyAgendaEnabled()) {
							createMyAgendaShowcase();
						}else{
							mShowcaseVisible = false;
						}
						
					}
				});

	}


	private void createFilterShowcase(){

			// Points the filter showcase at the filter menu item, which only exists when
			// mFiltersExist is true.
			ShowcaseView showcaseView= ShowcaseView.insertShowcaseViewWithType(
					3, R.id.menu_filter, getActivity(),
					R.string.showcase_filter_title,
					R.string.showcase_filter_description,
					ShowcaseView.getDefaultConfigOptions(R.id.showcase_agenda_filter));

			showcaseView.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
				
				@Override
				public void onShowcaseViewShow(ShowcaseView showcaseView) {
					
				}
				
				@Override
				public void onShowcaseViewHide(ShowcaseView showcaseView) {
					if (isMyAgendaEnabled()) {
						createMyAgendaShowcase();
					}else{
						mShowcaseVisible = false;
					}
					
				}
			});

	}

	
	private boolean isMyAgendaEnabled(){
		// Reports false when the activity is gone or finishing, and defaults to false when the
		// setting is absent.
		if (getActivity() != null && !getActivity().isFinishing()) {
			return CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.ENABLE_MY_AGENDA, false);
		}
		return false;
	}
	
	private void createMyAgendaShowcase(){
		// Anchored at the bottom-left corner and animating an upward drag of half the screen
		// height, pointing at the sliding panel.
		ShowcaseView showcaseView= ShowcaseView.insertShowcaseView(
				0, Utils.getScreenHeightInPixels(getActivity()), getActivity(), 
				R.string.showcase_my_agenda_title,
				R.string.showcase_my_agenda_description,
				ShowcaseView.getDefaultConfigOptions(R.id.showcase_my_agenda));
		
		showcaseView.animateGesture(0, -10, 0, Utils.getScreenHeightInPixels(getActivity()) / 2.0f * (-1.0f)); 
		
		showcaseView.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
			
			@Override
			public void onShowcaseViewShow(ShowcaseView showcaseView) {
				
			}
			
			@Override
			public void onShowcaseViewHide(ShowcaseView showcaseView) {
				mShowcaseVisible = false;
			}
		});
			
	}
	

	@SuppressLint("SimpleDateFormat")
	private class AgendaViewPagerAdapter extends FragmentStatePagerAdapter {
		private List<String> days;
		private final DateFormat titleFormat = new SimpleDateFormat("EEE, MMM dd");

		public AgendaViewPagerAdapter(FragmentManager fm, List<String> days) {
			super(fm);
			this.days = days;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment dayFrag = AgendaDayListFragment.createInstance(mListId,
					days.get(position), getArguments());
			return dayFrag;
		}

		@Override
		public int getCount() {
			return days.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// If a day key cannot be parsed the raw "yyyy-MM-dd" string is used as the title
			// instead of the "EEE, MMM dd" form.
			CharSequence pageTitle = days.get(position);

			try {
				Date day = dateFormat.parse(days.get(position));
				pageTitle = titleFormat.format(day);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return pageTitle;

		}

	}

	public void setFilterSubtitle() {
		// Called after each filter status load and each menu creation so the subtitle matches the
		// current filtering state.
		if (mIsCurrentlyFiltering) {
			getFlockActionBar().setSubtitle(R.string.filtering_on);
		} else {
			getFlockActionBar().setSubtitle(null);
		}
	}

	private void autoScrollToCurrentDay(List<String> days) {
		// Picks the first day key that falls on today in the device time zone, for example index 2
		// when today is the third entry; day keys are unique, so indexOf returns that same
		// position.
		Date current = new Date();
		int i = 0;
		for (String s : days) {
			try {
				Date date = dateFormat.parse(s);
				if (DateUtils.isSameDay(current, date)) {
					i = days.indexOf(s);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage(), e);
			}
		}
		// With no match, or an unparsable key, the pager falls back to the first day.
		mViewPager.setCurrentItem(i, true);
		mPageIndicator.setCurrentItem(i);
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the subtitle and re-shows an action bar that panel sliding may have hidden, so
		// the next screen starts with a normal bar.
		getFlockActionBar().setSubtitle(null);
		if(!getFlockActionBar().isShowing()){
			getFlockActionBar().show();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The host's content padding is removed while this fragment is started and restored in
		// onStop.
		if(getActivity() instanceof BaseNavigationDrawerFragmentActivity){
			navigationDrawerFragmentActivity = (BaseNavigationDrawerFragmentActivity) getActivity();
			navigationDrawerFragmentActivity.removeContentFramePadding();
		}
	}

	@Override
	protected void setFlockContentPadding() {
		// Overrides the base padding step to remove the host's padding, since this fragment pads
		// its own container by the action bar height.
		if(getActivity() instanceof BaseNavigationDrawerFragmentActivity){
			navigationDrawerFragmentActivity = (BaseNavigationDrawerFragmentActivity) getActivity();
			navigationDrawerFragmentActivity.removeContentFramePadding();
		}
	};
	
	@Override
	public void onStop() {
		super.onStop();
		// Only restores padding if onStart or setFlockContentPadding found a navigation drawer
		// host.
		if(navigationDrawerFragmentActivity != null){
			navigationDrawerFragmentActivity.setContentFramePadding();
			}
	}

	public interface IFilterStatusQuery {

		/**
		 * Column positions here must stay in the same order as HAS_FILTERS_INDEX and
		 * IS_FILTERED_INDEX.
		 */
		public static final String[] PROJECTION = {
			HAS_FILTERS,
			IS_FILTERED
		};
		
		public static final int HAS_FILTERS_INDEX = 0;
		public static final int IS_FILTERED_INDEX = 1;

	}

private List<String> getDaysListFromDates(List<Long> datesList) {
    // Formats each timestamp as a calendar day in the event time zone when one is set, otherwise
    // in the device default; Locale.US fixes the digits.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    if(!StringUtils.isEmpty(mEventTimeZone)){
        format.setTimeZone(TimeZone.getTimeZone(mEventTimeZone));
    }

    // A LinkedHashSet drops repeated days but keeps first-seen order, so two items at 09:00 and
    // 14:00 on one day give one entry; an empty input gives an empty list.
    Set<String> dates = new LinkedHashSet<String>();
    for (Long dayInMillis: datesList) {
        Date day = new Date(dayInMillis);
        dates.add(format.format(day));
    }

    List<String> dateList = new ArrayList<String>();
    for (String eachDate : dates) {
        dateList.add(eachDate);
    }

    return dateList;
}

/* Handling Back press when the panel is in Expanded state */
	@Override
	public boolean onBackButtonPressed(int keyCode) {
		// Returns true without acting while a showcase is visible; otherwise an expanded panel is
		// collapsed and the press consumed, and only a collapsed panel lets the base class handle
		// back.
		boolean result = true;
		if(!mShowcaseVisible){
			if((mSlidingUpPanelView != null) &&  mSlidingUpPanelView.isExpanded()){
				mSlidingUpPanelView.collapsePane();
			}else{
				result = super.onBackButtonPressed(keyCode);
			}				
		}
		return result;
	}

	
}
