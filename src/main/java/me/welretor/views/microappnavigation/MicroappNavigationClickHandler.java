/*
 * Turns entries of the cloud-configured navigation grid into screen descriptions and reacts to
 * taps on them. A tap comes either from a list at some position or from a plain view bound to a
 * fixed position. It looks up the Grid at that index, and the static getMicroAppConfig builds a
 * map holding the fragment or activity class, arguments, login flag, title and icon.
 * handleMicroAppClick then runs the context-specific cleanup, the map goes to the callback, and
 * only then is the position stored through StateManager. The people-matching flag is static, set
 * by each constructor and read by getMicroAppConfig, so the most recently constructed handler
 * decides it for all of them.
 */
package me.welretor.views.microappnavigation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.MicroApps;
import me.welretor.api.model.Admin;
import me.welretor.api.model.Grid;
import me.welretor.api.model.MicroAppsProperty;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.UserTable;
import me.welretor.image.Utils;
import me.welretor.ui.AboutFragment;
import me.welretor.ui.ActivityFeedFragment;
import me.welretor.ui.BadgesFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.ConnectionsTabFragment;
import me.welretor.ui.ItemRouterFragment;
import me.welretor.ui.LeaderBoardFragment;
import me.welretor.ui.ListRouterFragment;
import me.welretor.ui.MicroAppErrorFragment;
import me.welretor.ui.PeopleMatchingFragment;
import me.welretor.ui.PreferencesActivity;
import me.welretor.ui.ProfileFragment;
import me.welretor.ui.QRCodeActivity;
import me.welretor.ui.SurveyListFragment;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.VenueMapFragment;
import me.welretor.ui.ViewPagerCallbacks;
import me.welretor.ui.WebPhotoFragment;
import me.welretor.ui.WebSiteFragment;
import me.welretor.ui.agenda.AgendaViewFragment;
import me.welretor.ui.bookmarks.BookmarksListFragment;
import me.welretor.ui.itemlists.CUsersListFragment;
import me.welretor.ui.itemlists.FileLinksListFragment;
import me.welretor.ui.itemlists.LeadListFragment;
import me.welretor.ui.itemlists.SubjectListFragment;
import me.welretor.ui.phone.LeadListFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.CrashReportUtils;

import org.apache.commons.lang.StringUtils;

