package me.welretor.views;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The action bar's list-navigation spinner over entries keyed by title
 * (see BaseListNavigationActivity).
 */
public class MainNavigationAdapter extends SimpleAdapter {

	public MainNavigationAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		// Plain SimpleAdapter binding: each key in from fills the view whose id is at the same
		// index in to.
		super(context, data, resource, from, to);
	}
}
