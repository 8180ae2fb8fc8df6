package me.welretor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import me.welretor.db.tables.ItemTable;
import me.welretor.ui.ActivityFeedFragmentActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

	@Test
	public void freshInstallReachesSignIn() {
		shadowOf(AccountManager.get(host.app())).addAccount(new Account(BackendServer.USER_EMAIL, "com.google"));
		launch();
		SignInChooseAccountActivity screen = host.top(SignInChooseAccountActivity.class);
		assertTrue(Host.texts(screen), Host.texts(screen).contains(BackendServer.USER_EMAIL));
	}

	@Test
	public void signingInAndPickingTheEventStoresTheDataDump() {
		startSignedIn();
		host.top(ActivityFeedFragmentActivity.class);
		assertTrue(names(itemsOfList("11")).contains("Opening Keynote: Designing for Everyone"));
		assertTrue(names(itemsOfList("13")).contains("Acme Robotics"));
	}

	private static android.net.Uri itemsOfList(String listId) {
		return ItemTable.CONTENT_URI.buildUpon().appendPath("list").appendPath(listId).build();
	}

	private List<String> names(android.net.Uri uri) {
		List<String> names = new ArrayList<String>();
		Cursor c = host.app().getContentResolver().query(uri, new String[] { "items.name" }, null, null, null);
		try {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return names;
	}
}
