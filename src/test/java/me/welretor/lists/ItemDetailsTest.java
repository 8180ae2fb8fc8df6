/*
 * Covers the item details screen, reached both from drawer lists and from app links. It checks
 * favourites, information and meeting requests, the calendar, surveys, the map, description links,
 * and items that are fetched late or missing. Where possible, each step is checked twice: on
 * screen through the texts helpers, and at the stub server through the current event's JSON, read
 * by events, isFavourite and lead. installApp registers an outside app before any intent is
 * expected to leave. Link routing is driven by calling the description's WebViewClient directly.
 */
package me.welretor.lists;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import me.welretor.Host;
import me.welretor.LinkHandlerActivity;
import me.welretor.R;
import me.welretor.ui.ActivityFeedFragment;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.SurveyListFragmentActivity;
import me.welretor.ui.agenda.details.SessionFragment;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.VenueMapFragmentActivity;
import me.welretor.ui.phone.WebsiteFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Item details: the router, the info tab's actions, links in the description, an item fetched when missing. */
public class ItemDetailsTest extends ListsTestCase {

	@Test
	public void favouriteShowsInBookmarksUntilRemoved() {
		startSignedIn();
		openFromDrawer("Exhibitors");
		host.tap("Acme Robotics");
		host.tap(string(R.string.add_to_my_favorite));
		assertTrue(Host.texts(host.top()).contains(string(R.string.remove_from_my_favorite)));
		// isFavourite reads the server's state, which shows the tap reached the server and did
		// more than change the button label.
		assertTrue(isFavourite("301"));
		// the item's activity tab: its feed, where the user's bookmark shows on the bookmarks of others
		host.tap("Activity");
		String activity = "";
		// The activity tab is found by type among the pane's child fragments; if several match,
		// the last one's texts are kept.
		for (Fragment tab : pane().getChildFragmentManager().getFragments()) {
			if (tab instanceof ActivityFeedFragment) {
				activity = texts(tab.getView());
			}
		}
		assertTrue(activity, activity.contains(" | Carla C. bookmarked Acme Robotics | " + string(R.string.remove_bookmark)));

		host.top().onBackPressed();
		host.settle();
		openFromDrawer("My Favorites");
		String bookmarks = Host.texts(host.top());
		// The bookmarks screen must start with the Exhibitors heading, and the exhibitor must show
		// with its second line of text.
		assertTrue(bookmarks, bookmarks.startsWith(" | Exhibitors | ") && bookmarks.contains(" | Acme Robotics | Robots that draw | "));

		host.tap("Acme Robotics");
		host.tap(string(R.string.remove_from_my_favorite));
		assertTrue(Host.texts(host.top()).contains(string(R.string.add_to_my_favorite)));
		assertFalse(isFavourite("301"));
		host.top().onBackPressed();
		host.settle();
		openFromDrawer("My Favorites");
		assertFalse(Host.texts(host.top()).contains("Acme Robotics"));
	}

