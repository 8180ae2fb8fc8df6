/*
 * Walks through profile screens as the signed-in user. The first test opens her own profile from
 * the Profile microapp and from the drawer header, and each shows Edit profile as the header's
 * button. The second test reaches another user's profile from the leaderboard and opens its
 * Followers and Badges links. It finishes each pushed screen and settles before the next tap, so
 * the profile is on top again. Feed entries are found with scrollTo, which fails with an
 * AssertionError when no row holds the text.
 */
package me.welretor.people;

import org.junit.Test;

import me.welretor.Host;
import me.welretor.R;
import me.welretor.ui.ProfileFragment;
import me.welretor.ui.phone.BadgesFragmentActivity;
import me.welretor.ui.phone.ConnectionsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Profiles: one's own (the profile microapp, the drawer header) and another user's, with links and the feed. */
public class ProfileTest extends PeopleTestCase {

	@Test
	public void ownProfileFromTheMicroappAndTheDrawerHeaderShowsTheUserAndTheirFeed() {
		startSignedIn();
		openMicroapp("Profile");
		assertTrue(pane() instanceof ProfileFragment);
		waitFor("UX Designer at Pixel & Co");
		assertTrue(Host.texts(host.top()), shows("Anna Attendee"));
		assertEquals("Edit profile", profileAction("UX Designer at Pixel & Co"));
		// scrollTo steps the selection through every row, so an entry below the first screenful is
		// still found.
		scrollTo("Anna A. added Prototyping with Paper and Code to their agenda");
		scrollTo("at Opening Keynote: Designing for Everyone");

		// The drawer's profile container is clicked directly. This opens the profile in its own
		// screen instead of in the pane.
		openDrawer().findViewById(R.id.global_nav_profile_container).performClick();
		host.settle();
		host.top(ProfileDisplayFragmentActivity.class);
		waitFor("UX Designer at Pixel & Co");
		assertEquals("Edit profile", profileAction("UX Designer at Pixel & Co"));
	}

	@Test
	public void anotherUsersProfileShowsTheFollowStateAndLinksToTheirConnectionsAndBadges() {
		startSignedIn();
		openMicroapp("Leaderboard");
		waitFor("Sam Speaker");
		host.tap("Sam Speaker");
		host.top(ProfileDisplayFragmentActivity.class);
		waitFor("Design Director at Studio North");
		// Anna follows Sam
		assertEquals("Following", profileAction("Design Director at Studio North"));

		host.tap("Followers");
		host.top(ConnectionsFragmentActivity.class);
		waitFor("Anna Attendee");
		// finish and then settle pop back to the profile before the Badges tap.
		host.top().finish();
		host.settle();

		host.tap("Badges");
		host.top(BadgesFragmentActivity.class);
		// Sam has none yet: all four are locked
		waitFor("Critic");
		// The expected text puts the locked badges one after another in this order.
		assertTrue(Host.texts(host.top()), Host.texts(host.top()).contains(
				"First check-in | You checked in for the first time. | Social butterfly | You checked in three times. | Early bird"));
		host.top().finish();
		host.settle();

		scrollTo("Sam S. added 3 sessions to their agenda");
	}
}
