/*
 * Lets the user pick an item: a click returns the chosen item's id and name to the calling
 * activity as the result, instead of opening its details, and section headers are turned off.
 */
package me.welretor.ui.itemlists;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;

import me.welretor.api.model.v2.Item;

public class CHyveListFragment extends BaseItemsListFragment {

	@Override
	protected void startItemOnClickActivity(AbsListView l, View v,
			int position, long id) {
		Cursor c = (Cursor) getListAdapter().getItem(position);
		Item item = new Item();
		String businessId = c.getString(1);
		String businessName = c.getString(4);
		item.setId(businessId);
		item.setName(businessName);
		// The item is added to the intent built from the fragment arguments, which then becomes
		// the result data.
		Intent intent = getIntent();
		intent.putExtra("item", item);
		// RESULT_OK
		getActivity().setResult(-1, intent);
		getActivity().finish();

	}

	@Override
	public boolean isSectionEnabled() {
		return false;
	}

}
