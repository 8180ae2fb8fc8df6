/*
 * Shows an error web page for a route that could not be opened, loaded from the application's
 * error URL.
 */
package me.welretor.ui;

import android.net.Uri;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;

public class MicroAppErrorFragment extends WebSiteFragment{
	public static final String INTENT_ARG_INVALID_DD_URL = "invalidddurl";
	
	@Override
	protected String getUrl() {
		String ddurl = getArguments().getString(INTENT_ARG_INVALID_DD_URL);
		EventConfigManager eventConfigManager = EventConfigManager.getInstance(getActivity());
		
		// The event id is added as a bare query item and the route is percent-encoded, so "a b"
		// becomes a%20b.
		return WelreTorApplication.getInstance().getErrorUrl() + "?" + eventConfigManager.getEventConfig().getId() + "&invalidRoute=" + Uri.encode(ddurl);
	}

}
