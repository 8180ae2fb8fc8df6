/*
 * The tests drive the drawer's rows and dock buttons and take the shown activity or pane as what
 * opened. ATTENDEE_GRID serves as the expected order of rows and as the list of entries to open,
 * with an optional text for host.until to wait for. For each entry, the top activity is compared
 * before and after: if it is unchanged, the entry swapped the main activity's pane, and if not,
 * the new activity is closed before the next entry. The exhibitor test checks that the extra Leads
 * row shifts later rows without breaking what they open.
 */
package me.welretor.feed;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import me.welretor.R;
import me.welretor.api.model.Grid;
import me.welretor.ui.AboutFragment;
import me.welretor.ui.ActivityFeedFragment;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.BadgesFragment;
import me.welretor.ui.ConnectionsTabFragment;
import me.welretor.ui.LeaderBoardFragment;
import me.welretor.ui.MicroAppErrorFragment;
import me.welretor.ui.PreferencesActivity;
import me.welretor.ui.ProfileFragment;
import me.welretor.ui.QRCodeActivity;
import me.welretor.ui.SurveyListFragment;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.VenueMapFragment;
import me.welretor.ui.WebPhotoFragment;
import me.welretor.ui.WebSiteFragment;
import me.welretor.ui.agenda.AgendaViewFragment;
import me.welretor.ui.agenda.details.SessionFragment;
import me.welretor.ui.bookmarks.BookmarksListFragment;
import me.welretor.ui.exhibitor.ExhibitorTabPagerFragment;
import me.welretor.ui.itemlists.BaseItemsListFragment;
import me.welretor.ui.itemlists.CUsersListFragment;
import me.welretor.ui.itemlists.FileLinksListFragment;
import me.welretor.ui.itemlists.SubjectListFragment;
import me.welretor.ui.phone.LeadListFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the main screen's drawer (profile header, microapps with their icons, quick-action dock) and its picks. */
public class DrawerTest extends FeedTestCase {

	/**
	 * Each entry of the seed grid an attendee sees, in order, with the screen (activity or pane) it opens and a
	 * text it shows; the last one's route names no microapp.
	 */
	private static final Object[][] ATTENDEE_GRID = {
			{ "Activity", ActivityFeedFragment.class, "Take the survey" },
			{ "Agenda", AgendaViewFragment.class, "Opening Keynote: Designing for Everyone" },
			{ "Speakers", BaseItemsListFragment.class, "Priya Patel" },
			{ "Exhibitors", ExhibitorTabPagerFragment.class, "Acme Robotics" },
			{ "Sponsors", BaseItemsListFragment.class, "Nimbus Cloud" },
			{ "People", CUsersListFragment.class, "Ben Builder" },
			{ "Badges", BadgesFragment.class, "Early bird" },
			{ "Topics", SubjectListFragment.class, "Design topics" },
			{ "My Favorites", BookmarksListFragment.class, null },
			{ "Friends", ConnectionsTabFragment.class, "Followers" },
			{ "Documents", FileLinksListFragment.class, "Event guide" },
			{ "About", AboutFragment.class, null },
			{ "Settings", PreferencesActivity.class, "Log out" },
			{ "Profile", ProfileFragment.class, "UX Designer at Pixel & Co" },
			{ "Venue", WebSiteFragment.class, null },
			{ "Scan badge", QRCodeActivity.class, null },
			{ "Keynote", SessionFragment.class, "Main Hall" },
			{ "Check in", UpdateFragmentActivity.class, null },
			{ "Leaderboard", LeaderBoardFragment.class, "Sam Speaker" },
			{ "Surveys", SurveyListFragment.class, "Event feedback" },
			{ "Map", VenueMapFragment.class, null },
			{ "Photos", WebPhotoFragment.class, null },
			{ "Retired", MicroAppErrorFragment.class, null },
	};

