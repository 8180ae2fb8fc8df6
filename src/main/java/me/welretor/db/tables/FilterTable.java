/*
 * Defines the filter table, where each row is one filter of a filter group within one list, with
 * an applied flag and a colour. It also supplies content URIs that select filters by id or by
 * list, and item counts per filter group, with or without a search query.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

/**
 * <b>{@link BaseColumns}</b><br/>
 * <b>{@link FilterColumns}</b>
 *
 */
public class FilterTable extends BaseDatabaseTable {
	/** Main table URI */
	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath( PATH_FILTER ).build();

	/** MIME type for a list of Filter rows */
	public static final String CONTENT_TYPE = resources.getString( R.string.provider_filter_mimeType_dir );

	/** MIME type for a single Filter row */
	public static final String CONTENT_ITEM_TYPE = resources.getString( R.string.provider_filter_mimeType_item );

	public interface FilterColumns {
		String LIST_ID = "list_id";
		String FILTER_ID = "filter_id";
		String FILTER_GROUP_ID = "filter_group_id";
		String FILTER_NAME = "filter_name";
		String IS_APPLIED = "filer_is_applied";
		String FILTER_GROUP_NAME = "filter_group_name";
		String FILTER_GROUP_TYPE = "filter_group_type";
		String COLOR = "color";
	}
	
	/**
	 * Orders rows by group name and then by filter name within each group, both ascending.
	 */
	public static final String DEFAULT_SORT_FILTERS = FilterColumns.FILTER_GROUP_NAME + " ASC ," +
			FilterColumns.FILTER_NAME + " " + " ASC";
	
	/**
	 * Build a {@link Uri} representing this location.
	 */
	public static final Uri buildFilterById( String filterId ) {
		return CONTENT_URI.buildUpon().appendPath( filterId ).build();
	}

	public static Uri buildFilterByListID( String listId ) {
		return CONTENT_URI.buildUpon().appendPath( PATH_LIST ).appendPath( listId ).build();
	}

	public static Uri buildFilterItemCountByFilterGroupId ( String filterGroupId ) {
		return CONTENT_URI.buildUpon().appendPath( PATH_FILTER_ITEM_COUNT ).appendPath( filterGroupId ).build();
	}

	public static Uri buildFilterItemCountByFilterGroupIdSearch ( String filterGroupId, String query ) {
		// The query becomes its own segment after search. For example, group g1 and query abc give
		// .../filter/filter_item_count/g1/search/abc, and appendPath encodes characters such as a
		// slash in the query.
		return CONTENT_URI.buildUpon().appendPath( PATH_FILTER_ITEM_COUNT ).appendPath(filterGroupId ).appendPath(PATH_SEARCH).appendPath(query).build();
	}

	public static void createTable( SQLiteDatabase db ) {
		// A filter id is unique only within a list, so the same filter can hold one row per list,
		// and a repeated pair replaces its row. The applied flag defaults to 0.
		db.execSQL( "CREATE TABLE " + PATH_FILTER + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
				", " + FilterColumns.FILTER_ID + " TEXT" +
				", " + FilterColumns.LIST_ID + " TEXT" + " REFERENCES " + PATH_LIST + "(list_id)" +
				", " + FilterColumns.FILTER_NAME + " TEXT" +
				", " + FilterColumns.IS_APPLIED + " INTEGER DEFAULT 0 " +
				"," + FilterColumns.FILTER_GROUP_NAME + " TEXT" +
				", " + FilterColumns.FILTER_GROUP_ID + " TEXT" +
				", " + FilterColumns.FILTER_GROUP_TYPE + " TEXT" +
				", " + FilterColumns.COLOR + " TEXT" +
				", " + "UNIQUE (" + FilterColumns.FILTER_ID + " , " + FilterColumns.LIST_ID + ") ON CONFLICT REPLACE" + ")" );
	}

	public static void dropTable( SQLiteDatabase db ) {
		db.execSQL( "DROP TABLE IF EXISTS " + PATH_FILTER );
	}
}
