/*
 * Takes surveys through the app's screens and checks the result in two places: the answers
 * BackendServer recorded, read by answers, and the started and complete flags the app keeps per
 * global survey, read by reference. answer asserts which question and page counter are showing
 * before it types and submits, so each test also pins the order of the pages. scrollTo brings a
 * feed row into view before a test taps it.
 */
package me.welretor;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import me.welretor.db.tables.SurveyTable;
import me.welretor.ui.StartSurveyFragmentActivity;
import me.welretor.ui.SurveyListFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Surveys: the event's survey list, an item's and a session's surveys, and taking a survey page by page. */
public class SurveysTest extends AppTestCase {

	/** Scrolls the screen's list (the feed) until this text shows, as the user does. */
	private void scrollTo(Activity screen, String text) {
		// The list sits some levels below root_container; the loop follows each first child down
		// until it reaches a ListView.
		View v = screen.findViewById(R.id.root_container);
		while (!(v instanceof ListView)) {
			v = ((ViewGroup) v).getChildAt(0);
		}
		ListView list = (ListView) v;
		// Moves the selection one row at a time, settling so the row is laid out. It stops once
		// the text is found or after the last row.
		for (int i = 0; i < list.getCount() && Host.find(list, text) == null; i++) {
			list.setSelection(i);
			host.settle();
		}
	}

	/** The survey page on top: asserts its question and page, types the answer and submits it. */
	private void answer(String question, String page, String text) {
		StartSurveyFragmentActivity survey = host.top(StartSurveyFragmentActivity.class);
		// The expected text lists question, answer kind, page counter such as "2 of 2" and button,
		// in display order.
		assertTrue(Host.texts(survey), Host.texts(survey).contains(question + " | Free answer | " + page + " | Submit"));
		type(R.id.survey_question_response, text);
		host.tap("Submit");
	}

	private static View submit(Activity survey) {
		return Host.find(survey.getWindow().getDecorView(), "Submit");
	}

	/** What the user answered on the server, as "question=answer@item". */
	private static String answers(String eventId) {
		StringBuilder sb = new StringBuilder();
		JsonArray all = BackendServer.state().getAsJsonObject("Events").getAsJsonObject(eventId).getAsJsonArray("SurveyAnswers");
		for (JsonElement e : all) {
			JsonObject a = e.getAsJsonObject();
			// Each answer renders as QuestionId=Value@ItemId, with "-" when ItemId is JSON null.
			// For example, question 711 answered "The talks" with no item gives "711=The talks@-".
			sb.append(a.get("QuestionId").getAsString()).append('=').append(a.get("Value").getAsString()).append('@')
					.append(a.get("ItemId").isJsonNull() ? "-" : a.get("ItemId").getAsString()).append(' ');
		}
		// trim drops the space left after the last answer.
		return sb.toString().trim();
	}

	/** The global survey's started and complete flags as the app stored them. */
	private String reference(String surveyId) {
		Cursor c = host.app().getContentResolver().query(SurveyTable.GLOBAL_SURVEY_URI,
				new String[] { "surveys.survey_id", "survey_reference.started", "survey_reference.complete" }, null, null,
				SurveyTable.DEFAULT_SORT);
		String flags = null;
		while (c.moveToNext()) {
			// Keeps the flags of the last row with this survey id; returns null when no row
			// matches.
			if (surveyId.equals(c.getString(0))) {
				flags = "started=" + c.getInt(1) + " complete=" + c.getInt(2);
			}
		}
		c.close();
		return flags;
	}

	@Test
	public void theEventSurveyPagesThroughItsQuestionsAndEndsComplete() {
		Activity list = openFromDrawer(startSignedIn(), "Surveys");
		host.tap("Event feedback");

		Activity survey = host.top(StartSurveyFragmentActivity.class);
		// Submit starts disabled and enables once the answer field has text.
		assertFalse("submit without an answer", submit(survey).isEnabled());
		type(R.id.survey_question_response, "The talks");
		assertTrue("submit with an answer", submit(survey).isEnabled());
		host.tap("Submit");
		answer("What should we improve?", "2 of 2", "More coffee");

		// After the last page the survey closes back to the list, which now marks it complete.
		assertTrue(Host.texts(host.top()), host.top() == list);
		assertTrue(Host.texts(list), Host.texts(list).contains("Event feedback | Survey complete"));
		assertEquals("711=The talks@- 712=More coffee@-", answers(BackendServer.CURRENT_EVENT_ID));
	}

	@Test
	public void aSurveyRouteStartsTheSurveyAndLaterOnlyAsksWhatIsLeft() {
		Activity feed = startSignedIn();
		scrollTo(feed, "Take the survey");
		host.tap("Take the survey"); // dd://survey/71 on the feed's promoted post

		answer("What did you enjoy most?", "1 of 2", "The talks");
		// Backing out after page 1 leaves the survey started but not complete.
		host.top().onBackPressed();
		host.settle();
		assertTrue(host.top() == feed);
		assertEquals("started=1 complete=0", reference("71"));

		scrollTo(feed, "Take the survey");
		host.tap("Take the survey");
		// Reopening asks only the unanswered question, so the counter reads "1 of 1".
		answer("What should we improve?", "1 of 1", "More coffee");
		assertTrue(host.top() == feed);
		assertTrue(reference("71"), reference("71").endsWith("complete=1"));
		assertEquals("711=The talks@- 712=More coffee@-", answers(BackendServer.CURRENT_EVENT_ID));
	}

	@Test
	public void anItemsDetailsOpenItsSurveys() {
		openFromDrawer(startSignedIn(), "Sponsors");
		host.tap("Sponsor Breakfast");

		host.tap("View surveys");

		Activity list = host.top(SurveyListFragmentActivity.class);
		assertTrue(Host.texts(list), Host.texts(list).contains("Session feedback"));
		// Only the item's own surveys are listed, not the event-wide one.
		assertFalse(Host.texts(list), Host.texts(list).contains("Event feedback"));
	}

	@Test
	public void anEndedSessionsButtonOpensItsSurveysThenMovesOnToRating() {
		launch();
		signIn(BackendServer.USER_EMAIL, BackendServer.USER_PASSWORD);
		// Sign-in lands on the event picker; until waits for it before an event is tapped.
		host.until(() -> host.top() instanceof SignInEventPickerActivity);
		host.tap("DesignWest Winter Meetup");
		host.tap("Sketching Together");
		Activity session = host.top();

		host.tap("Take survey");
		Activity list = host.top(SurveyListFragmentActivity.class);
		host.tap("Sketching feedback");
		answer("What will you sketch next?", "1 of 1", "Robots");
		assertTrue(Host.texts(list), Host.texts(list).contains("Sketching feedback | Survey complete"));
		list.onBackPressed();
		host.settle();

		assertTrue(host.top() == session);
		// Once its survey is done, the session shows rating instead of the survey button.
		assertTrue(Host.texts(session), Host.texts(session).contains("Rate and review"));
		assertFalse(Host.texts(session), Host.texts(session).contains("Take survey"));
		// The answer is recorded in event 200 and carries the session's item id 902.
		assertEquals("731=Robots@902", answers("200"));
	}
}
