/*
 * Defines the schema, content URIs, MIME types and default ordering for locally stored groups. The
 * rows live in an SQLite table named group_app, while the URIs use the path segment group built on
 * the inherited BASE_CONTENT_URI. createTable must run before any row is written, and dropTable
 * removes the table together with its data.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

public class GroupTable extends BaseDatabaseTable {

	

	private static final String PATH_GROUP = "group";
	private static final String PATH_UNSYNCED_GROUP = "not_hardcoded";
	private static final String PATH_GROUP_NO_YOUR_MATCHES = "no_your_matches";

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_GROUP).build();
	public static final Uri NOT_HARDCODED_URI = CONTENT_URI.buildUpon().appendPath(PATH_UNSYNCED_GROUP).build();
	public static final Uri NO_YOUR_MATCHES_CONTENT_URI = CONTENT_URI.buildUpon().appendPath(PATH_GROUP_NO_YOUR_MATCHES).build();
	/**
	 * Puts the row whose group_id equals 0 first and the one equal to 1 second. Every other group
	 * comes after them, ordered by group_name.
	 */
	public static final String DEFAULT_SORT = "case when "
			+ GroupColumns.GROUP_ID + " = 1 "
					+ " then 1 "
					+ " when "
					+ GroupColumns.GROUP_ID + " = 0 then 0 "
					+ " else 2 end , " + GroupColumns.GROUP_NAME ;
	public static final String CONTENT_TYPE = resources.getString(R.string.provider_groups_mimeType_dir);
	public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_groups_mimeType_item);

	public static Uri buildGroupByIdURI(String id){
		return CONTENT_URI.buildUpon().appendPath(id).build();
	}
	public interface GroupColumns {
		
		/** GroupID */
		String GROUP_ID = "group_id";
		
		/** GroupName */
		String GROUP_NAME = "group_name";
		
		
	}

	public static void createTable(SQLiteDatabase db) {
		// A second insert with a group_id that is already stored replaces the earlier row instead
		// of failing, because of ON CONFLICT REPLACE.
		db.execSQL("CREATE TABLE " + "group_app" + " ( "
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ GroupColumns.GROUP_ID + " TEXT, "
				+ GroupColumns.GROUP_NAME + " TEXT, "
				+ "UNIQUE (" + GroupColumns.GROUP_ID + " ) ON CONFLICT REPLACE"
				+ ") ");
		
	}

	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + "group_app");
		
	}

}
