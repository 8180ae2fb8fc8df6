package me.welretor;

import android.app.SearchManager;
import android.content.ComponentName;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * Keeps the search a screen asks for (Activity.startSearch), for {@link Host#search(String)} to submit as the
 * system's search dialog does (Robolectric's own shadow shows no dialog and drops it).
 */
@Implements(SearchManager.class)
public class SearchDialogShadow extends ShadowSearchManager {

	/** The screen that asked for the search and the app data it passed; null when none is open. */
	static ComponentName launchActivity;
	static Bundle appData;

	/**
	 * Replaces the platform call, recording the request instead of showing a dialog.
	 */
	@Implementation
	protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
			Bundle appSearchData, boolean globalSearch) {
		// Static, so the latest request overwrites any earlier one and stays until the next.
		SearchDialogShadow.launchActivity = launchActivity;
		SearchDialogShadow.appData = appSearchData;
	}
}
