/*
 * Follows and unfollows other users from three places (a row in People, a profile screen and a
 * following card in the feed) and checks both what the screen shows and the server's following
 * list from backendFollowing. The Friends pane holds tabbed pages, 0 for followers and 1 for
 * following, found by the tab fragment's tag; a page may not exist or have a view yet, so its
 * checks return false and are polled with host.until. clickIn finds a text and clicks the nearest
 * clickable ancestor or, inside a list, the row through its AdapterView.
 */
package me.welretor.people;

import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;

import me.welretor.Host;
import me.welretor.R;
import me.welretor.ui.BaseTabsFragment;
import me.welretor.ui.ConnectionsTabFragment;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Connections: follow and unfollow from a users row, a profile and a following card; followers and following. */
public class ConnectionsTest extends PeopleTestCase {

	@Test
	public void followingFromARowShowsInFollowingAndTheProfileUnfollows() {
		startSignedIn();
		openMicroapp("People");
		waitFor("Carla Connor");
		rowWith("Carla Connor").findViewById(R.id.user_list_item_follow_button).performClick();
		host.settle();
		// 704 was already followed; the row's button adds Carla, 705.
		assertEquals("[704, 705]", backendFollowing(BackendServer.USER_ID).toString());

		// the friends screen has its own title, not the people's groups
		openMicroapp("Friends");
		assertTrue(pane() instanceof ConnectionsTabFragment);
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD,
				((SherlockFragmentActivity) host.top()).getSupportActionBar().getNavigationMode());
		// The pages load after the screen opens, so the test polls until Carla appears among the
		// followers.
		host.until(() -> pageShows(0, "Carla Connor"));
		// Ben follows the user back and Sam does not, so only Ben shares the followers page with
		// Carla.
		assertTrue(pageShows(0, "Ben Builder") && !pageShows(0, "Sam Speaker"));
		host.tap("Following");
		host.until(() -> pageShows(1, "Sam Speaker"));
		assertTrue(pageShows(1, "Carla Connor") && !pageShows(1, "Ben Builder"));

		clickIn(page(1), "Carla Connor");
		host.top(ProfileDisplayFragmentActivity.class);
		waitFor("Founder at Fibre Works");
		assertEquals("Following", profileAction("Founder at Fibre Works"));
		host.tap("Following");
		assertEquals("Follow", profileAction("Founder at Fibre Works"));
		assertEquals("[704]", backendFollowing(BackendServer.USER_ID).toString());
		host.top().finish();
		host.settle();
		// Back on Friends, the following page reloads; the test polls until Carla is gone.
		host.until(() -> !pageShows(1, "Carla Connor"));
		assertTrue(pageShows(1, "Sam Speaker"));
	}

	@Test
	public void aFailedFollowFromARowShowsTheFollowButtonAgain() {
		startSignedIn();
		openMicroapp("People");
		waitFor("Carla Connor");
		// With the server stopped the follow request fails, and the row must show its button again
		// with the progress spinner hidden.
		BackendServer.stop();
		rowWith("Carla Connor").findViewById(R.id.user_list_item_follow_button).performClick();
		host.settle();
		assertEquals(View.VISIBLE, rowWith("Carla Connor").findViewById(R.id.user_list_item_follow_button).getVisibility());
		assertEquals(View.GONE, rowWith("Carla Connor").findViewById(R.id.user_list_item_follow_button_progress).getVisibility());
	}

	@Test
	public void aFollowingCardFollowsAndUnfollows() {
		// The exhibitor account's feed holds the card about Carla following Anna.
		startSignedIn(BackendServer.EXHIBITOR_EMAIL, BackendServer.EXHIBITOR_PASSWORD);
		String card = "Carla C. is now following Anna Attendee 2 followers";
		scrollTo(card);
		clickIn(rowWith(card), "Follow");
		// Following from the card stores Anna, 701, for the exhibitor.
		assertEquals("[701]", backendFollowing(BackendServer.EXHIBITOR_ID).toString());

		scrollTo(card);
		clickIn(rowWith(card), "Following");
		assertEquals("[]", backendFollowing(BackendServer.EXHIBITOR_ID).toString());
		scrollTo(card);
		// After unfollowing, the card must offer Follow again.
		assertNotNull(Host.describe(host.top()), Host.find(rowWith(card), "Follow"));
	}

	/** The view of a page (0 followers, 1 following) of the connections tabs in the pane. */
	private View page(int index) {
		// Null when the tab's fragment has not been created or its view is gone.
		Fragment page = pane().getChildFragmentManager().findFragmentByTag(BaseTabsFragment.makeFragmentName(index));
		return page == null ? null : page.getView();
	}

	private boolean pageShows(int index, String text) {
		View page = page(index);
		return page != null && Host.find(page, text) != null;
	}

	/** Clicks the nearest clickable view holding the text inside the given view (a row, a card), then runs the app. */
	private void clickIn(View within, String text) {
		View v = Host.find(within, text);
		// List rows usually are not clickable views themselves; the climb stops at the row whose
		// parent is an AdapterView.
		while (!v.isClickable() && !(v.getParent() instanceof android.widget.AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.isClickable()) {
			v.performClick();
		} else {
			// A list row is clicked through its list with its position and item id, as a real tap
			// would arrive.
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		}
		host.settle();
	}
}
