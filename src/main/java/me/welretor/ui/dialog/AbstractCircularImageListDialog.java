/*
 * Shows a dialog that lists people as a circular picture and a name, and opens a screen for the
 * tapped row. Subclasses supply the title, an adapter built from their data list, and the intent
 * for a row's model id. The view and the data can arrive in either order. onCreateView and
 * setDataList each call init only once the other has already run, so the adapter and click
 * listener are attached as soon as both exist.
 */
package me.welretor.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.views.CircularPersonView;

public abstract class AbstractCircularImageListDialog extends DialogFragment {

	private ListView mList;
	private CircularImageListAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root is cast straight to ListView, so the layout's root element has to be a
		// ListView.
		mList = (ListView) inflater.inflate(R.layout.people_list_dialog, container);
		getDialog().setTitle(getDialogTitle());

		if (mAdapter != null) {
			init();
		}

		return mList;
	}

	public void setDataList(List<?> data) {
		mAdapter = getAdapter(data);

		if (mList != null) {
			init();
		}
	}

	/**
	 * Binds the adapter. A tapped row's model id is turned into an intent by the subclass and
	 * started from the hosting activity.
	 */
	private void init() {
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parentView, View childView, int position, long id) {
				String modelId = mAdapter.getModelId(position);
				Intent intent = getItemClickIntent(modelId);
				getActivity().startActivity(intent);
			}
		});
	}

	protected abstract String getDialogTitle();

	protected abstract CircularImageListAdapter getAdapter(List<?> data);

	protected abstract Intent getItemClickIntent(String id);

	protected abstract class CircularImageListAdapter extends BaseAdapter {
		protected List<?> people;

		public CircularImageListAdapter(List<?> people) {
			this.people = people;
		}

		@Override
		public int getCount() {
			return people.size();
		}

		@Override
		public Object getItem(int position) {
			return people.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions. Clicks look up the real model id through getModelId
			// instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// A row is inflated only when no recycled view is passed in. A recycled row has its
			// name and picture overwritten below, so no old data is left showing.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.people_list_dialog_item, null);
			}

			String imageUrl = getImageUrl(position);
			String name = getName(position);

			CircularPersonView image = (CircularPersonView) view.findViewById(R.id.people_grid_dialog_item_picture);
			TextView nameView = (TextView) view.findViewById(R.id.people_grid_dialog_item_name);
			nameView.setText(name);
			image.setData(imageUrl, name);

			return view;
		}

		abstract String getName(int position);
		abstract String getImageUrl(int position);
		abstract String getModelId(int position);

	}

}
