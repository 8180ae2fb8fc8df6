/*
 * Declares a one-method callback that is handed a View.
 */
package me.welretor.util;

import android.view.View;

public interface OnViewFinishedLayoutListener {

	public void viewFinishedLayout( View view );
}
