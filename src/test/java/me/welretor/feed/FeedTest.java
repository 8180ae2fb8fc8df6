/*
 * Each test signs in the seed user and drives the feed through the list's rows, card buttons,
 * menus and dialogs. Outcomes are checked on three sides: the cards' texts, the stub server's
 * state through live() and activity(), and, for paging, the local content provider. Posts made
 * straight through ServerApi stand for activity from elsewhere, which only a refresh brings into
 * the list. menuIds reads the screen's options menu by reflection, because the assertions need its
 * item ids in order.
 */
package me.welretor.feed;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welretor.Host;
import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.requests.CheckinPost;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.ui.ActivityFeedFragment;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.ActivityInfoExpandedFragmentActivity;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the activity feed (global, a user's, an item's), its cards, paging, refresh and check-in actions. */
public class FeedTest extends FeedTestCase {

	@Test
	public void theGlobalFeedShowsEveryKindOfCardPagesBackAndReloads() throws Exception {
		startSignedIn();
		ActivityFeedFragment feed = (ActivityFeedFragment) pane();
		ListView list = list(feed);
		// The list holds one row more than its cards (20 cards make 21 rows), so a count above 1
		// means cards have arrived.
		host.until(() -> list.getCount() > 1);
		assertEquals(View.GONE, feed.getView().findViewById(R.id.base_list_empty_text).getVisibility());
		String cards = cards(list);
		for (String card : new String[] { "Take the survey", "Sam S. added 3 sessions to their agenda",
				"Carla C. is now following Anna Attendee", "Opening Keynote: Designing for Everyone is trending",
				"Carla C. bookmarked Acme Robotics", "Ben B. rated Opening Keynote: Designing for Everyone 4 stars",
				"Ben B. is interested in Engineers", "Coffee at the lounge, come say hi.", "Front row for the keynote!" }) {
			assertTrue(card + " in\n" + cards, cards.contains(card));
		}
		assertEquals(View.GONE, feed.getView().findViewById(R.id.base_list_empty_text).getVisibility());

		// more posts than a page holds (made elsewhere, say on another device): a refresh shows the newest page,
		// scrolling to its end pages back
		for (int i = 1; i <= 11; i++) {
			CheckinPost post = new CheckinPost();
			post.setNotes("Update " + i);
			// Posts go straight through the API, not the UI, so the list does not show them until
			// a refresh.
			ServerApi.checkin(post);
		}
		// Back at the top before refreshing, so the first child is the newest card.
		list.setSelection(0);
		menu(feed, R.id.menu_refresh);
		host.until(() -> texts(list.getChildAt(0)).contains("Update 11"));
		// A refresh loads one page of 20 cards, plus the extra row.
		assertEquals(20 + 1, list.getCount());
		cards = cards(list);
		assertTrue(cards, cards.contains("Front row for the keynote!"));
		// Reading the cards reached the end of the list, which paged back by one more card: 21
		// cards plus the extra row.
		assertEquals(21 + 1, list.getCount());
		Cursor stored = host.app().getContentResolver().query(ActivityGroupTable.CONTENT_URI,
				UtilCursor.IActivityGroupsQuery.PROJECTION, null, null, null);
		// The local store holds one activity group per card loaded, 21.
		assertEquals(21, stored.getCount());
		stored.close();
		// The extra row at the end of the list is present but hidden.
		assertEquals(View.GONE, list.getChildAt(list.getChildCount() - 1).getVisibility());
	}

	@Test
	public void onACheckinOneLikesUnlikesCommentsAndDeletesOnlyOnesOwn() {
		startSignedIn();
		ListView list = list(pane());

		// like and unlike Ben's post from its card
		click(card(list, "Coffee at the lounge, come say hi.").findViewById(R.id.like_button_container));
		// Waits until the card lists "You" among those who like it.
		host.until(() -> texts(card(list, "Coffee at the lounge")).contains("You"));
		assertEquals(1, live("Likes", "CHK-5002"));
		click(card(list, "Coffee at the lounge").findViewById(R.id.like_button_container));
		host.until(() -> !texts(card(list, "Coffee at the lounge")).contains("You"));
		assertEquals(0, live("Likes", "CHK-5002"));

		// comment on it from its screen, which offers no delete on someone else's post
		click(card(list, "Coffee at the lounge").findViewById(R.id.comment_button_container));
		CheckinCommentsFragmentActivity comments = host.top(CheckinCommentsFragmentActivity.class);
		// On someone else's post the comments screen offers only Like.
		assertEquals(Arrays.asList(R.id.menu_like), menuIds(comments));
		type(R.id.comments_editText, "See you there!");
		click(comments.findViewById(R.id.comments_send_button));
		host.until(() -> Host.texts(comments).contains("See you there!"));
		assertEquals(1, live("Comments", "CHK-5002"));
		finish(comments);
		host.until(() -> texts(card(list, "Coffee at the lounge")).contains("See you there!"));

		// delete one's own post
		tapCard(list, "Front row for the keynote!");
		CheckinCommentsFragmentActivity own = host.top(CheckinCommentsFragmentActivity.class);
		// On one's own post, Delete comes before Like.
		assertEquals(Arrays.asList(R.id.menu_delete, R.id.menu_like), menuIds(own));
		menu(own.getSupportFragmentManager().findFragmentById(R.id.root_container), R.id.menu_delete);
		// Deleting asks for confirmation; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		host.top(ActivityFeedFragmentActivity.class);
		assertFalse(cards(list).contains("Front row for the keynote!"));
		// The server keeps the deleted post and marks it IsDisabled.
		assertTrue(activity("CHK-5001").get("IsDisabled").getAsBoolean());
	}

