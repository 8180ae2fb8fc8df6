package me.welretor.agenda;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import me.welretor.Host;
import me.welretor.R;
import me.welretor.ui.SurveyListFragmentActivity;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.agenda.details.SessionFragment;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends AgendaTestCase {

	/**
	 * One hour in milliseconds, the unit every reschedule below is built from: 24 * HOUR is a day,
	 * 30 * 24 * HOUR a month ahead.
	 */
	private static final long HOUR = 3600000L;

	/** Taps the session in the agenda: its screen. */
	private SessionFragment openSession(String name) {
		host.tap(name);
		// The tap settles on the session's details screen; its fragment is looked up by class and
		// cast.
		return (SessionFragment) screen(SessionFragment.class);
	}

	/** What the server holds for the signed-in user in this list of the event (ItemIds). */
	private static List<String> server(String what) {
		List<String> ids = new ArrayList<String>();
		// Walks Events, then event "100", then the named array (Favorites, ShowUps, Ratings).
		for (JsonElement e : BackendServer.state().getAsJsonObject("Events").getAsJsonObject("100").getAsJsonArray(what)) {
			JsonObject o = e.getAsJsonObject();
			// An entry counts only if it belongs to the signed-in user and is not flagged
			// IsDisabled, so an entry the server disables rather than deletes drops out of the
			// list; ids come back in the server's order.
			if (BackendServer.USER_ID.equals(o.get("UserId").getAsString())
					&& !(o.has("IsDisabled") && o.get("IsDisabled").getAsBoolean())) {
				ids.add(o.get("ItemId").getAsString());
			}
		}
		return ids;
	}

	private String button() {
		// The " | " separators between the button's text views are dropped so the whole label
		// compares as one string.
		return texts(host.top().findViewById(R.id.contextual_button)).replace(" | ", "");
	}

	@Test
	public void aSessionShowsItsTimePlaceSpeakersDescriptionFilesAndCheckIns() {
		openAgenda();
		openSession(KEYNOTE);
		String texts = Host.texts(host.top());
		// The time range may use any non-word characters between 9, 10 and AM; place and file name
		// must follow as the next entries.
		assertTrue(texts, texts.matches(".*\\| [^|]*\\b9\\W+10\\WAM \\| Main Hall \\| Keynote slides \\|.*"));
		WebView description = (WebView) host.top().findViewById(R.id.session_details_description_webText);
		assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Sam Speaker opens the summit"));
		// the session's activity
		assertTrue(texts, texts.contains("rated " + KEYNOTE + " 4 stars"));

		host.tap("Keynote slides");
		// The newest intent sent outside the app is the one the file tap started.
		Intent file = host.outsideIntents().get(host.outsideIntents().size() - 1);
		assertEquals(BackendServer.BASE_URL + "/files/keynote-slides.html", file.getDataString());

		// who checked in: Carla, shown by a tap on the selected Activity tab
		host.tap("Activity");
		// This second tap lands on the tab the first tap selected, which opens the check-in
		// dialog.
		host.tap("Activity");
		tapIn(dialog().getWindow().getDecorView(), "Carla C");
		// The profile is opened for Carla, user 705, at the end of its ARGS path.
		assertTrue(host.top(ProfileDisplayFragmentActivity.class).getIntent().getStringExtra("ARGS").endsWith("/705"));
		host.top().finish();
		host.settle();

		View speakers = host.top().findViewById(R.id.session_detail_speaker_list_container);
		// The speaker container itself may have no click listener, so the walk climbs its parents
		// to the first view that has one.
		while (!speakers.hasOnClickListeners()) {
			speakers = (View) speakers.getParent();
		}
		speakers.performClick();
		host.settle();
		tapIn(dialog().getWindow().getDecorView(), "Sam Speaker");
		// 201 is the speaker's item id.
		assertEquals("201", host.top(ItemDetailsFragmentActivity.class).getIntent().getStringExtra("ITEM_ID"));
	}

	@Test
	public void turningTheDeviceKeepsTheSessionsDescription() {
		openAgenda();
		openSession(KEYNOTE);
		// Rotation recreates the screen, so the description must be loaded into the new web view
		// again.
		host.rotate();
		WebView description = (WebView) host.top().findViewById(R.id.session_details_description_webText);
		assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Sam Speaker opens the summit"));
	}

	@Test
	public void beforeItStartsTheSessionGoesOnAndOffTheSchedule() {
		openAgenda();
		openSession(KEYNOTE);
		assertEquals("Add to my schedule", button());
		host.tap("Add to my schedule");
		assertEquals("Remove from my schedule", button());
		// 102 is already on the seeded schedule; adding appends 101.
		assertEquals("[102, 101]", server("Favorites").toString());
		host.tap("Remove from my schedule");
		assertEquals("Add to my schedule", button());
		assertEquals("[102]", server("Favorites").toString());
	}

	@Test
	public void duringTheSessionTheUserChecksInThenPostsAnUpdate() {
		long now = System.currentTimeMillis();
		// Starting a second ago and ending an hour from now puts the session in progress, which is
		// when check-in is offered.
		BackendServer.reschedule("103", now - 1000, now + HOUR);
		openAgenda();
		openSession(DESIGN_SYSTEMS);
		assertEquals("Check in here", button());
		host.tap("Check in here");
		assertEquals("[103]", server("ShowUps").toString());
		assertEquals("Post an update", button());
		host.tap("Post an update");
		host.top(UpdateFragmentActivity.class);
	}

	@Test
	public void afterTheSessionTheUserTakesItsSurveyOrRatesIt() {
		// Both sessions are moved to yesterday, 101 from hour 0 to 1 and 103 from hour 2 to 3, so
		// both have ended.
		long yesterday = System.currentTimeMillis() - 24 * HOUR;
		BackendServer.reschedule("101", yesterday, yesterday + HOUR);
		BackendServer.reschedule("103", yesterday + 2 * HOUR, yesterday + 3 * HOUR);
		openAgenda();
		openSession(KEYNOTE);
		assertEquals("Take survey", button());
		host.tap("Take survey");
		// Closing the survey list and then the session screen returns to the agenda for the next
		// tap.
		host.top(SurveyListFragmentActivity.class).finish();
		host.settle();
		host.top().finish();
		host.settle();

		openSession(DESIGN_SYSTEMS);
		assertEquals("Rate and review", button());
		host.tap("Rate and review");
		tapIn(dialog().getWindow().getDecorView(), "Submit");
		assertEquals("You rated this 5 stars", button());
		assertEquals("[103]", server("Ratings").toString());
	}

	@Test
	public void theSessionsScreenFollowsAChangeOfItsSession() {
		openAgenda();
		openSession(DESIGN_SYSTEMS);
		// Before the move the session runs from 1 to 2 PM in Room B.
		assertTrue(Host.texts(host.top()).matches(".*\\| [^|]*\\b1\\W+2\\WPM \\| Room B \\|.*"));
		// the organisers move the session; the app's start-up refresh brings it in while the screen is open
		long start = System.currentTimeMillis() + 30 * 24 * HOUR;
		BackendServer.reschedule("103", start, start + HOUR);
		// The start-up refresh fetches the new schedule while the session screen stays open.
		me.welretor.image.Utils.fetchStartUpData();
		host.settle();
		// The screen must show the new date, e.g. "Mar 4", formatted in the US locale the way the
		// assertion expects.
		String time = new java.text.SimpleDateFormat("MMM d", java.util.Locale.US).format(new java.util.Date(start));
		assertTrue(Host.texts(host.top()), Host.texts(host.top()).contains(time));
	}
}
