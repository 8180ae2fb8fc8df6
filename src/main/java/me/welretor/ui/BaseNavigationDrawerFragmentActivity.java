package me.welretor.ui;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import java.util.HashMap;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.image.Utils;
import me.welretor.notifications.NotificationFragment;
import me.welretor.notifications.NotificationsManager;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.microappnavigation.MicroappNavigationClickHandler;
import me.welretor.views.microappnavigation.MicroappsNavigationListView;
import me.welretor.views.microappnavigation.ProfileHeaderView;
import me.welretor.views.microappnavigation.QuickActionView;

/**
 * Base of the app's screens: a navigation drawer (profile header with the notification count, the
 * microapp list and the quick action dock) beside a content frame whose pane, from {@link #onCreatePane()},
 * sits in <code>R.id.root_container</code>. Picking a microapp in the drawer opens its activity or puts its
 * fragment into the pane.
 * <p>
 * The action bar overlays the content; the content frame is padded by the action bar height unless the
 * pane removes the padding ({@link #removeContentFramePadding()}).
 */
public class BaseNavigationDrawerFragmentActivity extends BaseFragmentActivity implements
		MicroappNavigationClickHandler.MicroAppSelectedCallback, ActionBarModeChangeListner {

	private DrawerLayout mDrawerLayout;
	private View mContentFrame;
	private ProfileHeaderView mProfileHeaderView;
	private MicroappsNavigationListView mMicroappsListView;
	private QuickActionView mQuickActionView;

	private NotificationsManager mNotificationsManager;
	private BroadcastReceiver mNotificationCountReceiver;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the panes draw under the action bar (see setContentFramePadding)
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// The overlay feature is requested before super.onCreate and setContentView, since window
		// features cannot be requested once content is set.
		super.onCreate(savedInstanceState);

		// The layout must hold every id looked up below; findViewById returns null for a missing
		// one.
		setContentView(getLayoutRes());

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mContentFrame = findViewById(R.id.content_frame);
		mProfileHeaderView = (ProfileHeaderView) findViewById(R.id.profile_header_view);
		mMicroappsListView = (MicroappsNavigationListView) findViewById(R.id.microapps_navigation_list);
		mQuickActionView = (QuickActionView) findViewById(R.id.quick_action_view);

		getSupportActionBar().setHomeButtonEnabled(true);
		setContentFramePadding();

		initializeNavigationDrawer();

		mNotificationsManager = new NotificationsManager(this);
		// Created here, but registered only between onResume and onPause, so the header updates
		// only while visible.
		mNotificationCountReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the count shows 0.
				mProfileHeaderView.setNotificationAmount(intent.getIntExtra(NotificationsManager.NOTIFICATION_COUNT_KEY, 0));
			}
		};

		// The search data replaces the intent's data before the pane is built, so the pane's
		// arguments carry the search URI.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			getIntent().setData(createSearchUri(getIntent()));
		}

		// On re-creation the fragment manager restores the pane itself. Adding it again would
		// stack a second copy.
		if (savedInstanceState == null) {
			Fragment pane = onCreatePane();
			if (pane != null) {
				// Arguments the pane set itself take precedence over the intent's.
				if (pane.getArguments() == null) {
					pane.setArguments(intentToFragmentArguments(getIntent()));
				}
				getSupportFragmentManager().beginTransaction().add(R.id.root_container, pane).commit();
			}
		}
	}

	/**
	 * The search a screen asked for with <code>startSearch</code>: the URI it passed as app data ("URI", ending
	 * with a placeholder segment) with the query the user typed in place of the placeholder, the data its pane
	 * loads.
	 */
	private static Uri createSearchUri(Intent search) {
		// Example: app data URI path /sessions/search/placeholder with the query " keynote " gives
		// /sessions/search/keynote. The scheme, authority and query string are kept, and
		// appendPath encodes the segment. The APP_DATA bundle, its "URI" and the QUERY extra must
		// be present. A URI with no path segment makes subList(0, -1) throw.
		Bundle appData = search.getBundleExtra(SearchManager.APP_DATA);
		Uri uri = Uri.parse(appData.getString("URI"));
		List<String> segments = uri.getPathSegments();
		Uri.Builder builder = uri.buildUpon().path(null);
		for (String segment : segments.subList(0, segments.size() - 1)) {
			builder.appendPath(segment);
		}
		return builder.appendPath(search.getStringExtra(SearchManager.QUERY).trim()).build();
	}

	/**
	 * Wires the drawer views to this activity. The quick actions come first: they drop the leads microapp
	 * from the shared event configuration for non-exhibitors, so that the list's positions match the
	 * configuration's grid.
	 */
	private void initializeNavigationDrawer() {
		mQuickActionView.initializeQuickAction(this);
		// The scroll listener and the restored position apply only when the side navigation
		// reports it was set up.
		if (mMicroappsListView.initializeSideNavigation(this)) {
			mMicroappsListView.setOnScrollListener(mQuickActionView);
			// Restores the position saved in onPause, so the list stays put from screen to screen.
			mMicroappsListView.setSelectionFromTop(StateManager.getMenuScrollPosition(this),
					StateManager.getMenuScrollPositionOffset(this));
		}

		mProfileHeaderView.setNotificationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawers();
				// On the back stack, so back returns to the pane that was showing.
				getSupportFragmentManager().beginTransaction().replace(R.id.root_container, new NotificationFragment())
						.addToBackStack(null).commit();
			}
		});
	}

	/**
	 * The pane put into <code>R.id.root_container</code> when the activity is created; null for none. When it
	 * has no arguments it gets the intent's extras (and data, as <code>"_uri"</code>).
	 */
	protected Fragment onCreatePane() {
		return null;
	}

	/**
	 * The content view; it holds the drawer layout with the ids this class looks up.
	 */
	protected int getLayoutRes() {
		return R.layout.navigation_drawer_activity;
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationCountReceiver,
				new IntentFilter(NotificationsManager.NOTIFICATION_COUNT_EVENT));
		// Asked after registering, so the reply is not missed.
		mNotificationsManager.getNotificationCount();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationCountReceiver);

		// keep the drawer list where it is for the next screen
		int position = mMicroappsListView.getFirstVisiblePosition();
		// The first visible row's top is the offset for setSelectionFromTop. For example, row 5
		// scrolled 20px out of view saves position 5, offset -20. An empty list has no child and
		// saves 0.
		View firstRow = mMicroappsListView.getChildAt(0);
		StateManager.setMenuScrollPosition(this, position);
		StateManager.setMenuScrollPositionOffset(this, firstRow == null ? 0 : firstRow.getTop());
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button toggles the drawer.
		if (item.getItemId() == android.R.id.home) {
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(GravityCompat.START);
			} else {
				mDrawerLayout.openDrawer(GravityCompat.START);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open drawer before anything else handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A microapp was picked in the drawer list or the quick actions.
	 */
	@Override
	public void onItemSelected(HashMap<String, Object> configuration, View view) {
		openMicroapp(configuration);
	}

	/**
	 * Opens a microapp from its configuration (see
	 * {@link MicroappNavigationClickHandler#getMicroAppConfig(me.welretor.api.model.Grid, Context)}) on behalf of
	 * <code>source</code>, e.g. the start URL.
	 */
	public void onItemSelected(HashMap<String, Object> configuration, String source) {
		openMicroapp(configuration);
	}

	private void openMicroapp(HashMap<String, Object> configuration) {
		mDrawerLayout.closeDrawers();

		// An activity class takes precedence over a fragment. Without one, the configuration must
		// hold a fragment under FRAGMENT.
		Class<?> activityClass = (Class<?>) configuration.get(MicroappsNavigationListView.ACTIVITY_CLASS);
		String args = (String) configuration.get(MicroappsNavigationListView.ARGS);
		String title = (String) configuration.get(MicroappsNavigationListView.TITLE);

		if (activityClass != null) {
			Intent intent = new Intent(this, activityClass);
			intent.putExtra(MicroappsNavigationListView.ARGS, args);
			intent.putExtra(MicroappsNavigationListView.TITLE, title);
			startActivity(intent);
			return;
		}

		Fragment fragment = (Fragment) configuration.get(MicroappsNavigationListView.FRAGMENT);
		Bundle arguments = fragment.getArguments();
		if (arguments == null) {
			arguments = new Bundle();
			fragment.setArguments(arguments);
		}
		// fragments built by a factory keep the arguments they were given
		if (!arguments.containsKey(MicroappsNavigationListView.ARGS)) {
			arguments.putString(MicroappsNavigationListView.ARGS, args);
		}
		if (!arguments.containsKey(MicroappsNavigationListView.TITLE)) {
			arguments.putString(MicroappsNavigationListView.TITLE, title);
		}
		// The error icon is copied only from the configuration, never from the intent.
		if (!arguments.containsKey(MicroappsNavigationListView.ERROR_ICON)) {
			arguments.putString(MicroappsNavigationListView.ERROR_ICON,
					(String) configuration.get(MicroappsNavigationListView.ERROR_ICON));
		}

		// A null title keeps the current action bar title.
		if (title != null) {
			setFlockActionBarTitle(Utils.getLocalizeString(this, title));
		}
		// a list navigation (say the users' groups) belongs to the pane that set it up
		onActionBarModeChange(ActionBar.NAVIGATION_MODE_STANDARD);
		// Not added to the back stack: back does not return to the previous microapp.
		getSupportFragmentManager().beginTransaction().replace(R.id.root_container, fragment).commit();
	}

	/**
	 * Opens the screen the intent names.
	 */
	public void openActivityOrFragment(Intent intent) {
		startActivity(intent);
	}

	public void lockNavDrawer() {
		// Until unlockNavDrawer, the user cannot swipe the drawer open.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public void unlockNavDrawer() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * Pads the content frame by the action bar height, so the pane starts below the overlaid action bar.
	 */
	public void setContentFramePadding() {
		// The top padding equals the action bar height, so the pane starts below the overlaid bar.
		mContentFrame.setPadding(0, UIUtils.getActionBarHeight(this), 0, 0);
	}

	/**
	 * Lets the pane draw under the action bar.
	 */
	public void removeContentFramePadding() {
		mContentFrame.setPadding(0, 0, 0, 0);
	}

	public NotificationsManager getNotificationsManager() {
		return mNotificationsManager;
	}

	public ActionBar getFlockActionBar() {
		return getSupportActionBar();
	}

	/**
	 * Switches the action bar navigation mode (0 = standard, 1 = list) for the pane; the title shows in the
	 * standard mode only.
	 */
	@Override
	public void onActionBarModeChange(int actionBarModeChangeType) {
		// ActionBar's constants: NAVIGATION_MODE_STANDARD is 0 and NAVIGATION_MODE_LIST is 1. In
		// list mode the dropdown takes the title's place.
		getSupportActionBar().setNavigationMode(actionBarModeChangeType);
		getSupportActionBar().setDisplayShowTitleEnabled(actionBarModeChangeType == ActionBar.NAVIGATION_MODE_STANDARD);
	}
}
