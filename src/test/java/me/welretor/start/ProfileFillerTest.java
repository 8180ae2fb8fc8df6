/*
 * Runs the profile filler screen that follows registration. newAccountAt signs in with an address
 * the backend does not know and picks an event. The tests then type into fields and watch whether
 * the continue button is enabled. The fields shown and required depend on the event: the summit
 * asks for a title and marks the company optional, while the winter meetup hides both. A photo is
 * chosen through a dialog and a pick intent answered with a generated JPEG. Results are checked on
 * the server, through serverUser, and locally, through StateManager. The guest test reaches the
 * filler by sharing an update to Twitter. It shows that an address held by another account is
 * refused with a toast.
 */
package me.welretor.start;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import me.welretor.ProfileFillerActivity;
import me.welretor.R;
import me.welretor.SignInChooseAccountActivity;
import me.welretor.StateManager;
import me.welretor.api.model.v2.User;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.UpdateFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Completing the profile: the fields the event asks for, the photo, the update; a guest's e-mail address. */
public class ProfileFillerTest extends StartTestCase {

	/**
	 * The new account's UserName on the server is this address, so serverUser looks it up by
	 * NEW_EMAIL.
	 */
	private static final String NEW_EMAIL = "zoe@example.com";

	/** Signs in with an address the server doesn't know yet (it registers it) and picks the event. */
	private ProfileFillerActivity newAccountAt(String event) {
		// The sign-in passes a null password for this unknown address; the event is picked next by
		// its title.
		launch();
		signIn(NEW_EMAIL, null);
		host.tap(event);
		return host.top(ProfileFillerActivity.class);
	}

	private boolean canContinue() {
		// Whether continue is enabled shows whether every required field of the event is filled.
		return host.top().findViewById(R.id.profile_continueButton).isEnabled();
	}

	private JsonObject serverUser(String userName) {
		// The search is linear over the backend's users and returns the first with a matching
		// UserName. It fails with an AssertionError when none matches.
		for (Map.Entry<String, com.google.gson.JsonElement> e : BackendServer.state().getAsJsonObject("Users").entrySet()) {
			if (userName.equals(e.getValue().getAsJsonObject().get("UserName").getAsString())) {
				return e.getValue().getAsJsonObject();
			}
		}
		throw new AssertionError("no user " + userName + " on the server");
	}

	@Test
	public void aNewAccountCompletesItsProfileWithAPhoto() throws Exception {
		ProfileFillerActivity screen = newAccountAt("DesignWest Summit");
		assertEquals("Company (optional)", ((EditText) screen.findViewById(R.id.profile_company_editText)).getHint().toString());
		type(R.id.profile_first_name_editText, "Zoe");
		type(R.id.profile_last_name_editText, "Zimmer");
		assertFalse("the title is required", canContinue());
		type(R.id.profile_title_editText, "Researcher");
		assertTrue(canContinue());

		// the photo, picked in the gallery
		screen.findViewById(R.id.profile_image_imageView).performClick();
		host.settle();
		// clickOnItem(0) picks the first item of the latest dialog, the one the image click
		// opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.settle();
		File picture = new File(host.app().getCacheDir(), "zoe.jpg");
		// An 80 by 80 RGB image is written into the app's cache directory, so the picked file is a
		// real, readable JPEG.
		ImageIO.write(new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		// The pick intent is answered with RESULT_OK and the content uri addPicture gives the
		// file, as a gallery would return it.
		host.answer(Intent.ACTION_PICK, Activity.RESULT_OK, new Intent().setData(host.addPicture(picture)));
		// Continue is only tapped after the upload has set an /uploads/ URL, so the server record
		// checked below already carries the photo.
		host.until(() -> StateManager.getUser(host.app()).getImageUrl().contains("/uploads/"));

		host.tap(screen.getString(R.string.continue_text));
		host.top(ActivityFeedFragmentActivity.class);
		JsonObject onServer = serverUser(NEW_EMAIL);
		assertEquals("Zimmer", onServer.get("LastName").getAsString());
		assertEquals("Researcher", onServer.get("Title").getAsString());
		assertTrue(onServer.get("ImageUrl").getAsString().contains("/uploads/"));
		User local = StateManager.getUser(host.app());
		assertEquals("Zoe", local.getFirstName());
		assertEquals("Researcher", local.getTitle());
		// The local user must hold the same URL as the server, not some other copy.
		assertEquals(onServer.get("ImageUrl").getAsString(), local.getImageUrl());
	}

	@Test
	public void theFieldsAreTheOnesTheEventAsksFor() {
		// The winter meetup asks for neither a title nor a company, so those fields stay hidden.
		newAccountAt("DesignWest Winter Meetup");
		assertFalse(isVisible(R.id.profile_title_editText));
		assertFalse(isVisible(R.id.profile_company_editText));
		type(R.id.profile_first_name_editText, "Zoe");
		// With only the first name typed, continue stays disabled until the last name is added.
		assertFalse("the last name is required", canContinue());
		type(R.id.profile_last_name_editText, "Zimmer");
		assertTrue(canContinue());
	}

	@Test
	public void aGuestRegistersWithAnAddressNoOtherAccountHas() {
		launch();
		// Backing out of the first sign-in screen leads to the choose-account screen, which offers
		// guest mode.
		host.top().onBackPressed();
		host.settle();
		host.tap(host.top(SignInChooseAccountActivity.class).getString(R.string.continue_as_guest));
		host.tap("DesignWest Summit");
		// a guest sharing an update on Twitter is asked to register
		openFromDrawer("Check in");
		host.top().findViewById(R.id.update_twitter).performClick();
		host.settle();
		host.top(ProfileFillerActivity.class);
		type(R.id.profile_first_name_editText, "Gus");
		type(R.id.profile_last_name_editText, "Guest");
		type(R.id.profile_title_editText, "Visitor");
		// This address belongs to the seeded user, so the server must refuse it for the guest.
		type(R.id.profile_email_editText, BackendServer.USER_EMAIL);
		host.tap(host.top().getString(R.string.continue_text));
		assertEquals(host.top().getString(R.string.this_email_address_is_registered_to_another_account),
				ShadowToast.getTextOfLatestToast());
		// The refusal keeps the filler on top so that the address can be typed again.
		host.top(ProfileFillerActivity.class);

		type(R.id.profile_email_editText, "gus@example.com");
		host.tap(host.top().getString(R.string.continue_text));
		host.top(UpdateFragmentActivity.class);
		// Once registered, the guest's username becomes the new address and guest mode ends.
		assertEquals("gus@example.com", StateManager.getUsername(host.app()));
		assertFalse(StateManager.isGuestMode(host.app()));
		assertEquals("Guest", serverUser("gus@example.com").get("LastName").getAsString());
	}
}
