/*
 * Inflates a quick-search menu item and wires its SearchView to a SearchHandler. Each text change
 * becomes onSearch, and closing or collapsing the view becomes onSearchClose. Losing focus
 * collapses the item, which in turn reaches onSearchClose through the collapse listener.
 */
package me.welretor.util;

import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import me.welretor.R;

/**
 * Contains helper methods for common search functionality.
 */
public class SearchHelper {

	public static void setupQuickSearch(Menu menu, MenuInflater inflater, final SearchHandler callback) {
		inflater.inflate(R.menu.quicksearch_menu_items, menu);
		final MenuItem searchViewMenuItem = menu.findItem(R.id.menu_search);
		final SearchView searchView = (SearchView) searchViewMenuItem.getActionView();
		// The query is reset while the text listener is detached, and the new listener is attached
		// only at the end. This keeps the reset from reaching callback.
		searchView.setQuery("", true);
		searchView.setOnQueryTextListener(null);
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submit is consumed and does nothing, since searching already happens on each
				// change.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Fires on every edit, including when text is deleted down to empty.
				callback.onSearch(newText);
				return true;
			}

		};
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// close the action view
				if (!hasFocus) {
					// Collapsing here triggers onMenuItemActionCollapse below, which calls
					// onSearchClose.
					searchViewMenuItem.collapseActionView();
				}
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				callback.onSearchClose();
				// Returning false leaves the SearchView's own close behaviour in place.
				return false;
			}
		});
		searchView.setOnQueryTextListener(queryTextListener);
		searchViewMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Both this and the close listener call onSearchClose, so a handler may see it
				// more than once per session.
				callback.onSearchClose();
				return true;
			}
		});
	}
	
	public interface SearchHandler {
		public void onSearch(String query);
		public void onSearchClose();
	}
}
