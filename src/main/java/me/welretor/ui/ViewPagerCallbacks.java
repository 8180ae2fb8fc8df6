/*
 * Callback with one method, asking the implementer to hide its ViewPager.
 */
package me.welretor.ui;

/**
 * ViewPager callbacks.
 */
public interface ViewPagerCallbacks {

	public abstract void hideViewPager();

}
