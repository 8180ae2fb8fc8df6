package me.welretor.ui.dialog;

import android.content.Intent;

import java.util.List;

import me.welretor.R;
import me.welretor.api.model.v2.Showup;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;

public class ShowupListDialog extends AbstractCircularImageListDialog {

	@Override
	protected String getDialogTitle() {
		return getResources().getString(R.string.checkins);
	}

	@Override
	protected CircularImageListAdapter getAdapter(List<?> data) {
		// The list passed to setDataList must hold Showup objects. The cast is unchecked, so a
		// wrong element type fails only later, in the adapter's per-row casts.
		return new ShowupsPeopleGridAdapter((List<Showup>) data);
	}

	@Override
	protected Intent getItemClickIntent(String id) {
		return ProfileDisplayFragmentActivity.createProfileActivityIntent(id, getActivity());
	}

	private class ShowupsPeopleGridAdapter extends CircularImageListAdapter {
		@SuppressWarnings("unchecked")
		public ShowupsPeopleGridAdapter(List<Showup> showups) {
			super(showups);
		}

		@Override
		String getName(int position) {
			return ((Showup) people.get(position)).getUser().createUserViewName(false);
		}

		@Override
		String getImageUrl(int position) {
			return ((Showup) people.get(position)).getUser().getImageUrl();
		}

		@Override
		String getModelId(int position) {
			// Uses the showup's user id, so the profile screen receives a user id rather than a
			// showup id.
			return ((Showup) people.get(position)).getUser().getUserId();
		}
	}
}
