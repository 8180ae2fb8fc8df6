/*
 * Opens the leaderboard as the first user and compares the screen text with the expected ranking
 * by score, where each row reads as name, title and score. It then checks that only the signed-in
 * user's name is drawn in the app's primary colour. Last, it narrows the board to one group
 * through the list navigation.
 */
package me.welretor.people;

import android.widget.TextView;

import org.junit.Test;

import me.welretor.Host;
import me.welretor.ui.util.UIUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The leaderboard: users by score, overall and per user group, the signed-in user marked. */
public class LeaderboardTest extends PeopleTestCase {

	@Test
	public void ranksUsersByScoreOverallAndPerGroupMarkingTheSignedInUser() {
		startSignedIn();
		openMicroapp("Leaderboard");
		waitFor("Carla Connor");
		assertTrue(Host.texts(host.top()), Host.texts(host.top()).contains("Sam Speaker | Design Director | 150 | "
				+ "Anna Attendee | UX Designer | 120 | Ben Builder | Frontend Engineer | 80 | Eva Exhibitor | Sales Lead | 60 | "
				+ "Carla Connor | Founder | 40"));
		// Anna is the signed-in user, so her name takes the primary colour. Sam's row shows that
		// the colour is not given to every row.
		int primary = UIUtils.getPrimaryColor(host.top());
		assertEquals(primary, ((TextView) Host.find(host.top().getWindow().getDecorView(), "Anna Attendee")).getCurrentTextColor());
		assertFalse(primary == ((TextView) Host.find(host.top().getWindow().getDecorView(), "Sam Speaker")).getCurrentTextColor());

		navigateTo("Designers");
		// The test waits for Sam to leave the list, since he is not a designer. The remaining rows
		// keep their score order: 120, 80, 40.
		host.until(() -> !shows("Sam Speaker"));
		assertTrue(Host.texts(host.top()), Host.texts(host.top()).contains(
				"Anna Attendee | UX Designer | 120 | Ben Builder | Frontend Engineer | 80 | Carla Connor | Founder | 40"));
	}
}
