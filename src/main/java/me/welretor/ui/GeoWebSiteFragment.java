/*
 * Web page fragment that adds the device position to the URL. onCreateView starts the
 * application's locator, seeds location with the last known fix, and lets each update overwrite
 * it. formatUrl, which overrides the superclass hook, reads that field. onDestroy stops the
 * locator again.
 */
package me.welretor.ui;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import me.welretor.WelreTorApplication;
import me.welretor.util.LocalLocationListener;

public class GeoWebSiteFragment extends WebSiteFragment {
	
	private Location location;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		
		((WelreTorApplication) getActivity().getApplication()).activateLocator(getActivity(), new LocalLocationListener(){
			
			@Override
			public void onLocationChanged(Location newLocation) {
				location = newLocation;
			}
			
		});
		location = ((WelreTorApplication) getActivity().getApplication()).getLastKnownLocation();
		return root;
	}
	
	@Override
	protected String formatUrl(String url) {
		
		// Allows up to six fractional digits and forces '.' as the separator whatever the locale.
		// For example, 52.5200066 and 13.404954 give ?ll=52.520007,13.404954, and 10.5 stays 10.5.
		DecimalFormat fmt = new DecimalFormat("#.######");
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		fmt.setDecimalFormatSymbols(symbols);
		
		String s = url + "?ll=" + fmt.format(location.getLatitude()) + "," + fmt.format(location.getLongitude());
		System.out.println("GeoWebSiteActivity.formatUrl() " + s);
		return s;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		((WelreTorApplication) getActivity().getApplication()).deactivateLocator();
	}
	
	
}
