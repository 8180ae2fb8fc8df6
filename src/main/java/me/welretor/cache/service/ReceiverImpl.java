/*
 * Turns result codes from a background sync into UI state on the hosting activity: the
 * network-error frame, the refresh indicator and the visible fragment's empty view.
 * onReceiveResult finds the visible fragment, descending into the selected tab when the root is a
 * tabs container. It then updates the flags for codes 1 (running), 2 (error) and 3 (finished) and
 * hands the syncing value to the subclass's updateCustomEmptyView and to the refresh icon.
 * isNetworkErrorInSync carries over between calls, so an error reported mid-sync can still decide
 * what finished shows.
 */
package me.welretor.cache.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.util.Locale;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.BaseTabsFragment;
import me.welretor.ui.OnboardingFlowActivity;

public abstract class ReceiverImpl implements CResultReceiver.Receiver {
	
	private FragmentActivity activity;
	/**
	 * Last known sync state, passed to the empty view and refresh icon after every handled result;
	 * codes other than 1, 2 and 3 leave it unchanged.
	 */
	boolean syncing; // starts as true
	/**
	 * Set only by error code 1000 and cleared by code 1; code 3 reads it to choose whether the
	 * error frame stays visible once the sync ends.
	 */
	private boolean isNetworkErrorInSync;

	public ReceiverImpl(FragmentActivity activity){
		this.activity = activity;
		this.isNetworkErrorInSync = false;
		syncing = true;
	}
	
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		
		if (activity != null) {
			Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
			// For a tabs container, the fragment that gets updated is the selected tab's child,
			// looked up by the tag the container builds from the page position.
			if (fragment instanceof BaseTabsFragment) {
				int selectedPage = ((BaseTabsFragment) fragment).getSelectedFragmentPosition();
				
				fragment = fragment.getChildFragmentManager().findFragmentByTag( BaseTabsFragment.makeFragmentName(selectedPage));
			}
			
			// With no fragment found, nothing happens: no flags change and no UI is touched.
			if (fragment != null) {
				switch (resultCode) {
				
					case 1: // running
						isNetworkErrorInSync = false;
						hideNetworkErrorFrame();
						syncing = true;
						break;

					case 2:{ // error
						showNetworkErrorFrame();
						syncing = false;
						String err = resultData.getString(Intent.EXTRA_TEXT);
						int errCode = resultData.getInt("ERROR_CODE", 0);
						if (errCode == 115 || errCode == 117 || errCode == 1400) { // session expired
							
							((WelreTorApplication) activity.getApplication()).setLoggedOut(true);
							
							Intent intent = OnboardingFlowActivity.createIntent(activity);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							activity.finish();
							activity.startActivity(intent);
							
							Toast.makeText(activity, R.string.session_expired_please_login_again_, Toast.LENGTH_LONG).show();
						}else if(errCode == 1000){
							isNetworkErrorInSync = true;
						}else{	
							// Other errors are shown as a long toast unless the text contains
							// "peer" in any letter case; Locale.US keeps the lowercasing
							// independent of the device locale.
							if (!err.toLowerCase(Locale.US).contains("peer"))
								Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
						}
	
						break;
					}
					case 3: // finished
						if(isNetworkErrorInSync)
							showNetworkErrorFrame();
						else
							hideNetworkErrorFrame();
	
						syncing = false;
	
						break;
					// Unknown codes still reach the updates below, with the current syncing value.
					default:
						break;
				}
	
				updateCustomEmptyView(fragment,syncing);
				updateRefreshIconStatus(syncing);
			}
		}
	}
	
	public abstract void updateCustomEmptyView(Fragment fragment, boolean syncing);

	/**
	 * These helpers do nothing unless the activity is a BaseNavigationDrawerFragmentActivity.
	 */
	protected void updateRefreshIconStatus(boolean status){
		if(activity instanceof BaseNavigationDrawerFragmentActivity){
			((BaseNavigationDrawerFragmentActivity) activity).updateRefreshStatus(status);
		}
	}

	protected void showNetworkErrorFrame(){
		if(activity instanceof BaseNavigationDrawerFragmentActivity){
			((BaseNavigationDrawerFragmentActivity) activity).showNetworkErrorFrame();
		}
	}



	protected void hideNetworkErrorFrame(){
		if(activity instanceof BaseNavigationDrawerFragmentActivity){
			((BaseNavigationDrawerFragmentActivity) activity).hideNetworkErrorFrame();
		}
	}
}
