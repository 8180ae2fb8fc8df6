package me.welretor.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import me.welretor.AppTestCase;
import me.welretor.Host;
import me.welretor.R;
import me.welretor.SignInEventPickerActivity;
import me.welretor.SplashScreenActivity;
import stubs.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** The steps the sync, provider, analytics and call tests share. */
abstract class SyncTestCase extends AppTestCase {

	/** The pane of the top screen (R.id.root_container). */
	protected Fragment pane() {
		return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.root_container);
	}

	/** An action bar item with this id, as the menu hands it to onOptionsItemSelected. */
	protected ActionMenuItem menuItem(int id) {
		// Only the id matters to the screens' onOptionsItemSelected; group, order and title are
		// left empty.
		return new ActionMenuItem(host.top(), 0, id, 0, 0, null);
	}

	/** Whether the top screen shows this text. */
	protected boolean shows(String text) {
		return Host.find(host.top().getWindow().getDecorView(), text) != null;
	}

	/** Opens the app again from its launcher icon (it goes straight to the main screen of a signed-in user). */
	protected Activity relaunch() {
		// A null intent opens the splash screen as the launcher icon does.
		return host.launch(SplashScreenActivity.class, null);
	}

	/** Continues as a guest on the sign-in screen (the device has an account, so it is listed) and picks the event. */
	protected Activity startAsGuest() {
		// A device account makes the start show the chooser, where the guest button is.
		shadowOf(AccountManager.get(host.app())).addAccount(new Account("guest@device.example", "com.google"));
		launch();
		host.tap(host.top().getString(R.string.continue_as_guest));
		// Waits because the guest sign-in goes through the server before the picker opens.
		host.until(() -> host.top() instanceof SignInEventPickerActivity);
		host.tap("DesignWest Summit");
		return host.top();
	}

	/**
	 * What a user does on another device (hers or someone else's): a call to the server's v2 API signed for that
	 * event user at the seed's current event. Returns the server's answer.
	 */
	protected static String onAnotherDevice(String userId, String method, String path, String json) throws Exception {
		// The token is the user id itself, so the call acts as that user at the current event.
		HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.API_V2 + "/" + path + "?oauth_token=" + userId
				+ "&applicationid=" + BackendServer.CURRENT_EVENT_ID).openConnection();
		c.setRequestMethod(method);
		// A null json sends the request without a body.
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			OutputStream out = c.getOutputStream();
			out.write(json.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		// HttpURLConnection throws here for an error status, which fails the test with the
		// server's status.
		InputStream in = c.getInputStream();
		String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		// An answer that arrives but does not report success also fails the calling test.
		if (!answer.contains("\"Success\":true")) {
			throw new AssertionError(method + " " + path + ": " + answer);
		}
		return answer;
	}
}
