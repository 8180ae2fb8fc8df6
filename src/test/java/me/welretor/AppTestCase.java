package me.welretor;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Before;
import org.junit.runner.RunWith;

import me.welretor.api.model.Grid;
import stubs.backend.BackendServer;

/** A test of the app as its host runs it, against the backend stand-in reset to its seed. */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {

	protected Host host;

	@Before
	public void startHostAndBackend() {
		// Reset after start, so every test begins from the seed whatever the previous test wrote.
		BackendServer.start();
		BackendServer.reset();
		// A new Host per test, which clears the search dialog state left by the previous test.
		host = new Host();
	}

	/** Launches the app from its splash screen. */
	protected Activity launch() {
		return host.launch(SplashScreenActivity.class, null);
	}

	/** Types into the top screen's field. */
	protected void type(int id, String text) {
		((EditText) host.top().findViewById(id)).setText(text);
	}

	/** From the e-mail screen: signs in through the app's own screens (with a password when asked). */
	protected void signIn(String email, String password) {
		// Expects the e-mail screen on top.
		type(R.id.signin_email, email);
		host.tap(host.top().getString(R.string.continue_text));
		// With a null password only the e-mail step is taken.
		if (password != null) {
			host.until(() -> host.top() instanceof SigninEnterPasswordActivity);
			type(R.id.signin_password, password);
			host.tap(host.top().getString(R.string.continue_text));
		}
	}

	/** Launches the app, signs in as the given seed user and picks the seed's current event: the main screen. */
	protected Activity startSignedIn(String email, String password) {
		launch();
		signIn(email, password);
		// the picker picks the only event of a one-event user (the exhibitor) by itself
		host.until(() -> host.top() instanceof SignInEventPickerActivity
				|| host.top() instanceof me.welretor.ui.BaseNavigationDrawerFragmentActivity);
		if (host.top() instanceof SignInEventPickerActivity) {
			host.tap("DesignWest Summit");
		}
		host.until(() -> host.top() instanceof me.welretor.ui.BaseNavigationDrawerFragmentActivity);
		return host.top();
	}

	/** The seed user with a password, signed in at the seed's current event. */
	protected Activity startSignedIn() {
		return startSignedIn(BackendServer.USER_EMAIL, BackendServer.USER_PASSWORD);
	}

	/**
	 * Taps the microapp with this title in the screen's drawer list (Robolectric draws nothing, so the drawer never
	 * slides open: the row is tapped where the list has laid it out).
	 */
	protected Activity openFromDrawer(Activity screen, String title) {
		ListView drawer = (ListView) screen.findViewById(R.id.microapps_navigation_list);
		for (int i = 0; i < drawer.getCount(); i++) {
			if (title.equals(((Grid) drawer.getItemAtPosition(i)).getTitle())) {
				scrollToRow(drawer, i);
				// getChildAt counts only laid-out rows, so the child index is the position minus
				// the first visible one.
				drawer.performItemClick(drawer.getChildAt(i - drawer.getFirstVisiblePosition()), i, drawer.getItemIdAtPosition(i));
				host.settle();
				return host.top();
			}
		}
		// Reached only when no row has this title.
		throw new AssertionError("no " + title + " in the drawer");
	}

	/** Picks the microapp with this title in the top screen's drawer list. */
	protected Activity openFromDrawer(String title) {
		return openFromDrawer(host.top(), title);
	}

	/** Opens the drawer from the action bar's home button. */
	protected SherlockFragmentActivity openDrawer() {
		SherlockFragmentActivity screen = (SherlockFragmentActivity) host.top();
		// A home item is built and handed straight to the handler, as a tap on the home button
		// would.
		screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, android.R.id.home, 0, 0, null));
		host.settle();
		return screen;
	}

	/** Opens the drawer and picks the microapp with this title. */
	protected Activity openMicroapp(String title) {
		return openFromDrawer(openDrawer(), title);
	}

	/** Scrolls the list to this row and lays it out, so that the row is among the list's children. */
	protected static void scrollToRow(ListView list, int position) {
		// This only records the position; the measure and layout below place the rows.
		list.setSelection(position);
		// 1 << 30 is MeasureSpec.EXACTLY and binds tighter than |, so the list keeps its size:
		// width 480 gives 480 | 1073741824.
		list.measure(list.getWidth() | 1 << 30, list.getHeight() | 1 << 30);
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}
}
