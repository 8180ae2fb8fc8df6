package me.welretor.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * An adapter used by the StickyListHeadersListView. See {@link android.widget.ListAdapter} for
 * more information.
 */
public interface StickyListHeadersAdapter extends ListAdapter {
    /**
     * Get a View that displays the header data at the specified position in the set. You can create a
     * new View or re-use an existing one.
     * 
     * @param position The position of the item within the adapter's data set of the item whose header
     *            view we want.
     * @param convertView The old view to reuse, if possible.
     * @param parent The parent that this view will eventually be attached to
     */
    public View getHeaderView(int position, View convertView, ViewGroup parent);

    /**
     * Get a header id for the item at the specified position. For
     * any two items in your list that should have the same header, this method should return the same
     * ID. For items that should have different headers, this should return a different ID.
     * 
     * @param position The position of the item within the adapter's data set whose header we want.
     */
    public long getHeaderId(int position);
}
