package me.welretor.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.welretor.AppTestCase;
import me.welretor.LinkHandlerActivity;
import me.welretor.db.tables.ItemTable;

import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the start, sign-in, event, profile and deep link tests. */
public abstract class StartTestCase extends AppTestCase {

	/** Opens a link as the browser would (a VIEW intent for the app's scheme); null for a link without data. */
	protected Activity openLink(String uri) {
		// A null link gives a VIEW intent without data, to test the handler on an empty link.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri == null ? null : Uri.parse(uri));
		// setClass makes the intent explicit, so it reaches LinkHandlerActivity whatever the
		// scheme.
		return host.launch(LinkHandlerActivity.class, intent.setClass(host.app(), LinkHandlerActivity.class));
	}

	/** Presses the positive button of the dialog on top, then runs the app. */
	protected void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click started, such as a server call, before the test goes on.
		host.settle();
	}

	protected boolean isVisible(int id) {
		// The id must exist on the top screen; a missing view gives a NullPointerException.
		return host.top().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The items of a list, as the provider gives them. */
	protected static Uri itemsOfList(String listId) {
		// The provider path is <items>/list/<listId>.
		return ItemTable.CONTENT_URI.buildUpon().appendPath("list").appendPath(listId).build();
	}

	/** The names of the items in the content provider under this URI. */
	protected List<String> itemNames(Uri uri) {
		List<String> names = new ArrayList<String>();
		Cursor c = host.app().getContentResolver().query(uri, new String[] { "items.name" }, null, null, null);
		// The cursor is closed even when reading a row fails.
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
