package me.welretor.ui;

/**
 * Listener for a decendant of {@link BaseNavigationDrawerFragmentActivity} change the navigation drawer
 * mode.
 *
 */
public interface ActionBarModeChangeListner {
	
	/**
	 * Called when the an action bar mode change is requested
	 * @param actionBarModeChangeType
	 */
	void onActionBarModeChange(int actionBarModeChangeType);

}
