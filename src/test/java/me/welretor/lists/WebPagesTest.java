package me.welretor.lists;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import me.welretor.Host;
import me.welretor.LinkHandlerActivity;
import me.welretor.R;
import me.welretor.ui.AboutConfirmationFragmentActivity;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.TTUrlFragmentActivity;
import me.welretor.ui.WebSiteFragment;
import me.welretor.ui.itemlists.BaseItemsListFragment;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.phone.GeoWebSiteFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.MicroAppErrorFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web pages: the web microapp, the geo website, the error page, the map and photo pages' hooks, start URL, About. */
public class WebPagesTest extends ListsTestCase {

	/**
	 * The page the Venue microapp loads; the geo test also opens it with the location appended.
	 */
	private static final String VENUE = BackendServer.BASE_URL + "/pages/venue.aspx";

	@Test
	public void webMicroappShowsItsPageAndABadRouteTheErrorPage() {
		startSignedIn();
		openFromDrawer("Venue");
		assertTrue(pane() instanceof WebSiteFragment);
		assertEquals(VENUE, webPage());
		assertEquals("Venue", actionBarTitle());

		// A custom-scheme link whose route matches no microapp leads to the error page.
		host.launch(LinkHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("dd-designwest://100/nowhere/1")));
		host.top(MicroAppErrorFragmentActivity.class);
		assertEquals(BackendServer.BASE_URL + "/error.aspx?100&invalidRoute=dd%3A%2F%2Fnowhere%2F1", webPage());
		assertTrue(fetch(webPage()).contains("This part of DesignWest Summit is not available."));
	}

	@Test
	public void geoWebsiteAddsTheDeviceLocation() {
		startSignedIn();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(45.5231);
		here.setLongitude(-122.6765);
		LocationManager locations = (LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled and given a fix before the screen opens, so the location is
		// there when the screen builds its URL.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations).simulateLocation(here);
		// nothing in the app starts this screen: the host opens it
		host.launch(GeoWebSiteFragmentActivity.class, new Intent(host.app(), GeoWebSiteFragmentActivity.class).putExtra("ARGS", VENUE));
		// The fix is appended as ll=latitude,longitude with the values exactly as set.
		assertEquals(VENUE + "?ll=45.5231,-122.6765", webPage());
	}

	@Test
	public void venueMapAndPhotoPagesCallTheAppBack() {
		startSignedIn();
		openFromDrawer("Map");
		String map = fetch(webPage());
		assertTrue(map, map.contains("<li id=\"item-301\"><a href=\"#\" onclick=\"return pick(301);\">Acme Robotics</a>"));
		// once the page has loaded the app hands it its click handler, which the page calls with a place's item
		WebView web = webView(host.top().getWindow().getDecorView());
		// Played by hand since nothing loads. The app answers by loading a javascript: URL that
		// hands the page its click handler.
		shadowOf(web).getWebViewClient().onPageFinished(web, webPage());
		assertEquals("javascript:setClickHandler(function(itemId) { AndroidMapHandler.click(itemId); });", webPage());
		// Does what the page's pick(301) would do through that handler.
		call(shadowOf(web).getJavascriptInterface("AndroidMapHandler"), "click", 301);
		host.settle();
		host.top(ItemDetailsFragmentActivity.class);
		assertEquals("Acme Robotics", actionBarTitle());
		// Back returns from the item to the map before the photos are opened.
		host.top().onBackPressed();
		host.settle();

		openFromDrawer("Photos");
		String photos = fetch(webPage());
		String photo = BackendServer.BASE_URL + "/images/photo-5001.png";
		assertTrue(photos, photos.contains("onclick=\"return pick('5001','" + photo + "');\""));
		web = webView(host.top().getWindow().getDecorView());
		shadowOf(web).getWebViewClient().onPageFinished(web, webPage());
		// The photo handler takes two arguments, the check-in id and the image URL.
		assertTrue(webPage().contains("AndroidPhotoHandler.click(checkInId, imageUrl)"));
		call(shadowOf(web).getJavascriptInterface("AndroidPhotoHandler"), "click", "5001", photo);
		host.settle();
		host.top(CheckinCommentsFragmentActivity.class);
		assertTrue(Host.texts(host.top()).contains("Front row for the keynote!"));
	}

	@Test
	public void startUrlOpensItsMicroapp() {
		// Set before sign-in so the app finds the setting when it starts.
		BackendServer.setEventSetting(BackendServer.CURRENT_EVENT_ID, "StartAppUrl", "dd://topic/14");
		startSignedIn();
		host.top(TTUrlFragmentActivity.class);
		assertTrue(pane() instanceof BaseItemsListFragment);
		assertTrue(Host.texts(host.top()).contains("Nimbus Cloud"));
	}

	@Test
	public void startUrlWithoutItsMicroappFallsBackToTheFeed() {
		BackendServer.setEventSetting(BackendServer.CURRENT_EVENT_ID, "StartAppUrl", "dd://nowhere/1");
		ByteArrayOutputStream screens = new ByteArrayOutputStream();
		// Records each screen the host shows, so the test can tell the start URL's screen was
		// tried even though the app ends elsewhere.
		host.printScreens(new PrintStream(screens, true));
		startSignedIn();
		host.top(ActivityFeedFragmentActivity.class);
		// The TTUrl screen appeared on the way, so the app tried the start URL before falling back
		// to the feed.
		assertTrue(screens.toString().contains(TTUrlFragmentActivity.class.getSimpleName()));
	}

	@Test
	public void aboutDeclaresInterest() {
		startSignedIn();
		openFromDrawer("About");
		host.tap(host.top().getString(R.string.about_learn_how));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		host.top(AboutConfirmationFragmentActivity.class);
		// The first DeclaredInterest record on the server names the seed user.
		assertEquals(BackendServer.USER_ID,
				BackendServer.state().getAsJsonArray("DeclaredInterest").get(0).getAsJsonObject().get("UserId").getAsString());
	}

	/** Calls the app's object that a page knows by name, as the page's script does. */
	private static void call(Object jsObject, String method, Object... args) {
		// Matches by name only, among public methods including inherited ones. The first method
		// with that name is invoked, and its parameter types must fit the arguments. An Integer
		// such as 301 is unboxed for an int parameter.
		for (Method m : jsObject.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				try {
					// Lets invoke reach a public method declared on a class that is not itself
					// accessible from here, such as a nested or anonymous class.
					m.setAccessible(true);
					m.invoke(jsObject, args);
					return;
				} catch (Exception e) {
					// Any failure, including an exception the handler throws (wrapped in
					// InvocationTargetException), fails the test.
					throw new AssertionError(e);
				}
			}
		}
		// No public method with that name exists on the object.
		throw new AssertionError("no " + method + " on " + jsObject);
	}
}
