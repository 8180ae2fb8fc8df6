/*
 * Provides shared behaviour for the app's fragment activities. On creation it tints the action bar
 * with the event's primary color and loads the event icon into the home view. While an activity is
 * paused, a receiver is registered that finishes it when a SUICIDE_ACTION broadcast arrives;
 * onResume and onDestroy unregister that receiver. The class also converts between intents and
 * fragment argument bundles, keeps the options menu so a refresh item can show progress, forwards
 * network-error show/hide calls to a fragment, and gives the fragment in the root container the
 * first chance to handle Back.
 */
package me.welretor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.model.Admin;
import me.welretor.image.ImageFetcher;
import me.welretor.image.ImageLoader;
import me.welretor.image.Utils;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.NoNetworkConnectionFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CrashReportUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for fragment activities.
 *
 */
public class BaseFragmentActivity extends SherlockFragmentActivity {


	/**
	 * Created and registered in onPause; onResume and onDestroy unregister it when it is non-null.
	 */
	protected BroadcastReceiver mSuicideReceiver;
	/**
	 * Stored by onCreateOptionsMenu. It stays null until the menu exists, and while it is null
	 * updateRefreshStatus does nothing.
	 */
	protected Menu mOptionsMenu;


	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final String primaryTextColor;
		primaryTextColor = StateManager.getPrimaryColor(this);

		// Tint the action bar with the event's primary color, falling back to the default action bar color.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(UIUtils.getCustomColor(primaryTextColor, R.color.action_bar_background, this)));
		
