/*
 * Checks the in-app notification list that opens from the count on the drawer header. The tests
 * cover tapping an entry, clear all, the support line and a badge notification raised by a
 * check-in. Read state is checked in three places: the count on the drawer header, the $ReadBy
 * marks on the server (readOnServer) and the hidden flag in the app's notifications provider
 * (hiddenInProvider). The seed data starts with four unread notifications.
 */
package me.welretor.notify;

import android.app.Activity;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.helpshift.Helpshift;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.welretor.Host;
import me.welretor.R;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.notifications.NotificationFragment;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** In-app notifications: the list the drawer header's count opens, read marks, "clear all", the support line. */
public class NotificationListTest extends NotifyTestCase {

	@Test
	public void tappingANotificationMarksItReadAndOpensItsTarget() {
		Activity main = startSignedIn();
		assertEquals("4", count(main));
		Activity screen = openNotifications();
		String texts = Host.texts(screen);
		assertTrue(texts, texts.contains("Carla Connor wants to connect"));
		assertTrue(texts, texts.contains("Sam Speaker commented on your post"));
		assertTrue(texts, texts.contains("Sam Speaker Welcome to DesignWest Summit!"));

		// Tapping marks only N-1 read, both on the server and in the provider, and opens the post
		// it is about.
		host.tap("Ben Builder likes your post");
		CheckinCommentsFragmentActivity checkin = host.top(CheckinCommentsFragmentActivity.class);
		assertTrue(Host.describe(checkin), Host.texts(checkin).contains("Front row for the keynote!"));
		assertEquals(Collections.singletonList("N-1"), readOnServer());
		assertEquals(Collections.singletonList("N-1"), hiddenInProvider());

		checkin.finish();
		// Back on the main screen, the count has dropped from 4 to 3.
		host.settle();
		assertEquals("3", count(host.top()));
	}

	@Test
	public void clearAllMarksEveryNotificationRead() {
		startSignedIn();
		SherlockFragmentActivity screen = (SherlockFragmentActivity) openNotifications();
		RoboMenu menu = new RoboMenu(screen);
		// The options menu is built as the framework would: created, then prepared, so clear all's
		// visibility reflects the screen's state.
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem clearAll = menu.findItem(R.id.menu_clear_all);
		assertTrue(clearAll.isVisible());

		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, clearAll);
		host.settle();
		// All four notifications are now read on both sides.
		assertEquals(4, readOnServer().size());
		assertEquals(4, hiddenInProvider().size());
		// Checked on the notification screen itself, whose header shares the same count view id.
		assertEquals("0", count(screen));
	}

	@Test
	public void theSupportLineShowsUnreadSupportMessagesAndOpensTheConversation() {
		startSignedIn();
		// The finally block resets the count to 0, so later tests see no support messages.
		Helpshift.setNotificationCount(2);
		try {
			int shown = Helpshift.getConversationsShown();
			openNotifications();
			host.tap("2 new support messages");
			// Tapping the line opens exactly one more support conversation.
			assertEquals(shown + 1, Helpshift.getConversationsShown());
		} finally {
			Helpshift.setNotificationCount(0);
		}
	}

	@Test
	public void aBadgeEarnedByACheckinShowsItsMessage() {
		startSignedIn(BackendServer.EXHIBITOR_EMAIL, BackendServer.EXHIBITOR_PASSWORD);
		// the exhibitor's first check-in earns a badge, which the server notifies
		postUpdate((UpdateFragmentActivity) openMicroapp("Check in"), "At the summit!");

		// Starts the app again so the list is read after the server holds the badge notification.
		launch();
		Activity screen = openNotifications();
		String badge = "Message from DesignWest Summit You earned the badge \"First check-in\".";
		assertTrue(Host.texts(screen), Host.texts(screen).contains(badge));
		host.tap(badge);
		host.top(ProfileDisplayFragmentActivity.class);
	}

	/** Opens the notifications from the count on the drawer's profile header. */
	private Activity openNotifications() {
		Activity main = host.top();
		// The count on the header is also the button that opens the list.
		main.findViewById(R.id.global_nav_notification_count).performClick();
		host.settle();
		Activity screen = host.top();
		// A NotificationFragment in the root container shows the list really opened.
		assertTrue(((SherlockFragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.root_container) instanceof NotificationFragment);
		return screen;
	}

	private static String count(Activity screen) {
		// The count as the header shows it, a string such as "4".
		return ((android.widget.TextView) screen.findViewById(R.id.global_nav_notification_count)).getText().toString();
	}

	/** The ids of the seed user's notifications the server has as read. */
	private static List<String> readOnServer() {
		List<String> ids = new ArrayList<String>();
		for (JsonElement e : BackendServer.state().getAsJsonObject("Events").getAsJsonObject(BackendServer.CURRENT_EVENT_ID)
				.getAsJsonArray("Notifications")) {
			JsonObject n = e.getAsJsonObject();
			// The $ReadBy JSON text is searched for the user id in quotes, so an id "1" does not
			// match a reader "12".
			if (n.has("$ReadBy") && n.get("$ReadBy").toString().contains("\"" + BackendServer.USER_ID + "\"")) {
				ids.add(n.get("Id").getAsString());
			}
		}
		return ids;
	}

	/** The ids of the notifications the app's provider has as read. */
	private List<String> hiddenInProvider() {
		List<String> ids = new ArrayList<String>();
		// The columns are qualified with the table name: index 0 is the notification id and index
		// 1 the hidden flag.
		Cursor c = host.app().getContentResolver().query(NotificationsTable.CONTENT_URI,
				new String[] { "notifications.notification_id", "notifications.notification_is_hidden" }, null, null, null);
		try {
			while (c.moveToNext()) {
				// A flag of 1 means the notification is hidden, which is how the provider marks it
				// read.
				if (c.getInt(1) == 1) {
					ids.add(c.getString(0));
				}
			}
		} finally {
			// Closes the cursor even when a row read throws.
			c.close();
		}
		return ids;
	}
}
