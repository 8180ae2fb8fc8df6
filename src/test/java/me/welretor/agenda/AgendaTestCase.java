package me.welretor.agenda;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.robolectric.shadows.ShadowDialog;

import me.welretor.AppTestCase;
import me.welretor.Host;
import me.welretor.R;
import me.welretor.ui.agenda.AgendaDayListFragment;
import me.welretor.ui.agenda.AgendaViewFragment;

/** Reaching the agenda as the user does, and reading its screens. */
abstract class AgendaTestCase extends AppTestCase {

	static final String KEYNOTE = "Opening Keynote: Designing for Everyone";
	static final String PROTOTYPING = "Prototyping with Paper and Code";
	static final String DESIGN_SYSTEMS = "Scaling Design Systems";
	static final String PANEL = "Hardware Startups Panel";
	static final String WORKSHOP = "Accessible Interfaces Workshop";
	static final String PARTY = "Closing Party";

	/** Signs in and picks "Agenda" in the main screen's drawer: the agenda pager. */
	AgendaViewFragment openAgenda() {
		openFromDrawer(startSignedIn(), "Agenda");
		return (AgendaViewFragment) screen(AgendaViewFragment.class);
	}

	/** The pane of the top screen, as this class. */
	Fragment screen(Class<? extends Fragment> cls) {
		Fragment f = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.root_container);
		// isInstance is false for null, so a missing pane also fails here and reports it as null.
		if (!cls.isInstance(f)) {
			throw new AssertionError("expected " + cls.getSimpleName() + ", found " + f + " on " + Host.describe(host.top()));
		}
		return f;
	}

	/** The agenda's page of this day (yyyy-MM-dd), once the pager made it. */
	static AgendaDayListFragment day(AgendaViewFragment agenda, String day) {
		for (Fragment f : agenda.getChildFragmentManager().getFragments()) {
			// Pages are found by their "day_args" argument. Only pages the pager has created are
			// among the child fragments.
			if (f instanceof AgendaDayListFragment && day.equals(f.getArguments().getString("day_args"))) {
				return (AgendaDayListFragment) f;
			}
		}
		throw new AssertionError("no page for " + day);
	}

	/** The row of a list showing this name (null when the list doesn't show it). */
	static View row(ListView list, String name) {
		// A fixed 480×2000 measure and layout makes the list create its rows. Only rows that fit
		// in 2000 px are searched.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.find(list.getChildAt(i), name) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The names the list shows, in order. */
	static String names(ListView list) {
		// Called only to lay the list out; the row it returns is not used.
		row(list, "");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows without a name view are skipped.
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.generic_list_item_text);
			if (name != null) {
				sb.append(sb.length() == 0 ? "" : ", ").append(name.getText());
			}
		}
		return sb.toString();
	}

	/** Picks an action bar item of the fragment, as a tap on it does. */
	void menu(SherlockFragment f, int id) {
		// A bare item with only the id: the fragment acts on the id alone, as it does for a real
		// tap.
		f.onOptionsItemSelected(new ActionMenuItem(host.top(), 0, id, 0, 0, ""));
		host.settle();
	}

	/** The dialog on top of the screen. */
	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so it has to be showing too.
		if (d == null || !d.isShowing()) {
			throw new AssertionError("no dialog is showing");
		}
		return d;
	}

	/** Taps the visible text in this view (a dialog's, a row's), as Host.tap does on a screen. */
	void tapIn(View root, String text) {
		View v = Host.find(root, text);
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" in " + texts(root));
		}
		// Climbs to the nearest clickable ancestor but stops below a list, whose rows are clicked
		// through the list itself.
		while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		// A row without its own listener gets an item click with its position and id, as a tap on
		// the row does.
		if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else {
			v.performClick();
		}
		host.settle();
	}

	/** The visible texts in this view. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// Hidden views and everything under them are left out. Each non-empty text is prefixed " |
		// ".
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(" | ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
