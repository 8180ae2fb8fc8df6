package me.welretor.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over a List of T; each row's view is made by
 * {@link #getViewImpl(Object, int, View)}.
 */
public abstract class SectionAdapter<T> extends BaseAdapter {
	/**
	 * The list is kept as given and read on every call, so changes to it show after
	 * notifyDataSetChanged().
	 */
	private final List<T> mItems;

	public SectionAdapter(Context context, List<T> items) {
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable when rows are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is handed on, so getViewImpl may reuse it and should fill every field it
		// sets.
		return getViewImpl(getItem(position), position, convertView);
	}

	protected abstract View getViewImpl(T item, int position, View convertView);
}
