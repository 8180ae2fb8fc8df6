/*
 * Saves one item rating on a background thread: the rating is stamped with the item id given at
 * construction, and its content values are inserted through the ContentResolver at that item's
 * ratings URI.
 */
package me.welretor.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import me.welretor.api.model.v2.ItemRating;
import me.welretor.db.tables.ItemRatingsTable;

public class UpdateRatingTask extends AsyncTask<ItemRating, Void, Void> {

	private String mItemId;
	private Context mContext;

	public UpdateRatingTask(Context context, String itemId){
		super();

		mContext = context;
		mItemId = itemId;

	}
	@Override
	protected Void doInBackground(ItemRating... params) {

		// Only the first argument is used; extra ratings are ignored, and calling execute with
		// none throws ArrayIndexOutOfBoundsException.
		ItemRating myRating = params[0];

		//make sure item Id set in the contentValues before we insert.
		myRating.setItemId(mItemId);

		// The item id was set just above, so the URI and the inserted values name the same item.
		final Uri itemUri = ItemRatingsTable.buildRatingsForItemUri("" +
				myRating.getItemId());
		ContentResolver resolver = mContext.getContentResolver();
		resolver.insert(itemUri, myRating.getContentValues());

		return null;
	}

}
