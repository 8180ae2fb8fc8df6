/*
 * Shows the venue map web page in a web view and turns taps on map items into native item screens.
 * getUrltoLoad builds the address, optionally narrowed to one item, and always signs it with
 * OAuth. The page script from getJavaScriptFunctionToLoad registers a click handler that calls
 * AndroidMapHandler.click. That is the name under which mMapJsiImpl is exposed.
 */
package me.welretor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import me.welretor.WelreTorApplication;
import me.welretor.analytics.DDTracker;
import me.welretor.api.ServerApi;
import me.welretor.db.tables.ItemTable;

import org.apache.commons.lang.StringUtils;

public class VenueMapFragment extends BaseCustomWebFragment{

	// Always sign the url
	private static final boolean OAUTH_SIGN = true;
	private final String MAP_TEMPLATE = "/map.aspx";
	/**
	 * Page script calls this with a map item's id. It builds that item's content uri and asks the
	 * host to route a VIEW intent for it. The host must be a BaseNavigationDrawerFragmentActivity,
	 * or the cast fails.
	 */
	private MapJsi mMapJsiImpl = new MapJsi(){
		@Override
		@JavascriptInterface
		public void click(int itemId) {
			Uri uri = ItemTable.buildItemUri(String.valueOf(itemId));
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			((BaseNavigationDrawerFragmentActivity)getActivity()).openActivityOrFragment(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}


	@Override
	protected String getUrltoLoad() {

		String url = WelreTorApplication.getInstance().getWebviewUrl() + MAP_TEMPLATE;

		Intent mIntent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(getArguments());
		// A blank or missing ARGS extra leaves the map unfiltered. For example, ARGS "42" turns
		// the url into base + "/map.aspx?itemid=42" before signing.
		String itemId = mIntent.getStringExtra("ARGS");
		if(!StringUtils.isBlank(itemId)){
			url = url + "?itemid=" + itemId;
		}

		// The query is appended first, so signWithOauth receives the full address, including
		// itemid.
		if(OAUTH_SIGN){
			url = ServerApi.signWithOauth(url);	
		}

		return url;
	}

	@Override
	protected String getJavaScriptFunctionToLoad() {
		// The object name in this script must match getJavaScriptInterfaceName, or the page's
		// handler has nothing to call.
		return "javascript:setClickHandler(function(itemId) { AndroidMapHandler.click(itemId); });";
	}

	@Override
	@JavascriptInterface
	protected Object getJavascriptInterFace() {
		return mMapJsiImpl;
	}

	@Override
	@JavascriptInterface
	protected String getJavaScriptInterfaceName() {
		return "AndroidMapHandler";
	}

	interface MapJsi {
		public void click(int itemId);


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		DDTracker.getInstance().trackViewWithValue("map");
	}
}
