/*
 * Checks the two ends of the start. A fresh install with a device account reaches the account
 * chooser listing that address. A full sign-in with the event picked reaches the feed, and the
 * event's items are then readable through the content provider under their list ids.
 */
package me.welretor.start;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.junit.Test;

import me.welretor.Host;
import me.welretor.SignInChooseAccountActivity;
import me.welretor.ui.ActivityFeedFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: a fresh install, and a sign-in that stores the event's data dump. */
public class StartTest extends StartTestCase {

	@Test
	public void freshInstallReachesSignIn() {
		shadowOf(AccountManager.get(host.app())).addAccount(new Account(BackendServer.USER_EMAIL, "com.google"));
		launch();
		SignInChooseAccountActivity screen = host.top(SignInChooseAccountActivity.class);
		// The screen's texts are the failure message, so a failure shows what the chooser listed
		// instead.
		assertTrue(Host.texts(screen), Host.texts(screen).contains(BackendServer.USER_EMAIL));
	}

	@Test
	public void signingInAndPickingTheEventStoresTheDataDump() {
		startSignedIn();
		host.top(ActivityFeedFragmentActivity.class);
		// The items are read back through the content resolver, so this checks what was stored,
		// not only what a screen shows.
		assertTrue(itemNames(itemsOfList("11")).contains("Opening Keynote: Designing for Everyone"));
		assertTrue(itemNames(itemsOfList("13")).contains("Acme Robotics"));
	}
}
