/*
 * Defines the table that links filters to items, keeping a list id beside each link. It also
 * provides the table's content URI, its MIME types and a builder for the links of one list.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

/**
 * <b>{@link BaseColumns}</b><br/>
 * <b>{@link FilterReferenceColumns}</b>
 *
 */
public class FilterReferencesTable extends BaseDatabaseTable {
	/** Main table URI */
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath( PATH_FILTER_REFERENCE ).build();

	/** MIME type for a list of Filter Reference rows */
	public static final String CONTENT_TYPE = resources.getString( R.string.provider_filter_reference_mimeType_dir );

	/** MIME type for a single Filter Reference row */
	public static final String CONTENT_ITEM_TYPE = resources.getString( R.string.provider_filter_reference_mimeType_item );
	
	public interface FilterReferenceColumns {
		/**
		 * This column is named filter_list_id, while FilterTable names its column list_id, so a
		 * join must name each side.
		 */
		String LIST_ID = "filter_list_id";
		String FILTER_ID = "filter_id";
		String ITEM_ID = "item_id";
	}
	
	public static Uri buildFilteReferenceByListIdUri( String listId ) {
		return CONTENT_URI.buildUpon().appendPath( PATH_LIST ).appendPath( listId ).build();
	}
	

	public static void createTable( SQLiteDatabase db ) {
		// A filter and item pair is unique, and storing it again replaces the old row even when
		// the list id differs. All three ids are stored as text.
		db.execSQL( "CREATE TABLE " + PATH_FILTER_REFERENCE + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
				", " + FilterReferenceColumns.LIST_ID + " TEXT" +
				", " + FilterReferenceColumns.FILTER_ID + " TEXT " + " REFERENCES " + PATH_FILTER_REFERENCE + "(" + FilterTable.FilterColumns.FILTER_ID + ")" +
				", " + FilterReferenceColumns.ITEM_ID + " TEXT" + " REFERENCES items(id)" +
				" , UNIQUE ( " + FilterReferenceColumns.FILTER_ID + " , " + FilterReferenceColumns.ITEM_ID + " ) ON CONFLICT REPLACE ) " );
	}

	public static void dropTable( SQLiteDatabase db ) {
		db.execSQL( "DROP TABLE IF EXISTS " + PATH_FILTER_REFERENCE );
	}
}
