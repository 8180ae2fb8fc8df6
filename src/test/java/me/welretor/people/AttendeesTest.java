/*
 * Runs the People microapp against the stubbed backend as the signed-in user and checks the names
 * the top screen shows after each step. The first test moves the list navigation from matches to
 * one group and then to all, and opens a profile from a row. The second stops the backend before
 * opening the microapp, to get an error text in place of the loading text. The third searches by
 * name. The checks go through shows, which counts a name only when it is a whole field of the
 * screen text.
 */
package me.welretor.people;

import org.junit.Test;

import me.welretor.Host;
import me.welretor.R;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.phone.UsersFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Attendees: the users list's list navigation (matches, one group, all), search by name, a row's profile. */
public class AttendeesTest extends PeopleTestCase {

	@Test
	public void theListNavigationShowsMatchesAGroupAndAllAndARowOpensTheProfile() {
		// Set before startSignedIn, so the backend already holds this setting when the app signs
		// in and syncs.
		BackendServer.setEventSetting(BackendServer.CURRENT_EVENT_ID, "EnableSearchAllUsers", "false");
		startSignedIn();
		openMicroapp("People");

		// Anna is a designer: her matches are the other designers
		waitFor("Carla Connor");
		// Host.texts is the assertion message, so a failure prints the whole screen text.
		assertTrue(Host.texts(host.top()), shows("Ben Builder") && !shows("Sam Speaker") && !shows("Eva Exhibitor"));

		// navigateTo fails with an AssertionError if the list navigation has no entry with this
		// title.
		navigateTo("Founders");
		// The test waits for a name that only the new view adds before it asserts, because the
		// list fills again after the navigation changes.
		waitFor("Sam Speaker");
		assertTrue(Host.texts(host.top()), shows("Carla Connor") && !shows("Ben Builder") && !shows("Anna Attendee"));

		navigateTo("All");
		waitFor("Eva Exhibitor");
		assertTrue(Host.texts(host.top()), shows("Anna Attendee") && shows("Ben Builder") && shows("Sam Speaker"));

		host.tap("Sam Speaker");
		host.top(ProfileDisplayFragmentActivity.class);
		waitFor("Design Director at Studio North");
	}

	@Test
	public void aFailedSyncShowsTheNetworkErrorInsteadOfLoadingForever() {
		startSignedIn();
		// The backend is stopped after sign-in, so the only sync that fails is the People one.
		BackendServer.stop();
		openMicroapp("People");
		waitFor("Waiting for network");
		// The loading text is read from resources, so this check follows the app's own string.
		assertFalse(Host.texts(host.top()), shows(host.top().getString(R.string.loading)));
	}

	@Test
	public void searchFindsAttendeesByName() {
		startSignedIn();
		openMicroapp("People");
		pickMenu(R.id.menu_search);
		host.search("carla");

		host.top(UsersFragmentActivity.class);
		waitFor("Carla Connor");
		assertFalse(Host.texts(host.top()), shows("Sam Speaker"));
		host.tap("Carla Connor");
		host.top(ProfileDisplayFragmentActivity.class);
		waitFor("Founder at Fibre Works");
	}
}
