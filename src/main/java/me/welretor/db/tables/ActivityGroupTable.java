/*
 * Defines the SQLite table of grouped activities and the content URIs that address its rows.
 * Column names live in ActivityGroupColumns, and the URI builders extend CONTENT_URI. createTable
 * creates the table and then its index, while dropTable removes the table.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

public class ActivityGroupTable extends BaseDatabaseTable {

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath( PATH_ACTIVITY_GROUP ).build();
	public static final String CONTENT_TYPE = resources.getString( R.string.provider_activitygroup_mimeType_dir );
	public static final String CONTENT_ITEM_TYPE = resources.getString( R.string.provider_activitygroup_mimeType_item );

	public interface ActivityGroupColumns {
		public static final String POSITION_ITEM_FEED = "position_activity_feed";
		public static final String ACTIVITY_GROUP_ID = "activity_group_id";
		public static final String TYPE = "type";
		public static final String VERB = "verb";
		public static final String ACTIVITY_TYPE = "activity_type";
		public static final String UPDATED = "updated";
		public static final String NUMBER_ACTIVITY_GROUPED = "number_activity_grouped";
		public static final String ACTIVITIES = "activities";
		public static final String GROUPING_ID = "grouping_id";

	}

	/**
	 * Newest groups first, by the updated column.
	 */
	public static final String DEFAULT_SORT_CREATED = ActivityGroupColumns.UPDATED + " DESC";

	public static final Uri buildActivitiesByActivityGroupingIdUri( String groupingId ) {
		return CONTENT_URI.buildUpon().appendPath( PATH_USER ).appendPath( groupingId ).build();
	}

	public static Uri buildbyActivityGroupId( String activityId ) {
		return CONTENT_URI.buildUpon().appendPath( activityId ).build();
	}

	public static void createTable( SQLiteDatabase db ) {
		// A row is unique per pair of group id and grouping id, and inserting an existing pair
		// replaces the old row. Grouping id defaults to '0' and the count of grouped activities
		// defaults to 1.
		db.execSQL( "CREATE TABLE " + PATH_ACTIVITY_GROUP + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				ActivityGroupColumns.ACTIVITY_GROUP_ID + " TEXT NOT NULL, " +
				ActivityGroupColumns.TYPE + " TEXT, " +
				ActivityGroupColumns.VERB + " TEXT, " +
				ActivityGroupColumns.ACTIVITY_TYPE + " TEXT, " +
				ActivityGroupColumns.UPDATED + " INTEGER DEFAULT 0, " +
				ActivityGroupColumns.NUMBER_ACTIVITY_GROUPED + " INTEGER DEFAULT 1, " +
				ActivityGroupColumns.ACTIVITIES + " TEXT, " +
				ActivityGroupColumns.GROUPING_ID + " TEXT DEFAULT '0', " +
				"UNIQUE (" + ActivityGroupColumns.ACTIVITY_GROUP_ID + ","
				+ ActivityGroupColumns.GROUPING_ID + ") ON CONFLICT REPLACE" + ")" );

		// Must come after the CREATE TABLE, because the index is built on activity_group.
		createIndex( db );
	}

	/**
	 * Grouping id leads the index, so lookups by grouping id alone can use it as well as lookups
	 * by both columns.
	 */
	private static void createIndex( SQLiteDatabase db ) {
		db.execSQL( "CREATE INDEX  activity_group_grouping_id ON activity_group( "
				+ ActivityGroupColumns.GROUPING_ID + " ," + ActivityGroupColumns.ACTIVITY_GROUP_ID + ")");

	}

	public static void dropTable( SQLiteDatabase db ) {
		db.execSQL("DROP TABLE IF EXISTS " + PATH_ACTIVITY_GROUP );
	}

}