		loadEventIcon();
		
	}
	
	/**
	 * Loads the event config's icon into the platform home ImageView at the system app-icon size.
	 * Nothing happens when there is no event config or its icon is blank.
	 */
	private void loadEventIcon() {
		
		Admin admin = EventConfigManager.getInstance(this).getEventConfig();
		if(admin != null && StringUtils.isNotBlank(admin.getIcon())) {
			
			// The pixel size sizes the ImageFetcher, but ImageLoader receives the dimension
			// resource id itself.
			int eventIconDimension = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
			
			
			ImageView view = (ImageView) findViewById(android.R.id.home);

			
			ImageFetcher mImageFetcher = new ImageFetcher(this, eventIconDimension);
			
			ImageLoader.loadImage(this, view, mImageFetcher, admin.getIcon(), android.R.dimen.app_icon_size, ImageLoader.PicassioScaleOptions.CENTER_INSIDE);
			
		}
		
	}


	public void setFlockActionBarTitle(int resourceId) {
		getSupportActionBar().setTitle(resourceId);

	}
	public void setFlockActionBarTitle(String title){
		getSupportActionBar().setTitle(title);
	}
	public void setFlockActionBarDrawable(Drawable drawable){
		getSupportActionBar().setBackgroundDrawable(drawable);

	}
	/** {@inheritDoc} */
	@Override
	public void setContentView(int layoutResID) {
		// Inflates with no parent and routes through setContentView(View), so every layout set by
		// id also gets MATCH_PARENT params in both directions.
		View root = getLayoutInflater().inflate(layoutResID, null);
		setContentView(root);
	}

	/** {@inheritDoc} */
	@Override
	public void setContentView(View view) {
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setContentView(view, lp);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The receiver is only meant to be active while paused, so returning to the foreground
		// unregisters it.
		if (mSuicideReceiver != null) {
			unregisterReceiver(mSuicideReceiver);
		}

		WelreTorApplication.onAppReturnedToForeground();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// A new receiver is built on each pause. If SUICIDE_ACTION is broadcast while this
		// activity is paused or stopped, it finishes itself, so one broadcast closes every such
		// background instance.
		mSuicideReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction().equals(SUICIDE_ACTION)) {
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter(SUICIDE_ACTION);
		registerReceiver(mSuicideReceiver, filter);
	
	}
	
	@Override
	protected void onStop() {
		super.onStop();
			
			
		// Reports background only when Utils judges that the whole app has left the foreground,
		// not merely that this activity stopped.
		if (Utils.isApplicationBroughtToBackground()) {
			WelreTorApplication.onAppInBackground();		
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregisters a receiver that is still registered because no onResume followed the last
		// onPause.
		if (mSuicideReceiver != null) {
			unregisterReceiver(mSuicideReceiver);
		}
	}


	public static final String SUICIDE_ACTION = "me.welretor.suicide";


	/**
	 * Builds fragment arguments from an intent: the data URI goes under "_uri" and every extra is
	 * copied as well. A null intent gives an empty bundle. For example, an intent with a data URI
	 * and extra id=5 gives a bundle holding both _uri and id.
	 */
	public static Bundle intentToFragmentArguments(Intent intent) {
		Bundle arguments = new Bundle();
		if (intent == null) {
			return arguments;
		}

		final Uri data = intent.getData();
		if (data != null) {
			arguments.putParcelable("_uri", data);
		}

		final Bundle extras = intent.getExtras();
		if (extras != null) {
			arguments.putAll(intent.getExtras());
		}

		return arguments;
	}

	/**
	 * The inverse of intentToFragmentArguments. "_uri" becomes the intent's data and the remaining
	 * entries become extras. A null bundle gives an empty intent.
	 */
	public static Intent fragmentArgumentsToIntent(Bundle arguments) {
		Intent intent = new Intent();
		if (arguments == null) {
			return intent;
		}

		final Uri data = arguments.getParcelable("_uri");
		if (data != null) {
			intent.setData(data);
		}

		intent.putExtras(arguments);
		// putExtras copied "_uri" as well, so it is removed here to keep it only as the intent
		// data.
		intent.removeExtra("_uri");
		return intent;
	}



	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		mOptionsMenu = menu;
	    return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Swaps the action view of the refresh item: the indeterminate progress layout while syncing,
	 * and null to restore the plain item. Nothing happens if the menu or the item is absent.
	 */
	public void updateRefreshStatus(boolean mSyncing) {
    	if (mOptionsMenu == null) {
    		return;
    	}
    	
    	final MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
    	if (refreshItem != null) {
			if (mSyncing) {
				refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			} else {
				refreshItem.setActionView(null);
			}
    	}

    }

	public void showNetworkErrorFrame() {
		FragmentManager fm = getSupportFragmentManager();

		// The fragment registered under this id must be a NoNetworkConnectionFragment, as the cast
		// requires. When there is no such fragment the call does nothing.
		NoNetworkConnectionFragment errorFragment = (NoNetworkConnectionFragment)fm.findFragmentById(R.id.no_network_connection_fragment);

		if (errorFragment != null) {
			errorFragment.showNoNetworkErrorFrame();
		}



	}
	public void hideNetworkErrorFrame() {
		FragmentManager fm = getSupportFragmentManager();

		NoNetworkConnectionFragment errorFragment = (NoNetworkConnectionFragment)fm.findFragmentById(R.id.no_network_connection_fragment);
		
		if (errorFragment != null) {
			errorFragment.hideNoNetworkErrorFrame();
		}


	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyHandledByFragment = false;
		
		Fragment myFragment;
		FragmentManager fm = getSupportFragmentManager();
		myFragment = fm.findFragmentById(R.id.root_container);


        // Only Back is offered to the root-container fragment. A BaseFragment or BaseListFragment
        // consumes it by returning true.
        if (myFragment != null && keyCode == KeyEvent.KEYCODE_BACK){
 
        	try{
        		 if ( myFragment instanceof BaseFragment){
        			 isKeyHandledByFragment = ((BaseFragment) myFragment).onBackButtonPressed(keyCode);
        		 }
        		 else if ( myFragment instanceof BaseListFragment){
        			 isKeyHandledByFragment = ((BaseListFragment) myFragment).onBackButtonPressed(keyCode);
        		 }
        	}catch (Exception e) {

        		// An exception from the fragment's handler is reported and the key is treated as
        		// unhandled, so the default Back handling still runs.
        		CrashReportUtils.reportException(e);

			}
        }

        
		 
        if (isKeyHandledByFragment){
        	
        	
        	// A consumed Back returns here and skips super, so the activity is not finished.
        	return true;
        } else {
        	// For an unhandled Back, the app is reported as backgrounded if Utils says so, before
        	// super applies the default behaviour.
        	if ((keyCode == KeyEvent.KEYCODE_BACK) && Utils.isApplicationBroughtToBackground()) {		
				WelreTorApplication.onAppInBackground();		
			}
        }

		return super.onKeyDown(keyCode, event);

		
	
	}
	

}
