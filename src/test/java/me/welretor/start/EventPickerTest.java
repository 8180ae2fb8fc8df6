/*
 * Covers the event picker reached from Settings: switching to the past event, and logging out. The
 * tests read local state, such as the user's agenda items and the push registration id. They also
 * read the state the backend recorded, so they cover both the app's database and what reached the
 * server. The switch test checks that the picker lists upcoming events before past events. It then
 * checks that list 31 holds the new event's items and that list 11 no longer yields the keynote.
 */
package me.welretor.start;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.google.gson.JsonObject;

import org.junit.Test;

import me.welretor.EventConfigManager;
import me.welretor.Host;
import me.welretor.R;
import me.welretor.SignInEventPickerActivity;
import me.welretor.SigninEnterEmailActivity;
import me.welretor.StateManager;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.TTUrlFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Choosing and switching the event (config, assets, data and user dumps, push), and logging out from the picker. */
public class EventPickerTest extends StartTestCase {

	private static final String KEYNOTE = "Opening Keynote: Designing for Everyone";

	@Test
	public void switchingToThePastEventOpensItsStartPage() {
		startSignedIn();
		// the user dump: the user's own agenda
		assertTrue(itemNames(ItemTable.buildAllUserAgendaUri()).contains("Prototyping with Paper and Code"));
		// A push registration id must exist after sign-in, because the logout test expects it to
		// be sent as DeviceId.
		assertFalse(StateManager.getPushRegistrationId(host.app()).isEmpty());

		openFromDrawer("Settings");
		host.tap(host.top().getString(R.string.choose_event));
		String texts = Host.texts(host.top(SignInEventPickerActivity.class));
		// matches must cover the whole text, hence the leading and trailing .*; the pattern fixes
		// the order of the two sections.
		assertTrue(texts, texts.matches(".*Upcoming events \\| DesignWest Summit .*Past events \\| DesignWest Winter Meetup .*"));
		host.tap("DesignWest Winter Meetup");

		// the config names its agenda as start page
		assertTrue(Host.texts(host.top(TTUrlFragmentActivity.class)).contains("Winter Welcome"));
		assertEquals(BackendServer.PAST_EVENT_ID, EventConfigManager.getInstance(host.app()).getEventConfig().getId());
		assertTrue(itemNames(itemsOfList("31")).contains("Sketching Together"));
		assertFalse(itemNames(itemsOfList("11")).contains(KEYNOTE));
	}

	@Test
	public void loggingOutFromThePickerSignsOut() {
		startSignedIn();
		// The id is read while signed in, before the logout it is later compared against.
		String pushId = StateManager.getPushRegistrationId(host.app());
		openFromDrawer("Settings");
		host.tap(host.top().getString(R.string.choose_event));
		SignInEventPickerActivity picker = host.top(SignInEventPickerActivity.class);
		// The logout menu item is built by hand and handed to the picker, as the action bar would
		// do.
		picker.onOptionsItemSelected(new ActionMenuItem(picker, 0, R.id.menu_logout, 0, 0, null));
		confirm();

		host.top(SigninEnterEmailActivity.class);
		assertNull(StateManager.getGlobalUser(host.app()));
		assertFalse(StateManager.isLoggedIn(host.app()));
		// The test takes the first entry of the backend's Logouts, so at least one logout must
		// have been recorded.
		JsonObject logout = BackendServer.state().getAsJsonArray("Logouts").get(0).getAsJsonObject();
		assertEquals(BackendServer.USER_ID, logout.get("UserId").getAsString());
		assertEquals(pushId, logout.get("DeviceId").getAsString());
	}
}