	@Test
	public void aGroupOpensExpandedAndAUsersAndAnItemsFeedShowOnlyTheirOwn() throws Exception {
		Activity main = startSignedIn();

		// a group's card opens expanded with all of its activities
		click(card(list(pane()), "Sam S. added 3 sessions to their agenda").findViewById(R.id.activity_more_button));
		String expanded = Host.texts(host.top(ActivityInfoExpandedFragmentActivity.class));
		for (String session : new String[] { "Scaling Design Systems", "Hardware Startups Panel", "Accessible Interfaces Workshop" }) {
			assertTrue(expanded, expanded.contains(session));
		}
		finish(host.top());
		host.settle();

		// the signed-in user's feed, from the drawer's profile header
		click(main.findViewById(R.id.global_nav_profile_container));
		host.top(ProfileDisplayFragmentActivity.class);
		String cards = cards(list(pane()));
		assertTrue(cards, cards.contains("Front row for the keynote!") && cards.contains("Anna A. added Prototyping with Paper and Code"));
		// Posts by other users and the survey card are not in one's own feed.
		assertFalse(cards, cards.contains("Coffee at the lounge") || cards.contains("Take the survey"));
		finish(host.top());
		host.settle();

		// an item's feed: the map's page reports a click on a place, the item opens, its Activity tab shows its feed
		openFromDrawer("Map");
		// The map page talks to the app through the JavaScript interface named AndroidMapHandler;
		// the test fetches that object from the WebView's shadow.
		Object page = shadowOf((WebView) ((ViewGroup) pane().getView()).getChildAt(0)).getJavascriptInterface("AndroidMapHandler");
		Method click = page.getClass().getMethod("click", int.class);
		// setAccessible lets the reflective call work even if the handler's class is not public.
		click.setAccessible(true);
		// Calls click(301) as the page would on a click on place 301, which opens that item's
		// details.
		click.invoke(page, 301);
		host.settle();
		host.tap("Activity");
		cards = Host.texts(host.top(ItemDetailsFragmentActivity.class));
		assertTrue(cards, cards.contains("Carla C. bookmarked Acme Robotics"));
		assertFalse(cards, cards.contains("Take the survey"));
		finish(host.top());
		host.settle();

		// a user with no activity: the feed says so
		openFromDrawer("Leaderboard");
		host.tap("Eva Exhibitor");
		host.top(ProfileDisplayFragmentActivity.class);
		// The leaderboard user with no activity gets an empty feed, with its empty text shown.
		assertEquals(View.VISIBLE, pane().getView().findViewById(R.id.base_list_empty_text).getVisibility());
	}

	/** The live likes or comments the seed user has on an activity, at the server. */
	private static int live(String kind, String activityId) {
		// Counts the entries in the event's array with this activity id and the seed user's id;
		// each entry must carry IsDisabled, which is read directly.
		int n = 0;
		for (JsonElement e : event().getAsJsonArray(kind)) {
			JsonObject o = e.getAsJsonObject();
			if (activityId.equals(o.get("ActivityId").getAsString()) && BackendServer.USER_ID.equals(o.get("UserId").getAsString())
					&& !o.get("IsDisabled").getAsBoolean()) {
				n++;
			}
		}
		return n;
	}

	/** The ids of the options menu the screen shows. */
	private static List<Integer> menuIds(Activity a) {
		try {
			// mOptionsMenu is declared on BaseFragmentActivity, so the field is looked up there
			// whatever the screen's own class is.
			Field f = BaseFragmentActivity.class.getDeclaredField("mOptionsMenu");
			f.setAccessible(true);
			Menu menu = (Menu) f.get(a);
			List<Integer> ids = new ArrayList<Integer>();
			// Ids come in the menu's item order, which the assertions compare as given.
			for (int i = 0; i < menu.size(); i++) {
				ids.add(menu.getItem(i).getItemId());
			}
			return ids;
		} catch (ReflectiveOperationException e) {
			// Reflection failures are rethrown unchecked so the helper needs no throws clause.
			throw new RuntimeException(e);
		}
	}
}
