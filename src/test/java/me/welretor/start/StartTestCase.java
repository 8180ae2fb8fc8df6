package me.welretor.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.AppTestCase;
import me.welretor.LinkHandlerActivity;
import me.welretor.R;
import me.welretor.api.model.Grid;

import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the start, sign-in, event, profile and deep link tests. */
public abstract class StartTestCase extends AppTestCase {

	/** Picks the microapp with this title in the main screen's drawer list. */
	protected Activity openFromDrawer(String title) {
		ListView drawer = (ListView) host.top().findViewById(R.id.microapps_navigation_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (title.equals(((Grid) drawer.getAdapter().getItem(i)).getTitle())) {
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, drawer.getAdapter().getItemId(i));
				host.settle();
				return host.top();
			}
		}
		throw new AssertionError("no " + title + " in the drawer");
	}

	/** Opens a link as the browser would (a VIEW intent for the app's scheme); null for a link without data. */
	protected Activity openLink(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri == null ? null : Uri.parse(uri));
		return host.launch(LinkHandlerActivity.class, intent.setClass(host.app(), LinkHandlerActivity.class));
	}

	/** Presses the positive button of the dialog on top, then runs the app. */
	protected void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	protected boolean isVisible(int id) {
		return host.top().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The names of the items in the content provider under this URI. */
	protected List<String> itemNames(Uri uri) {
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
