/*
 * Pairs a view with a flag telling whether the view is to be removed.
 */
package me.welretor.components.stickylistheaders;

import android.view.View;

public class ViewOperation {
    View view;
    boolean remove;

    public ViewOperation(View view, boolean remove) {
        this.view = view;
        this.remove = remove;
    }
}
