/*
 * Defines the SQLite activity table, its column names, and the content URIs that reach a single
 * activity, the activities of a group, or those of a mapping. createTable creates the table and
 * then two indexes, and dropTable drops it. Each activity row names its group through
 * activity_group_id, the same column name the activity group table uses.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

/**
 * Activity table
 *
 */
public class ActivityTable extends BaseDatabaseTable {

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath( PATH_ACTIVITY ).build();
	
	public static final String CONTENT_TYPE = resources.getString( R.string.provider_activity_mimeType_dir );
	public static final String CONTENT_ITEM_TYPE =  resources.getString( R.string.provider_activity_mimeType_item );
	

	public interface ActivityColumns {

		public static final String ACTIVITY_ID = "activity_id";
		public static final String ACTIVITY_GROUP_ID = "activity_group_id";
		public static final String CHECKIN_ASSOCIATIONS = "checkin_associations";
		public static final String COMMENTS = "comments";
		public static final String IMAGES = "images";
		public static final String LIKES = "likes";
		public static final String MAPPING_ID = "mapping_id";
		public static final String SOURCE_USER_ID = "source_user_id";
		public static final String TARGET_DESCRIPTION = "target_description";
		public static final String TARGET_ID = "target_id";
		public static final String TARGET_NAME = "target_name";
		public static final String TARGET_IMAGE_URL = "target_image_url";
		public static final String TARGET_DATA_TYPE = "target_data_type";
		public static final String TARGET_FACT = "target_fact";
		public static final String TARGET_FACT_TYPE = "target_fact_type";
		public static final String TARGET_ITEM_TYPE = "target_item_type";
		public static final String TYPE = "type";
		public static final String CREATED = "created";
		public static final String VERB = "verb";
		public static final String CALL_TO_ACTION = "call_to_action";
		public static final String ACTIVITY_CONTEXT = "activity_context";
		public static final String NOTES = "notes";
		public static final String HAS_USER_PERFORMED_CURRENT_ACTION = "has_user_performed_current_action";
		public static final String IS_PROMOTED = "is_promoted";

	}

	/**
	 * Newest activities first, by created.
	 */
	public static final String DEFAULT_SORT_CREATED = ActivityColumns.CREATED + " DESC";

	/**
	 * Build a {@link Uri} representing this location.
	 */
	public static Uri buildbyActivityId( String activityId ) {
		return CONTENT_URI.buildUpon().appendPath( activityId ).build();
	}
	public static Uri buildbyActivityGroupId( String activityGroupId ) {
		// Yields .../activity/activity_group/<activityGroupId>; the extra segment keeps this shape
		// apart from a bare activity id.
		return CONTENT_URI.buildUpon().appendPath(PATH_ACTIVITY_GROUP).appendPath( activityGroupId ).build();
	}
	public static Uri buildByMappingId( String mappingId ) {
		// Uses the column name mapping_id as the path segment, giving
		// .../activity/mapping_id/<mappingId>.
		return CONTENT_URI.buildUpon().appendPath(ActivityColumns.MAPPING_ID ).appendPath( mappingId ).build();
	}
	
	public static void createTable( SQLiteDatabase db ) {
		// Activity id and group id are both required and unique together. Inserting an existing
		// pair replaces the old row, so the same activity can hold one row in each group. Mapping
		// id is a required integer, source user refers to user(user_id), and the two flag columns
		// default to 0.
		db.execSQL( "CREATE TABLE " + PATH_ACTIVITY + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				ActivityColumns.ACTIVITY_ID + " TEXT NOT NULL, " +
				ActivityColumns.ACTIVITY_GROUP_ID + " TEXT NOT NULL, " + 
				ActivityColumns.CREATED + " INTEGER DEFAULT 0, " +
				ActivityColumns.CALL_TO_ACTION + " TEXT, " +
				ActivityColumns.CHECKIN_ASSOCIATIONS + " TEXT, " +
				ActivityColumns.COMMENTS + " TEXT, " +
				ActivityColumns.IMAGES + " TEXT, " +
				ActivityColumns.LIKES + " TEXT, " +
				ActivityColumns.MAPPING_ID  + " INTEGER NOT NULL, " +
				ActivityColumns.SOURCE_USER_ID + " INTEGER REFERENCES " + PATH_USER + "(user_id), " +
				ActivityColumns.TARGET_DESCRIPTION + " TEXT, " +
				ActivityColumns.TARGET_ID + " TEXT, " +
				ActivityColumns.TARGET_IMAGE_URL + " TEXT, " +
				ActivityColumns.TARGET_NAME + " TEXT, " +
				ActivityColumns.TARGET_DATA_TYPE + " TEXT, " +
				ActivityColumns.TARGET_FACT + " TEXT, " +
				ActivityColumns.TARGET_FACT_TYPE + " TEXT, " +
				ActivityColumns.TARGET_ITEM_TYPE + " TEXT, " +
                ActivityColumns.TYPE + " TEXT, " +
				ActivityColumns.VERB + " TEXT, " +
				ActivityColumns.ACTIVITY_CONTEXT + " TEXT, " +
				ActivityColumns.NOTES + " TEXT, " +
				ActivityColumns.HAS_USER_PERFORMED_CURRENT_ACTION + " INTEGER DEFAULT 0, " +
				ActivityColumns.IS_PROMOTED + " INTEGER DEFAULT 0, " +
				"UNIQUE (" + ActivityColumns.ACTIVITY_ID + ","+ ActivityColumns.ACTIVITY_GROUP_ID +") ON CONFLICT REPLACE)");
		// Runs only after the table exists, because both indexes are built on it.
		createIndex(db);
	}

	private static void createIndex( SQLiteDatabase db ) {
		// Group id leads, so the index serves listing every activity of a group as well as finding
		// one activity within it.
		db.execSQL("CREATE INDEX  activity_activity_group_id ON activity( "
				+ ActivityColumns.ACTIVITY_GROUP_ID + "," + ActivityColumns.ACTIVITY_ID + " )");
		// Serves filtering by source user, optionally narrowed by type.
		db.execSQL("CREATE INDEX  activity_source_user_id ON activity( "
				+ ActivityColumns.SOURCE_USER_ID + " , "+ ActivityColumns.TYPE+" )");
	}

	public static void dropTable( SQLiteDatabase db ) {
		db.execSQL( "DROP TABLE IF EXISTS " + PATH_ACTIVITY );
	}

}
