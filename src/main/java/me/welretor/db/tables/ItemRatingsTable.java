/*
 * Holds the SQLite schema and content URIs for item ratings, where each row ties a user to an item
 * with a numeric rating and comments. Queries default to the most recently updated rating first,
 * and the ratings of one item are addressed through buildRatingsForItemUri.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

public class ItemRatingsTable extends BaseDatabaseTable{
	
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("item_ratings").build();
	
	public static final String DEFAULT_SORT = ItemRatingColumns.UPDATED + " DESC";
	
	public static final String CONTENT_TYPE = resources.getString(R.string.provider_itemratings_mimeType_dir);
	public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_itemratings_mimeType_item);
	
	/**
	 * Produces item_ratings/item/{itemId}, with the item id appended as one encoded path segment.
	 */
	public static Uri buildRatingsForItemUri(String itemId){
		return CONTENT_URI.buildUpon().appendPath("item").appendPath(itemId).build();
	}

	public interface ItemRatingColumns {

		/** Updated */
		String UPDATED = "updated";

		/** IsDisabled */
		String IS_DISABLED = "is_disabled";

		/** Rating */
		String RATING = "rating";

		/** RatingID */
		String RATING_ID = "rating_id";

		/** UserID */
		String USER_ID = "user_id";

		/** ItemID */
		String ITEM_ID = "item_id";
		
		/** Comments */
		String COMMENTS = "comments";
		
	}
	
	public static void createTable(SQLiteDatabase db) {
		// rating_id is the external key: a row arriving with a rating_id already present replaces
		// the old row. is_disabled and updated start at 0 when not supplied. The REFERENCES
		// clauses are only enforced if foreign keys are switched on for the connection.
		db.execSQL("CREATE TABLE " + "item_ratings" + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "

				+ ItemRatingColumns.COMMENTS + " TEXT, "
				+ ItemRatingColumns.UPDATED + " INTEGER DEFAULT 0, "
				+ ItemRatingColumns.IS_DISABLED + " INTEGER DEFAULT 0, "
				+ ItemRatingColumns.RATING + " INTEGER, "
				
				+ ItemRatingColumns.RATING_ID + " TEXT NOT NULL, "
				+ ItemRatingColumns.USER_ID + " TEXT REFERENCES " + "user" + "(user_id), "
				+ ItemRatingColumns.ITEM_ID + " TEXT REFERENCES " + "items" + "(id), "
				
				+ "UNIQUE (" + ItemRatingColumns.RATING_ID + ") ON CONFLICT REPLACE"			
				+ ")");
	}

	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + "item_ratings");
		
	}

}
