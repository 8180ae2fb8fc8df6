/*
 * Drives the app from its launcher entry through the sign-in screens and checks where each start
 * lands. Each test seeds what it needs, such as a device account or a signed-in user, and calls
 * launch(). It then checks the screen on top, the visible texts and StateManager's global user. It
 * relies on the backend stub's known accounts: a valid user, an address the server refuses, and a
 * wrong password.
 */
package me.welretor.start;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Pattern;

import me.welretor.Host;
import me.welretor.PrivacyPolicyActivity;
import me.welretor.R;
import me.welretor.SignInChooseAccountActivity;
import me.welretor.SignInEventPickerActivity;
import me.welretor.SigninEnterEmailActivity;
import me.welretor.SigninEnterPasswordActivity;
import me.welretor.StateManager;
import me.welretor.ui.ActivityFeedFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start (the onboarding flow's routing) and sign-in: choose an account, e-mail, password, guest. */
public class SignInTest extends StartTestCase {

	@Test
	public void startingASignedInAppOpensTheMainScreenDirectly() {
		Activity main = startSignedIn();
		// The stream is handed to the host before the second launch, so the pattern below reads
		// the screens that launch goes through.
		ByteArrayOutputStream screens = new ByteArrayOutputStream();
		host.printScreens(new PrintStream(screens, true));
		launch();
		// assertNotSame requires a new feed instance, so the relaunch must open the main screen
		// itself rather than leave the old one on top.
		assertNotSame(main, host.top(ActivityFeedFragmentActivity.class));
		// MULTILINE lets ^ match at each line start, and [Ii] covers both spellings in the class
		// names. A line such as SigninEnterEmailActivity or SignInChooseAccountActivity fails the
		// test, with the recorded screens as its message.
		assertFalse(screens.toString(), Pattern.compile("^Sign[Ii]n", Pattern.MULTILINE).matcher(screens.toString()).find());
	}

	@Test
	public void startingSignedInWithoutAnEventOpensTheEventPicker() {
		// Signing in without picking an event leaves the picker on top, and a relaunch must open a
		// new picker instead of the feed.
		launch();
		signIn(BackendServer.USER_EMAIL, BackendServer.USER_PASSWORD);
		Activity picker = host.top(SignInEventPickerActivity.class);
		launch();
		assertNotSame(picker, host.top(SignInEventPickerActivity.class));
	}

	@Test
	public void aDeviceAccountSignsInWithItsPassword() {
		// A "com.google" account on the shadowed AccountManager is what makes the first screen the
		// account chooser listing that address, rather than the e-mail entry screen.
		shadowOf(AccountManager.get(host.app())).addAccount(new Account(BackendServer.USER_EMAIL, "com.google"));
		launch();
		host.top(SignInChooseAccountActivity.class);
		host.tap(BackendServer.USER_EMAIL);
		host.top(SigninEnterPasswordActivity.class);
		type(R.id.signin_password, BackendServer.USER_PASSWORD);
		host.tap(host.top().getString(R.string.continue_text));
		assertTrue(Host.texts(host.top(SignInEventPickerActivity.class)).contains("Signed in as " + BackendServer.USER_EMAIL));
		assertEquals(BackendServer.USER_EMAIL, StateManager.getGlobalUser(host.app()).getUserName());
	}

	@Test
	public void theEmailScreenChecksTheAddressAndTellsAboutNoAccess() {
		launch();
		host.top(SigninEnterEmailActivity.class);
		// An address with no dot after the @ must keep Continue disabled. The next address enables
		// it, although the server then refuses it.
		type(R.id.signin_email, "nora@example");
		assertFalse(host.top().findViewById(R.id.signin_continue).isEnabled());
		type(R.id.signin_email, BackendServer.NO_ACCESS_EMAIL);
		assertTrue(host.top().findViewById(R.id.signin_continue).isEnabled());
		host.tap(host.top().getString(R.string.continue_text));
		// After a refusal the e-mail screen stays on top with the no-access text, and no global
		// user is stored.
		host.top(SigninEnterEmailActivity.class);
		assertTrue(isVisible(R.id.signin_no_access_text));
		assertNull(StateManager.getGlobalUser(host.app()));

		host.tap(host.top().getString(R.string.email_support));
		List<Intent> sent = host.outsideIntents();
		// The support mail is the last intent sent outside the app. It goes to the support address
		// and carries the refused address in its body.
		Intent mail = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(BackendServer.NO_ACCESS_EMAIL));
		host.tap(host.top().getString(R.string.privacy_policy));
		host.top(PrivacyPolicyActivity.class);
	}

	@Test
	public void aWrongPasswordIsToldAndAForgottenOneReset() {
		launch();
		// A wrong password keeps the password screen, shows its error, and stores no user.
		signIn(BackendServer.USER_EMAIL, "not-the-password");
		host.top(SigninEnterPasswordActivity.class);
		assertTrue(isVisible(R.id.signin_incorrect_password));
		assertNull(StateManager.getGlobalUser(host.app()));

		// The reset link is labelled with the address. confirm() presses the dialog's positive
		// button, and the stub server then records that user name in PasswordResets.
		host.tap("Reset password for " + BackendServer.USER_EMAIL);
		confirm();
		assertEquals(host.top().getString(R.string.password_reset_email_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(BackendServer.USER_EMAIL, BackendServer.state().getAsJsonArray("PasswordResets").get(0)
				.getAsJsonObject().get("UserName").getAsString());
	}

	@Test
	public void aGuestSignsInWithoutAnAccount() {
		launch();
		// With no device account, launch opens the e-mail screen, as in the e-mail test. Back from
		// it leads to the account chooser, which offers the guest button, and settle runs the
		// pending work first.
		host.top().onBackPressed();
		host.settle();
		host.tap(host.top(SignInChooseAccountActivity.class).getString(R.string.continue_as_guest));
		assertTrue(Host.texts(host.top(SignInEventPickerActivity.class)).contains("Signed in as a guest"));
		assertTrue(StateManager.getGlobalUser(host.app()).isGuest());
	}
}
