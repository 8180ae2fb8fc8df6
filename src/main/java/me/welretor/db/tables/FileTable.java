/*
 * Defines the SQLite file table, its content URIs and its MIME types. Each file belongs to a list
 * through file_list_id, and files are ordered by display order.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

/**
 * File Table
 *
 */
public class FileTable extends BaseDatabaseTable {

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath( PATH_FILE ).build();

	public static final String CONTENT_TYPE = resources.getString( R.string.provider_file_mimeType_dir );
	public static final String CONTENT_ITEM_TYPE =  resources.getString( R.string.provider_file_mimeType_item );

	public interface FileColumns {

		public static final String FILE_ID = "file_id";
		public static final String NAME = "file_name";
		public static final String URL = "file_url";
		public static final String DISPLAY_ORDER = "file_display_order";				
		public static final String LIST_ID = "file_list_id";
	}

	public static final String DEFAULT_SORT = FileColumns.DISPLAY_ORDER + " ASC ";

	/**
	 * Build a {@link Uri} representing this location.
	 */
	public static Uri buildByListId( String itemId ) {
		return CONTENT_URI.buildUpon().appendPath(PATH_LIST).appendPath( itemId ).build();
	}

	public static Uri buildByFileId( String fileId ) {
		return CONTENT_URI.buildUpon().appendPath(fileId ).build();
	}

    /**
     * Create the FileTable SQLlite table
     */
	public static void createTable( SQLiteDatabase db ) {
		// File id is required and unique, so inserting a known file id replaces its row. Display
		// order defaults to 0, and list id is text that refers to list(list_id).
		db.execSQL( "CREATE TABLE " + PATH_FILE + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					FileColumns.FILE_ID + " INTEGER NOT NULL," +
					FileColumns.NAME + " TEXT," +
					FileColumns.URL + " TEXT," +
					FileColumns.DISPLAY_ORDER + " INTEGER DEFAULT 0," +
					FileColumns.LIST_ID + " TEXT REFERENCES " + PATH_LIST + "(list_id)," +
				"UNIQUE (" + FileColumns.FILE_ID + ") ON CONFLICT REPLACE" + ")" );
	}

	public static void dropTable( SQLiteDatabase db ) {
		db.execSQL( "DROP TABLE IF EXISTS " + PATH_FILE );
	}

}
