/*
 * Exercises ApiCaller through two user actions. declareInterest goes through About, "Learn how"
 * and OK, and likeACheckin taps the first visible like button in the feed. The tests then check
 * the progress dialog, the screen the result leads to, the server's recorded state, and error
 * routing. The error cases are an unreachable server, a guest whose action needs registration, and
 * a session the server no longer knows.
 */
package me.welretor.sync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.welretor.Host;
import me.welretor.ProfileFillerActivity;
import me.welretor.R;
import me.welretor.SignInChooseAccountActivity;
import me.welretor.ui.AboutConfirmationFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ApiCaller: a call with its progress dialog, its result handed to the screen, its errors routed by onError. */
public class ApiCallerTest extends SyncTestCase {

	/** About: "Learn how", then OK: the app tells the server the user is interested. */
	private void declareInterest() {
		openFromDrawer("About");
		host.tap(host.top().getString(R.string.about_learn_how));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// settle lets the call run and its result reach the screen before the caller asserts.
		host.settle();
	}

	/**
	 * Searches the tree depth first, testing each view before its children. It returns the first
	 * view with the id whose isShown() is true, so hidden copies are skipped, and null if none is
	 * found.
	 */
	private static View firstShown(View v, int id) {
		if (v.getId() == id && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = firstShown(((ViewGroup) v).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Likes the first check-in of the feed on the main screen. */
	private void likeACheckin() {
		View like = firstShown(host.top().getWindow().getDecorView(), R.id.like_button_container);
		// Host.describe of the top screen is the failure message when no like button is visible.
		assertTrue(Host.describe(host.top()), like != null);
		like.performClick();
		host.settle();
	}

	@Test
	public void aCallShowsItsProgressThenHandsTheResultToTheScreen() {
		startSignedIn();
		declareInterest();

		// The latest dialog after the call is its progress dialog. It must carry the sending
		// message and already be dismissed.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(host.top().getString(R.string.sending_your_information_), shadowOf(progress).getMessage());
		assertFalse(progress.isShowing());
		host.top(AboutConfirmationFragmentActivity.class);
		JsonArray declared = BackendServer.state().getAsJsonArray("DeclaredInterest");
		// The stub server's DeclaredInterest list holds the signed-in user's id, which proves the
		// call reached it.
		assertEquals(BackendServer.USER_ID, declared.get(0).getAsJsonObject().get("UserId").getAsString());
	}

	@Test
	public void aCallWithTheServerUnreachableShowsTheNoNetworkFrame() {
		startSignedIn();
		BackendServer.stop();
		declareInterest();

		// With the server stopped, the no-network text appears while About's "Learn how" is still
		// shown, so the screen stays in place.
		assertTrue(Host.describe(host.top()), shows(host.top().getString(R.string.waiting_for_network)));
		assertTrue(shows(host.top().getString(R.string.about_learn_how)));
	}

	@Test
	public void aGuestIsAskedToRegisterOrToSignOutAndAnUnknownSessionSignsOut() {
		startAsGuest();
		likeACheckin(); // 2000: the event's registration is open
		// While registration is open, the like leads to the profile filler; back returns to the
		// feed for the second like.
		host.top(ProfileFillerActivity.class).onBackPressed();
		host.settle();

		BackendServer.setEventSetting(BackendServer.CURRENT_EVENT_ID, "RegistrationEnabled", "false");
		likeACheckin(); // 2001: registration is closed
		AlertDialog guestDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.top().getString(R.string.guest_mode_login_dialog), shadowOf(guestDialog).getMessage());
		// The negative button of the guest dialog dismisses it, and the session is kept for the
		// next step.
		guestDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		BackendServer.reset(); // the server drops its guest accounts, this one's session with them
		declareInterest();
		// The sign-out after the rejected call is asynchronous, so the test waits until the
		// account chooser is on top before it reads the toast.
		host.until(() -> host.top() instanceof SignInChooseAccountActivity);
		assertEquals(host.top().getString(R.string.session_expired_please_login_again_), ShadowToast.getTextOfLatestToast());
	}
}