public class MicroappNavigationClickHandler implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Prefix that opens a PDF link inside the embedded document viewer; the PDF URL is appended to
	 * it.
	 */
	private static final String GOOGLE_DOC_EMBED_URL = "https://docs.google.com/a/welretor.me/gview?embedded=true&url=";
	/**
	 * Holds the map built for the most recent tap whose position was in range.
	 */
	HashMap<String, Object> config;
	private static boolean isPeopleMactingEnabled = false;

	public interface MicroAppSelectedCallback {
		public void onItemSelected(HashMap<String, Object> configuration, View view);
	}

	MicroAppSelectedCallback callback;
	private Context mContext;
	/**
	 * -1 means no fixed position, and onClick then does nothing.
	 */
	int mPosition = -1;
	/**
	 * Stays empty when no event config is stored, so every tap then falls into the out-of-range
	 * branch and shows the generic error toast.
	 */
	List<Grid> mGridList = new ArrayList<Grid>();

	public MicroappNavigationClickHandler(Context c, int position, MicroAppSelectedCallback callback) {
		isPeopleMactingEnabled = CloudConfigFileManager.isSettingEnabled(c, CloudConfigSetting.ENABLE_PEOPLE_MATCHING);
		mPosition = position;
		this.callback = callback;
		this.mContext = c;
		Admin config =CloudConfigFileManager.getEventConfig(mContext);
		if(config!= null)
			mGridList = config.getConfiguration().getGrid();
	}
	public MicroappNavigationClickHandler(Context context,MicroAppSelectedCallback callback) {
		this(context,-1,callback);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A negative position is ignored outright; a position past the end of mGridList throws
		// IndexOutOfBoundsException, which is caught to show a toast, and then neither the
		// callback nor the stored menu position is touched.
		if(position>=0){
			try{
				config = MicroappNavigationClickHandler.getMicroAppConfig(mGridList.get(position), mContext);
				this.handleMicroAppClick(config);
				if (callback != null)
					callback.onItemSelected(config, view);

				// Stored after the callback, so the callback can still read the previously
				// selected position from StateManager.
				StateManager.setMenuSelectedItem(mContext, position);
			} catch(IndexOutOfBoundsException e){
				Toast.makeText(mContext, mContext.getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
			}
		}
	}
	private void handleMicroAppClick(HashMap<String, Object> config){
		Utils.sendSuicideBroadcast(mContext);
		
		// The cast runs before the instanceof test, so mContext must be a
		// BaseNavigationDrawerFragmentActivity here or this line throws ClassCastException.
		if((BaseNavigationDrawerFragmentActivity)mContext instanceof ViewPagerCallbacks  ){
			ViewPagerCallbacks activity = ((ViewPagerCallbacks)mContext);
			activity.hideViewPager();
		}
		if(mContext instanceof LeadListFragmentActivity){
			LeadListFragmentActivity leadListFragmentActivity = ((LeadListFragmentActivity)mContext);
			leadListFragmentActivity.clearLeadActivityUI();
		}
		
	}
	@Override
	public void onClick(View v) {
		if (mPosition != -1){
			// The parent is passed as null; onItemClick never reads it.
			onItemClick(null,v,  mPosition, 0);
		}			
			
	}


	/**
	 * Builds the description from the grid's MicroApps kind. Unless a case changes them, there is
	 * no activity class, fragment or args, login is required and list navigation is off; only
	 * about, web and photofeed set login to false. Leads, settings, qrcodescanner and update name
	 * an activity class, and leads also sets a fragment.
	 */
	public static HashMap<String, Object> getMicroAppConfig(Grid grid, Context c) {
		// A LinkedHashMap, so the keys keep the order in which they are put below.
		HashMap<String, Object> configHashMap = new LinkedHashMap<String, Object>();
		Class<?> activityName = null;
		Fragment fragment = null;
		String args = null;
		ArrayList<HashMap<String, Fragment>> fragmentConfig = null;
		boolean isListNavigation = false;
		boolean loginRequired = true;
		String microAppIconUrl = grid.getIcon();



		final String title = grid.getTitle();

		MicroAppsProperty microAppsProperty = grid.getMicroAppsProperty();

		MicroApps microApps = microAppsProperty.getMicroApps();

		switch (microApps) {
		case activityfeed:
		case universalFeed:
			args = ActivityGroupTable.CONTENT_URI.toString();
			fragment = new ActivityFeedFragment();
			loginRequired = true;
			break;

		case agenda:
			loginRequired = true;
			args = microAppsProperty.getId();
			fragment = new AgendaViewFragment();
			break;
		case topic:			
			loginRequired = true;
			args = microAppsProperty.getId();
			// Topics titled agenda or schedule, in any letter case, open the agenda view; every
			// other topic goes through ListRouterFragment.
			if(StringUtils.equalsIgnoreCase(title, "agenda") || StringUtils.equalsIgnoreCase(title, "schedule")){
				fragment = new AgendaViewFragment();
			} else {
				fragment = ListRouterFragment.createInstance(args, title);
			}
			break;
		case users:            
			// When people matching is on and the user has not picked a group yet, the matching
			// screen is shown first and set to continue to the user list.
			if (isPeopleMactingEnabled && !StateManager.hasUserSelectedGroup(c)) {
				fragment = PeopleMatchingFragment.createFragment(false);
				((PeopleMatchingFragment) fragment).setContinueToFragment(CUsersListFragment.createFragment());
			} else {
				fragment = CUsersListFragment.createFragment();
			}
			loginRequired = true;
			break;
		case leads:
			fragment = new LeadListFragment();
			activityName = LeadListFragmentActivity.class;
			break;
		case badges:
			fragment = BadgesFragment.createFragment(StateManager.getUserId(c),false);
			isListNavigation = false;
			loginRequired = true;
			break;
		case agendagroup:				
		case subjects:
			fragment = new SubjectListFragment();
			args = microAppsProperty.getId();
			loginRequired = true;
			break;
		case favorites:
			loginRequired = true;
			fragment = new BookmarksListFragment();
			break;
		case friends:
			fragment = ConnectionsTabFragment.createInstance("" + StateManager.getUserId(c), 0);
			loginRequired = true;
			break;
		case topicinfo:
			args = microAppsProperty.getId();
			fragment = new FileLinksListFragment();
			loginRequired = true;
			break;
		case about:
			loginRequired = false;
			fragment = new AboutFragment();
			break;
		case settings:
			loginRequired = true;
			activityName = PreferencesActivity.class; 
			break;
		case profile:			
			loginRequired = true;
			fragment = new ProfileFragment();
			args = UserTable.buildGetByUserId(StateManager.getUserId(c).toString()).toString();
			break;
		case web:
			if(grid.getUrl().getAndroid().contains(".pdf")){
				try {
					args = GOOGLE_DOC_EMBED_URL+ URLEncoder.encode(grid.getUrl().getAndroid(),"UTF-8");
				} catch (UnsupportedEncodingException e) {
					CrashReportUtils.reportException(e);
					Log.e("DD",e.getLocalizedMessage(),e);
					args = GOOGLE_DOC_EMBED_URL+ grid.getUrl().getAndroid();
				}
			}else{
				args = grid.getUrl().getAndroid();
			}

			loginRequired = false;
			fragment = new WebSiteFragment();
			break;
		case qrcodescanner:
			activityName = QRCodeActivity.class; 
			break;
		case item:
			fragment = ItemRouterFragment.createInstance(microAppsProperty.getId(),null,true);
			loginRequired = true;
			break;
		case update:
			activityName = UpdateFragmentActivity.class;
			loginRequired = true;
			break;
		case leaderboard:
			fragment = LeaderBoardFragment.createFragment();
			loginRequired = true;
			break;
		case survey:
			loginRequired = true;
			fragment = new SurveyListFragment();
			break;
		case map:
			loginRequired = true;
			fragment = new VenueMapFragment();
			break;

		case photofeed:			
			loginRequired = false;
			fragment = new WebPhotoFragment();
			break;

		// Any other kind lands here; login stays required and no args are set, so the error
		// fragment gets only its own Bundle.
		default:
			fragment = new MicroAppErrorFragment();
			// the error page names the route it can't open
			Bundle errorArgs = new Bundle();
			errorArgs.putString(MicroAppErrorFragment.INTENT_ARG_INVALID_DD_URL, grid.getUrl().getAndroid());
			fragment.setArguments(errorArgs);
			break;
		}
		configHashMap.put(MicroappsNavigationListView.ACTIVITY_CLASS, activityName);
		configHashMap.put(MicroappsNavigationListView.ARGS, args);
		// The login flag is stored as the string "true" or "false", while IS_LIST_NAVIGATION below
		// is stored as a Boolean, so readers must cast to the matching type.
		configHashMap.put(MicroappsNavigationListView.LOGIN_REQUIRED, String.valueOf(loginRequired));
		configHashMap.put(MicroappsNavigationListView.TITLE, title);
		configHashMap.put(MicroappsNavigationListView.FRAGMENT, fragment);
		configHashMap.put(MicroappsNavigationListView.IS_LIST_NAVIGATION, isListNavigation);
		configHashMap.put(MicroappsNavigationListView.ERROR_ICON, microAppIconUrl);
		if (isListNavigation)
			configHashMap.put(MicroappsNavigationListView.FRAGMENT_CONFIG, fragmentConfig);


		return configHashMap;
	}




}
