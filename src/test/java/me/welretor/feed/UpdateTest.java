/*
 * Exercises the update screen opened from the feed's menu: typing, attaching a gallery photo,
 * tagging a session, posting, and backing out of a draft. Each result is checked both on screen
 * and in the stub server's state, read through FeedTestCase's newest, myCheckins and activity.
 * Posting goes through the update pane's options menu as the action bar would. host.settle follows
 * each step so queued work runs before the next assertion. The last test calls the upload service
 * directly to see a refused photo reported.
 */
package me.welretor.feed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import me.welretor.Host;
import me.welretor.R;
import me.welretor.api.services.ImageUploadService;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.UpdateFragment;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.confirmationcard.ConfirmationCardFragmentActivity;
import me.welretor.ui.phone.HyveItemsWithTimingsFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: posting an update (text, a photo, a tagged session) and what follows it; discarding a draft. */
public class UpdateTest extends FeedTestCase {

	@Test
	public void aTextUpdateShowsInTheFeedAfterItsPointsCard() {
		startSignedIn();
		UpdateFragmentActivity update = openUpdate();
		type(R.id.update_text, "Heading to the workshop");
		post(update);

		// Posting leads first to the confirmation card, which must show "+5"; the feed is reached
		// only after the card's close button is tapped.
		ConfirmationCardFragmentActivity card = host.top(ConfirmationCardFragmentActivity.class);
		String shown = Host.texts(card);
		assertTrue(shown, shown.contains("+5"));
		click(card.findViewById(R.id.confirmation_card_close_button));

		ListView feed = list(pane());
		// The new update is expected as the feed's top row, so the test waits until that row
		// carries the text.
		host.until(() -> texts(feed.getChildAt(0)).contains("Heading to the workshop"));
		JsonObject posted = newest();
		assertEquals("Heading to the workshop", posted.get("Notes").getAsString());
		// A plain text update tags no session, so the server's check-in has no $TargetItemId.
		assertFalse(posted.has("$TargetItemId"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aPhotoAndATaggedSessionGoWithTheUpdate() throws Exception {
		startSignedIn();
		UpdateFragmentActivity update = openUpdate();

		// a photo from the gallery, previewed
		click(update.findViewById(R.id.update_add_photo));
		// Item 0 of the dialog is taken as the gallery choice, and the ACTION_PICK answer below
		// serves it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.settle();
		File picture = new File(host.app().getCacheDir(), "lounge.jpg");
		// A real 120 by 90 JPEG is written so the app has a decodable file to preview and upload.
		ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		// host.answer returns the stored picture's URI as the result of the app's ACTION_PICK
		// request.
		host.answer(Intent.ACTION_PICK, Activity.RESULT_OK, new Intent().setData(host.addPicture(picture)));
		assertBitmap((ImageView) update.findViewById(R.id.update_picture));

		// the session, picked among the event's update objects
		click(update.findViewById(R.id.update_locate));
		host.tap("Which session are you in?");
		host.top(HyveItemsWithTimingsFragmentActivity.class);
		host.tap("Prototyping with Paper and Code");
		host.top(UpdateFragmentActivity.class);

		type(R.id.update_text, "Sketching away");
		post(update);
		click(host.top(ConfirmationCardFragmentActivity.class).findViewById(R.id.confirmation_card_close_button));

		// the picture's file follows the check-in to the server; the feed shows both
		Intent upload = null;
		// When several upload intents were started, the loop keeps the last one.
		for (Intent started : host.startedServices()) {
			if (ImageUploadService.class.getName().equals(started.getComponent().getClassName())) {
				upload = started;
			}
		}
		// The service gets a list of URIs, and its first entry must point at the same file the
		// gallery returned.
		assertEquals(picture.getPath(), ((List<Uri>) upload.getSerializableExtra(ImageUploadService.IMAGE_URIS_KEY)).get(0).getPath());
		// The image arrives at the server separately from the check-in, so the test waits until
		// the newest check-in lists exactly one.
		host.until(() -> newest().getAsJsonArray("Images").size() == 1);
		assertEquals(host.app().getString(R.string.photo_uploaded), ShadowToast.getTextOfLatestToast());
		JsonObject posted = newest();
		assertEquals("102", posted.get("$TargetItemId").getAsString());
		// A refresh reloads the feed so its top card shows the session tag and the uploaded image.
		menu(pane(), R.id.menu_refresh);
		ListView feed = list(pane());
		host.until(() -> texts(feed.getChildAt(0)).contains("at Prototyping with Paper and Code"));
		assertBitmap((ImageView) feed.getChildAt(0).findViewById(R.id.activity_info_image));
	}

	@Test
	public void backOnADraftAsksBeforeDiscardingIt() {
		startSignedIn();
		UpdateFragmentActivity update = openUpdate();
		type(R.id.update_text, "Half a thought");

		// The first Back press brings up the discard dialog, and its neutral button keeps the
		// draft open.
		back(update);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.settle();
		assertFalse(update.isFinishing());

		back(update);
		// The positive button discards the draft. The feed returns, and the user's check-ins at
		// the server still number one, so the draft was never sent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		host.top(ActivityFeedFragmentActivity.class);
		assertEquals(1, myCheckins().size());
	}

	@Test
	public void aPhotoTheServerRefusesIsReportedAsNotUploaded() throws Exception {
		startSignedIn();
		File picture = new File(host.app().getCacheDir(), "elsewhere.jpg");
		ImageIO.write(new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		// Ben's post: the server takes photos for one's own posts only
		ImageUploadService.uploadCheckinPhoto(host.app(), "CHK-5002", Uri.fromFile(picture));
		host.settle();
		assertEquals(host.app().getString(R.string.error_uploading_photo_), ShadowToast.getTextOfLatestToast());
		// The refused upload leaves that activity's Images array empty.
		assertEquals(0, activity("CHK-5002").getAsJsonArray("Images").size());
	}

	/** Opens the update screen from the feed's menu. */
	private UpdateFragmentActivity openUpdate() {
		menu(pane(), R.id.checkin_menu_item);
		return host.top(UpdateFragmentActivity.class);
	}

	private void post(UpdateFragmentActivity update) {
		// The post action is picked on the update screen's own pane, not on the feed's.
		menu(update.getSupportFragmentManager().findFragmentById(R.id.root_container), R.id.menu_update_post);
	}

	/** Presses the device's Back key on the screen. */
	private void back(Activity screen) {
		// A press sends both key-down and key-up, so both events are dispatched.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.settle();
	}

	private void assertBitmap(ImageView view) {
		host.until(() -> view.getDrawable() instanceof BitmapDrawable);
		assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
	}
}
