/*
 * Shows the OAuth-signed photo feed web page and passes photo taps from page script to the native
 * check-in comments screen. The click-handler script and getJavaScriptInterfaceName must both use
 * AndroidPhotoHandler for this bridge to work. A menu item opens UpdateFragmentActivity to take a
 * photo, and every resume records a photofeed view.
 */
package me.welretor.ui;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.DDTracker;
import me.welretor.api.ServerApi;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;

import org.apache.commons.lang.StringUtils;

public class WebPhotoFragment extends BaseCustomWebFragment {
	private final static String PHOTO_TEMPLATE = "/photofeed.aspx";

	/**
	 * Page script calls this when a photo is tapped. A blank check-in id is ignored, and photoUrl
	 * is not used.
	 */
	private PhotoJsi	mPhotoJsiImpl	=	new PhotoJsi(){
		@Override
		@JavascriptInterface
		public void click(String checkInId, String photoUrl) {
			if(StringUtils.isNotBlank(checkInId)){

				// An id that already starts with chk- in any case, such as "CHK-7", is used as is.
				// Any other id, such as "7", is converted by createActivityIdFromCheckinId.
				String activityFeedItemId = (checkInId.toLowerCase().startsWith("chk-")) ? checkInId : ActivityFeedItem.createActivityIdFromCheckinId(checkInId);
				Intent intent = CheckinCommentsFragmentActivity.createIntent(getActivity(), null, activityFeedItemId, null, false);
				startActivity(intent);
			}
		}
	}; 

	@Override
	protected String getUrltoLoad() {

		String url = WelreTorApplication.getInstance().getWebviewUrl() + PHOTO_TEMPLATE;
		// Always sign the url
		url = ServerApi.signWithOauth(url);
		return url;

	}

	@Override
	protected String getJavaScriptFunctionToLoad() {
		return "javascript:setClickHandler(function(checkInId,imageUrl) { AndroidPhotoHandler.click(checkInId, imageUrl); });";
	}

	@Override 
	protected Object getJavascriptInterFace(){
		return mPhotoJsiImpl;
	}

	@Override
	protected String getJavaScriptInterfaceName() {
		return "AndroidPhotoHandler";

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.photo_feed_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if(item.getItemId() == R.id.menu_take_photo){
			// The activity is started without extras, so no "item" extra reaches
			// UpdateFragmentActivity.
			Intent intent = new Intent(getActivity(), UpdateFragmentActivity.class);
			startActivity(intent);
			handled = true;
		}
		else{
			// Any other menu item is left to the base class's handling.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	interface PhotoJsi{

		public void click(String checkInId, String photoUrl);

	}

	@Override
	public void onResume() {
		super.onResume();
		DDTracker.getInstance().trackViewWithValue("photofeed");
	}
}
