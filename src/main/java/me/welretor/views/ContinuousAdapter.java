/*
 * Wraps another ListAdapter and, while hasMore is true, adds one extra position after the wrapped
 * adapter's items. That extra position reports view type -1 and adds one to the type count.
 * getView delegates every position to AdapterWrapper. Subclasses must implement appendData.
 */
package me.welretor.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public abstract class ContinuousAdapter extends AdapterWrapper{
	private int moreResource;
	private int addResource;
	private int searchResource;
	private boolean hasMore;

	public ContinuousAdapter(ListAdapter adapter, int moreResource, int addResource){
		super(adapter);
		this.moreResource = moreResource;
		this.addResource = addResource;
	}
	
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	
	private int calcMorePositions() {
		int morePositions = 0;
		// Returns 1 when hasMore is set and 0 otherwise.
		if(hasMore) morePositions++;
		return morePositions;
	}
	
	@Override
	public int getCount() {
		return super.getCount() + calcMorePositions();
	}
	
	@Override
	public int getItemViewType(int position) {
		// Positions past the wrapped items return -1, the Adapter value for ignored types, so
		// those rows are not recycled. With 10 wrapped items and hasMore set, getCount is 11 and
		// position 10 returns -1.
		if(position>=super.getCount()) return -1;
		return super.getItemViewType(position);
	}
	
	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount()+calcMorePositions();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}
	
	protected abstract void appendData();
}
