/*
 * Describes the item_file table of files attached to items, with content URIs for all files, for
 * the files of one item, or for a single file id. createTable builds the table and then its index
 * on item_file_id. dropTable removes the table, and SQLite drops that index with it, so the two
 * can run again in that order.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

public class ItemFileTable extends BaseDatabaseTable{
	
	private static final String PATH_ITEM_FILE = "item_file";
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEM_FILE).build();
	
	
	/**
	 * Orders by item_file_display_order ascending. Rows stored without an order take the column
	 * default 0, so they come before any positive order.
	 */
	public static final String DEFAULT_SORT_ALPHA = ItemFileColumns.DISPLAY_ORDER + " ASC " ;

	public static final String CONTENT_TYPE = resources.getString(R.string.provider_itemfile_mimeType_dir);
	public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_itemfile_showup_mimeType_item);
	
	/**
	 * Yields item_file/item/{itemId}; for example, item id 42 gives .../item_file/item/42, one
	 * segment deeper than buildByItemFileId's item_file/{id}.
	 */
	public static Uri buildByItemId(String itemId){
		return CONTENT_URI.buildUpon().appendPath("item").appendPath(itemId).build();
	}

	public static Uri buildByItemFileId(String itemFileId) {
		return CONTENT_URI.buildUpon().appendPath(itemFileId).build();
	}
	
	public interface ItemFileColumns {

		/** ItemFileID */
		String ITEM_FILE_ID = "item_file_id";

		/** Name */
		String NAME = "item_file_name";

		/** URL */
		String URL = "item_file_url";

		/** DisplayOrder */
		String DISPLAY_ORDER = "item_file_display_order";

		/** ItemId */
		String ITEM_ID = "item_file_item_id";
		
	}
	
	public static void createTable(SQLiteDatabase db) {
		db.execSQL( "CREATE TABLE " + PATH_ITEM_FILE + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				
				+ ItemFileColumns.ITEM_FILE_ID + " INTEGER NOT NULL,"
				+ ItemFileColumns.NAME + " TEXT,"
				+ ItemFileColumns.URL + " TEXT,"
				+ ItemFileColumns.DISPLAY_ORDER + " INTEGER DEFAULT 0,"
				+ ItemFileColumns.ITEM_ID + " TEXT REFERENCES " + "items" + "(id),"
				
				+ "UNIQUE (" + ItemFileColumns.ITEM_FILE_ID + ") ON CONFLICT REPLACE"			
				+ ")");
		
		// Runs after CREATE TABLE because the index needs the table to exist. CREATE INDEX carries
		// no IF NOT EXISTS, so this only succeeds on a freshly created table.
		createIndex(db);
	}
	
	private static void createIndex(SQLiteDatabase db) {
		db.execSQL("CREATE INDEX  item_file_item_file_id ON " + PATH_ITEM_FILE 
					+ "( "
					+ ItemFileColumns.ITEM_FILE_ID
					+ " )");	
	}

	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + PATH_ITEM_FILE);
		
	}

}
