package me.welretor.people;

import org.junit.Test;

import me.welretor.Host;
import me.welretor.ui.BadgesFragment;
import me.welretor.ui.phone.BadgeFragmentActivity;

import static org.junit.Assert.assertTrue;

/** Badges: the acquired ones, then the locked ones; a badge opens its details. */
public class BadgesTest extends PeopleTestCase {

	@Test
	public void acquiredBadgesComeBeforeTheLockedOnesAndABadgeOpensItsDetails() {
		startSignedIn();
		openMicroapp("Badges");
		// The Badges microapp puts its list straight into the pane, not on a screen of its own.
		assertTrue(pane() instanceof BadgesFragment);
		// Critic is the last badge, so once it shows, the whole list has loaded.
		waitFor("Critic");
		// Anna has the first check-in and the early bird; the other two are still locked
		assertTrue(Host.texts(host.top()), Host.texts(host.top()).contains("First check-in | You checked in for the first time. "
				+ "| Early bird | You joined before the doors opened. | Social butterfly | You checked in three times. "
				+ "| Critic | You rated a session."));

		// A tap opens the badge on its own screen, which repeats its description.
		host.tap("Critic");
		host.top(BadgeFragmentActivity.class);
		waitFor("You rated a session.");
		assertTrue(Host.texts(host.top()), shows("Critic"));
	}
}
