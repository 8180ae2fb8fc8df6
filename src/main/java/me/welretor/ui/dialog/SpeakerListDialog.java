package me.welretor.ui.dialog;

import android.content.Intent;

import java.util.List;

import me.welretor.R;
import me.welretor.api.model.v2.dto.AgendaDTO.ItemLink;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;

public class SpeakerListDialog extends AbstractCircularImageListDialog {

	@Override
	protected String getDialogTitle() {
		return getResources().getString(R.string.speakers);
	}

	@Override
	protected CircularImageListAdapter getAdapter(List<?> data) {
		// setDataList must be given ItemLink objects. Each row reads the link's name, imageUrl and
		// id fields directly.
		return new SpeakersPeopleGridAdapter((List<ItemLink>) data);
	}

	@Override
	protected Intent getItemClickIntent(String id) {
		return ItemDetailsFragmentActivity.createItemDetailsIntent(id, getActivity());
	}

	private class SpeakersPeopleGridAdapter extends CircularImageListAdapter {
		@SuppressWarnings("unchecked")
		public SpeakersPeopleGridAdapter(List<ItemLink> speakers) {
			super(speakers);
		}

		@Override
		String getName(int position) {
			return ((ItemLink) people.get(position)).name;
		}

		@Override
		String getImageUrl(int position) {
			return ((ItemLink) people.get(position)).imageUrl;
		}

		@Override
		String getModelId(int position) {
			// This id goes to createItemDetailsIntent, so a tapped speaker opens as item details.
			return ((ItemLink) people.get(position)).id;
		}
	}
}
