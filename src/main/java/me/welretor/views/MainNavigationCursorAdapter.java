package me.welretor.views;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.util.Locale;

import me.welretor.R;

/**
 * The action bar's list-navigation spinner over a cursor: both the adapter and
 * the navigation listener given to ActionBar.setListNavigationCallbacks.
 * Each row shows the cursor column {@link #getCursorColumnToDisplayAsTitle()};
 * the closed spinner uses sherlock_spinner_item, the open list main_navigation_list_item
 * (the same layouts as {@link MainNavigationAdapter}).
 */
public abstract class MainNavigationCursorAdapter extends CursorAdapter implements ActionBar.OnNavigationListener {
	private final LayoutInflater mInflater;
	private final boolean mUpperCaseTitles;

	/**
	 * @param upperCaseTitles show the titles in upper case
	 */
	public MainNavigationCursorAdapter(Context context, Cursor c, int flags, boolean upperCaseTitles) {
		super(context, c, flags);
		mInflater = LayoutInflater.from(context);
		mUpperCaseTitles = upperCaseTitles;
	}

	/**
	 * The cursor column holding the title of a row.
	 */
	public abstract int getCursorColumnToDisplayAsTitle();

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The closed spinner's view. bindView fills both this and the drop-down rows, so both
		// layouts need android.R.id.text1.
		return mInflater.inflate(R.layout.sherlock_spinner_item, parent, false);
	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.main_navigation_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// A null title stays null and shows as empty text.
		String title = cursor.getString(getCursorColumnToDisplayAsTitle());
		if (mUpperCaseTitles && title != null) {
			// Upper-cased by the default locale's rules, so the result can differ between locales.
			title = title.toUpperCase(Locale.getDefault());
		}
		((TextView) view.findViewById(android.R.id.text1)).setText(title);
	}
}