	@Test
	public void drawerShowsProfileMicroappsDockAndEveryEntryOpensWhatItNames() {
		Activity main = startSignedIn();
		host.top(ActivityFeedFragmentActivity.class);

		// profile header: name, picture (downloaded), unread notifications
		assertEquals("Anna Attendee", text(main, R.id.global_nav_profile_name));
		// The picture is downloaded, so the test waits for the view to turn visible.
		host.until(() -> main.findViewById(R.id.circular_person_view_image).getVisibility() == View.VISIBLE);
		assertEquals("4", text(main, R.id.global_nav_notification_count));

		// the microapps in the grid's order without the leads entry, each with its icon from the asset package
		ListView list = (ListView) main.findViewById(R.id.microapps_navigation_list);
		// The attendee list holds exactly the 23 grid entries, with no leads row.
		assertEquals(ATTENDEE_GRID.length, list.getCount());
		// Only the rows laid out now are checked; with the list at its top, child i is grid entry
		// i.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			assertEquals(ATTENDEE_GRID[i][0], ((TextView) row.findViewById(R.id.microapp_name_textView)).getText().toString());
			assertIcon((ImageView) row.findViewById(R.id.microapp_imageView));
		}

		// the dock holds the first four microapps and slides in once the list scrolls past them
		View dock = main.findViewById(R.id.quick_action_view);
		// The dock stays hidden while the first four rows are on screen.
		assertEquals(View.GONE, dock.getVisibility());
		for (int id : new int[] { R.id.quick_action_1_button, R.id.quick_action_2_button, R.id.quick_action_3_button,
				R.id.quick_action_4_button }) {
			assertIcon((ImageButton) main.findViewById(id));
		}
		// Selecting row 8 scrolls the first four rows out of view, which should show the dock.
		list.setSelection(8);
		host.settle();
		assertEquals(View.VISIBLE, dock.getVisibility());
		// The second dock button is the second microapp, Agenda, which replaces the pane in place.
		click(main.findViewById(R.id.quick_action_2_button));
		assertTrue(pane() instanceof AgendaViewFragment);

		// every entry opens what it names
		for (Object[] entry : ATTENDEE_GRID) {
			Activity before = host.top();
			openFromDrawer((String) entry[0]);
			Activity top = host.top();
			// An unchanged top activity means the entry swapped the main screen's pane, so the
			// pane is what it opened.
			Object screen = top == before ? pane() : top;
			assertTrue(entry[0] + " opened " + screen, ((Class<?>) entry[1]).isInstance(screen));
			if (entry[2] != null) {
				// Waits for the entry's text anywhere in the top window; entries with a null text
				// skip the wait.
				host.until(() -> texts(host.top().getWindow().getDecorView()).contains((String) entry[2]));
			}
			if (screen instanceof MicroAppErrorFragment) {
				WebView page = (WebView) ((ViewGroup) pane().getView()).getChildAt(0);
				// The retired entry's error pane loads a page whose URL carries the unknown route,
				// percent-encoded, as invalidRoute.
				assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("invalidRoute=tt%3A%2F%2Fretired"));
			}
			if (top != before) {
				finish(top);
				host.settle();
				// Closing the opened activity must land back on the same main activity, so the
				// next entry starts from it.
				assertSame(before, host.top());
			}
		}
	}

	@Test
	public void anExhibitorSeesLeadsAndTheEntriesBelowItStillOpenTheirOwnScreens() {
		startSignedIn(BackendServer.EXHIBITOR_EMAIL, BackendServer.EXHIBITOR_PASSWORD);
		ListView list = (ListView) host.top().findViewById(R.id.microapps_navigation_list);
		// The exhibitor sees one row more than an attendee.
		assertEquals(ATTENDEE_GRID.length + 1, list.getCount());
		// Leads sits at position 6, before Badges, so every later row moves down by one.
		assertEquals("Leads", ((Grid) list.getItemAtPosition(6)).getTitle());

		openFromDrawer("Leads");
		host.top(LeadListFragmentActivity.class);
		finish(host.top());
		host.settle();

		openFromDrawer("Badges");
		// Badges, just below Leads, and Photos, near the end, must still open their own panes
		// despite the shift.
		assertTrue(pane() instanceof BadgesFragment);
		openFromDrawer("Photos");
		assertTrue(pane() instanceof WebPhotoFragment);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void assertIcon(ImageView view) {
		// Icons load asynchronously; the drawable becomes a BitmapDrawable only once its image has
		// arrived.
		host.until(() -> view.getDrawable() instanceof BitmapDrawable);
		assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
	}
}
