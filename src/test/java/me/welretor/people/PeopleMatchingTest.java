package me.welretor.people;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;

import me.welretor.Host;
import me.welretor.PeopleMatchingActivity;
import me.welretor.R;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.PeopleMatchingFragment;
import me.welretor.ui.itemlists.CUsersListFragment;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** People matching: the groups one picks (from a user-group card or the People microapp) give one's matches. */
public class PeopleMatchingTest extends PeopleTestCase {

	@Test
	public void groupsPickedFromTheCardAndThePeopleMicroappAreStoredAndGiveTheMatches() {
		// Enabled on the backend before the sign-in, so the card and the picker appear.
		BackendServer.setEventSetting(BackendServer.CURRENT_EVENT_ID, "EnablePeopleMatching", "true");
		startSignedIn();

		// Ben's "is interested in" card: Anna's own groups, Designers, come checked; she drops it
		scrollTo("View your matches");
		host.tap("View your matches");
		PeopleMatchingActivity matching = host.top(PeopleMatchingActivity.class);
		// The group row's parent is the list of groups, whose checks are kept per position.
		ListView groups = (ListView) Host.find(matching.getWindow().getDecorView(), "Designers").getParent();
		// Only Designers, Anna's own group, starts checked.
		assertEquals("[true, false, false]", "[" + groups.isItemChecked(0) + ", " + groups.isItemChecked(1) + ", "
				+ groups.isItemChecked(2) + "]");
		// turning the device keeps one list of groups
		matching = (PeopleMatchingActivity) host.rotate();
		// After the rotation the fragment must not be added to the container a second time: one
		// child means one list.
		assertEquals(1, ((ViewGroup) matching.findViewById(R.id.main_fragment)).getChildCount());
		// Unchecks Designers and leaves no group picked.
		host.tap("Designers");
		host.tap("Next");
		host.top(ActivityFeedFragmentActivity.class);
		// Next stores the empty choice on the backend.
		assertEquals("[]", backendUser(BackendServer.USER_ID).get("UserGroups").toString());

		// without a group, the People microapp asks for them first, then shows the matches
		openMicroapp("People");
		// With no group stored, the pane is the group picker, not the users list.
		assertTrue(pane() instanceof PeopleMatchingFragment);
		host.tap("Founders");
		host.tap("Next");
		assertTrue(pane() instanceof CUsersListFragment);
		// Founders is stored as group 23.
		assertEquals("[23]", backendUser(BackendServer.USER_ID).get("UserGroups").toString());
		waitFor("Sam Speaker");
		assertTrue(Host.texts(host.top()), shows("Carla Connor") && !shows("Ben Builder"));
	}
}
