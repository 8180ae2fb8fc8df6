package me.welretor.lists;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import me.welretor.Host;
import me.welretor.R;
import me.welretor.SignInEventPickerActivity;
import me.welretor.ui.AddReviewActivity;
import me.welretor.ui.ItemReviewListActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reviews: an item's reviews with their average, one's own review added and edited, the quick rating dialog. */
public class ReviewsTest extends ListsTestCase {

	@Test
	public void reviewListShowsTheAverageAndTheUsersOwnReviewAddedThenEdited() {
		startSignedIn();
		openFromDrawer("Exhibitors");
		host.tap("Acme Robotics");
		host.tap(host.top().getString(R.string.rate_and_review));
		host.top(ItemReviewListActivity.class);
		// One review before the user's, by Ben Builder.
		assertTrue(Host.texts(host.top()).startsWith(" | Acme Robotics | 1 Review | Ben Builder | The drawing robot demo was fun."));
		// With that single review, the header's average shows its stars alone.
		assertEquals(4f, averageStars(), 0);

		pickMenu(R.id.menu_add_review);
		host.top(AddReviewActivity.class);
		type(R.id.add_review_comments_editText, "Loved the robots");
		pickMenu(R.id.menu_check);
		host.top(ItemReviewListActivity.class);
		assertTrue(Host.texts(host.top()).startsWith(" | Acme Robotics | 2 Reviews | Anna Attendee | Loved the robots | Ben Builder"));
		// The average is (4 + 5) / 2 = 4.5. The new review carries 5 stars, as myRating confirms,
		// though the test never touched the rating bar.
		assertEquals(4.5f, averageStars(), 0);
		// Item "301" is Acme Robotics, the item opened above.
		assertEquals("5 Loved the robots", myRating("301"));

		// the user's own review comes back to be edited
		pickMenu(R.id.menu_add_review);
		// The add screen reopens filled in with the saved review rather than blank.
		RatingBar stars = (RatingBar) host.top().findViewById(R.id.add_review_ratingBar);
		assertEquals(5f, stars.getRating(), 0);
		assertEquals("Loved the robots", ((EditText) host.top().findViewById(R.id.add_review_comments_editText)).getText().toString());
		stars.setRating(3);
		pickMenu(R.id.menu_check);
		assertTrue(Host.texts(host.top()).startsWith(" | Acme Robotics | 2 Reviews | "));
		// The edit replaces the user's rating instead of adding a third, so the average is (4 + 3)
		// / 2 = 3.5 and the count stays at 2.
		assertEquals(3.5f, averageStars(), 0);
		assertEquals("3 Loved the robots", myRating("301"));
	}

	@Test
	public void quickRatingFromTheFeed() {
		startSignedIn();
		// The Rate this control is scrolled into view first so the tap can find it.
		scrollTo(host.top().getString(R.string.rate_this));
		host.tap(host.top().getString(R.string.rate_this));
		// The quick rating dialog is the most recent AlertDialog shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("Opening Keynote: Designing for Everyone"));
		((EditText) dialog.findViewById(R.id.rating_dialog_comment)).setText("Inspiring");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the save reach the server before its state is read.
		host.settle();
		// The stars are left at the dialog's starting value, which the server records as 5.
		assertEquals("5 Inspiring", myRating("101"));
		assertTrue(Host.texts(host.top()).contains(host.top().getString(R.string.your_rating_)));
	}

	@Test
	public void quickRatingFromAnEndedSession() {
		launch();
		signIn(BackendServer.USER_EMAIL, BackendServer.USER_PASSWORD);
		// Sign-in ends on the event picker here, so the test waits for it and picks the past event
		// by hand instead of using startSignedIn.
		host.until(() -> host.top() instanceof SignInEventPickerActivity);
		host.tap("DesignWest Winter Meetup");
		openFromDrawer("Agenda");
		host.tap("Winter Welcome");
		host.tap(host.top().getString(R.string.rate_and_review));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) dialog.findViewById(R.id.rating_dialog_item_rating)).setRating(4);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(Host.texts(host.top()).contains(host.top().getString(R.string.you_rated_this_n_stars, 4)));
		// No comment was typed, so rating returns the stars followed by a lone space.
		assertEquals("4 ", rating(BackendServer.PAST_EVENT_ID, "901"));
	}

	/**
	 * Valid only while the review list is on top, since it looks up that screen's header rating
	 * bar.
	 */
	private float averageStars() {
		return ((RatingBar) host.top().findViewById(R.id.item_review_header_avg_rating)).getRating();
	}

	/**
	 * Binds the lookup to the current event.
	 */
	private static String myRating(String itemId) {
		return rating(BackendServer.CURRENT_EVENT_ID, itemId);
	}

	/** The user's rating of the item on the backend: stars and comments. */
	private static String rating(String eventId, String itemId) {
		// Returns the first entry matching both the seed user and the item, or null when the user
		// has no rating for it.
		for (JsonElement e : BackendServer.state().getAsJsonObject("Events").getAsJsonObject(eventId).getAsJsonArray("Ratings")) {
			JsonObject r = e.getAsJsonObject();
			if (BackendServer.USER_ID.equals(r.get("UserId").getAsString()) && itemId.equals(r.get("ItemId").getAsString())) {
				// Formats the result as stars, a space, then the comments, for example "3 Loved
				// the robots".
				return r.get("Rating").getAsInt() + " " + r.get("Comments").getAsString();
			}
		}
		return null;
	}
}
