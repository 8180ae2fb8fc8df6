package me.welretor.views;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * An adapter that hands every call to a wrapped ListAdapter, so that a
 * subclass can add rows or views around it (ContinuousAdapter,
 * NeverEndingCursorAdapter). Changes of the wrapped adapter are passed on
 * to this adapter's observers.
 */
public class AdapterWrapper extends BaseAdapter {
	/**
	 * Positions are the wrapped adapter's. A subclass that adds rows must override every
	 * position-based method together.
	 */
	private final ListAdapter mWrapped;

	public AdapterWrapper(ListAdapter wrapped) {
		mWrapped = wrapped;
		// The list observes only this wrapper. Without this relay it would never hear of changes
		// in the wrapped adapter. The wrapped adapter keeps a reference to this wrapper for as
		// long as it lives.
		mWrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public int getCount() {
		return mWrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mWrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mWrapped.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return mWrapped.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return mWrapped.getViewTypeCount();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mWrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return mWrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mWrapped.getView(position, convertView, parent);
	}
}