	@Test
	public void exhibitorTakesInformationRequestsAndMeetingRequests() {
		startSignedIn();
		openFromDrawer("Exhibitors");
		host.tap("Acme Robotics");
		host.tap(string(R.string.request_information));
		assertTrue(Host.texts(host.top()).contains(string(R.string.cancel_request)));
		// A standing request has IsDisabled "false". Cancelling sets it to "true" and keeps the
		// lead in place.
		assertEquals("false", lead("301"));
		host.tap(string(R.string.cancel_request));
		assertTrue(Host.texts(host.top()).contains(string(R.string.request_information)));
		assertEquals("true", lead("301"));

		host.tap(string(R.string.request_meeting));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String body = texts(dialog.getWindow().getDecorView());
		// The meeting dialog's body names the exhibitor and lists the user's name, job line and
		// e-mail on separate lines.
		assertTrue(body, body.contains("to talk about Acme Robotics.") && body.contains("Anna Attendee\nUX Designer at Pixel & Co\nanna@example.com"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// The sent message is expected at index 0 of the event's Messages.
		JsonObject message = events().getAsJsonArray("Messages").get(0).getAsJsonObject();
		assertEquals("301", message.get("ItemId").getAsString());
		assertTrue(message.get("Body").getAsString().contains("to talk about Acme Robotics."));
	}

	@Test
	public void timedItemGoesToCalendarSurveysMapAndItsLinks() {
		startSignedIn();
		// A calendar app that takes ACTION_EDIT for the event MIME type is installed first, so the
		// add-to-calendar intent has a receiver.
		installApp("calendar", Intent.ACTION_EDIT, null, "vnd.android.cursor.item/event");
		openFromDrawer("Sponsors");
		host.tap("Sponsor Breakfast");
		host.tap(string(R.string.details_add_to_calendar));
		Intent event = lastOutsideIntent();
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertEquals("Sponsor Breakfast", event.getStringExtra("title"));
		// End minus begin must be 3600000 ms, one hour.
		assertEquals(3600000L, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0));

		host.tap(string(R.string.view_surveys));
		host.top(SurveyListFragmentActivity.class);
		assertTrue(Host.texts(host.top()).contains("Session feedback"));
		host.top().onBackPressed();
		host.settle();

		host.tap(string(R.string.view_on_map));
		host.top(VenueMapFragmentActivity.class);
		// The web view loads nothing here, so fetch downloads the map page itself. The item's
		// entry must carry the "here" class.
		String map = fetch(webPage());
		assertTrue(map, map.contains("<li id=\"item-403\" class=\"here\">"));
		host.top().onBackPressed();
		host.settle();

		// the links of the description: an app route, a web page, an e-mail address
		WebView description = webView(host.top().getWindow().getDecorView());
		assertTrue(webPage().contains("<a href=\"dd://item/401\">gold sponsor</a>"));
		shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description, "dd://item/401");
		host.settle();
		host.top(ItemDetailsFragmentActivity.class);
		assertEquals("Nimbus Cloud", actionBarTitle());
		host.top().onBackPressed();
		host.settle();
		shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description, BackendServer.BASE_URL + "/pages/venue.aspx");
		host.settle();
		host.top(WebsiteFragmentActivity.class);
		assertEquals(BackendServer.BASE_URL + "/pages/venue.aspx", webPage());
		host.top().onBackPressed();
		host.settle();
		shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description, "mailto:sponsors@localhost");
		// With no mail app installed, the mailto link only shows the cannot-be-handled toast.
		// After one is installed, the same link leaves as an outside intent.
		assertEquals(string(R.string.action_cannot_be_handled), ShadowToast.getTextOfLatestToast());
		installApp("mail", Intent.ACTION_VIEW, "mailto");
		shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description, "mailto:sponsors@localhost");
		host.settle();
		assertEquals("mailto:sponsors@localhost", lastOutsideIntent().getDataString());
	}

	@Test
	public void itemNotYetInTheProviderIsFetchedAndAnUnknownOneReported() {
		startSignedIn();
		BackendServer.addItem(BackendServer.CURRENT_EVENT_ID, "{\"Id\": \"404\", \"ListId\": \"14\", \"Name\": \"Late Sponsor\","
				+ " \"Summary\": \"Joined this week\", \"Description\": \"<p>Welcome aboard.</p>\", \"DisplayOrder\": 4}");
		// Item 404 exists only at the server, so the app must fetch it before it can show the
		// details.
		openLink("dd-designwest://100/item/404");
		host.top(ItemDetailsFragmentActivity.class);
		assertEquals("Late Sponsor", actionBarTitle());
		assertTrue(webPage().contains("Welcome aboard."));

		openLink("dd-designwest://100/item/101");
		// Item 101 routes to the session fragment, not to the generic details screen.
		assertTrue(pane() instanceof SessionFragment);

		// An id the server lacks ends in the unable-to-find dialog, and its positive button lands
		// on the feed.
		openLink("dd-designwest://100/item/999");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.unable_to_find_item), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		host.top(ActivityFeedFragmentActivity.class);
	}

	@Test
	public void aDescriptionNamingAPdfWithoutALinkShowsAsWritten() {
		startSignedIn();
		BackendServer.addItem(BackendServer.CURRENT_EVENT_ID, "{\"Id\": \"405\", \"ListId\": \"14\", \"Name\": \"Print Sponsor\","
				+ " \"Description\": \"<p>Our catalog.pdf is at the desk.</p>\", \"DisplayOrder\": 5}");
		openLink("dd-designwest://100/item/405");
		// The description is wrapped in a page with an XML declaration, and text naming a .pdf
		// stays plain with no link added.
		assertTrue(webPage(), webPage().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>")
				&& webPage().contains("<body><p>Our catalog.pdf is at the desk.</p></body>"));
	}

	/** The host opens an app link (from a notification, mail or web page). */
	private void openLink(String link) {
		host.launch(LinkHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	private String string(int id) {
		return host.top().getString(id);
	}

	private static JsonObject events() {
		return BackendServer.state().getAsJsonObject("Events").getAsJsonObject(BackendServer.CURRENT_EVENT_ID);
	}

	/**
	 * Only the first favourite matching this user and item counts. A missing IsDisabled means the
	 * favourite is active.
	 */
	private static boolean isFavourite(String itemId) {
		for (JsonElement e : events().getAsJsonArray("Favorites")) {
			JsonObject f = e.getAsJsonObject();
			if (BackendServer.USER_ID.equals(f.get("UserId").getAsString()) && itemId.equals(f.get("ItemId").getAsString())) {
				return !f.has("IsDisabled") || !f.get("IsDisabled").getAsBoolean();
			}
		}
		return false;
	}

	/** Whether the user's information request of the item is withdrawn ("true"), standing ("false"), or none. */
	private static String lead(String itemId) {
		// Leads without a $RequesterId are skipped. IsDisabled comes back in its string form, and
		// null means the user has no lead for the item.
		for (JsonElement e : events().getAsJsonArray("Leads")) {
			JsonObject l = e.getAsJsonObject();
			if (l.has("$RequesterId") && BackendServer.USER_ID.equals(l.get("$RequesterId").getAsString())
					&& itemId.equals(l.get("$ItemId").getAsString())) {
				return l.get("IsDisabled").getAsString();
			}
		}
		return null;
	}
}
