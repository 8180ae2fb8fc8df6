package me.welretor;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.backend.BackendServer;

/**
 * Starts the app the way its host does (README, "Start"): the backend stand-in, then the application and its
 * launcher screen under Robolectric, printing each screen reached. With -Dstart.email (and -Dstart.password) it
 * signs in through the app's screens and picks -Dstart.event (default: the seed's current event).
 * Not part of the test run: mvn -B test -Dtest=Start [-Dstart.email=anna@example.com -Dstart.password=anna-pass]
 */
@RunWith(AppTestRunner.class)
public class Start extends AppTestCase {

	@Test
	public void start() {
		host.printScreens(System.out);
		launch();
		String email = System.getProperty("start.email");
		// Sign-in runs only with a non-empty email; otherwise the run stops at the launcher
		// screen.
		if (email != null && !email.isEmpty()) {
			signIn(email, System.getProperty("start.password"));
			// The event is picked by tapping its visible name.
			host.tap(System.getProperty("start.event", "DesignWest Summit"));
		}
		System.out.println("Reached: " + Host.describe(host.top()));
		// Stops the backend this run started.
		BackendServer.stop();
	}
}
