package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the SQLite badges table and its content URI. The column names sit in a package-private
 * interface, so only classes in this package can reach them.
 */
public class BadgesTable extends BaseDatabaseTable {

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath( PATH_BADGE ).build();

	interface BadgesColumns{
		String STICKER_ID="sticker_id";
		String NAME="name";
		String DESCRIPTION="description";
		String DISPLAY_ORDER="display_order";
		String CREATED="created";
		String IMAGE_URL="image_url";
		String IMAGE_URL_2X="image_url_2x";
		String CHECKIN_ID="checkin_id";
	}

	/**
	 * Sorts by display order, ascending.
	 */
	public static final String DEFAULT_SORT_ALPHA = BadgesColumns.DISPLAY_ORDER + " ASC";

	public static void createTable( SQLiteDatabase db ) {
		// The table name is written out as badges here, while PATH_BADGE, which the content URI
		// uses, holds badge. Sticker id is unique and defaults to 0, so a row with a repeated
		// sticker id, including rows left at the default, replaces the earlier one.
		db.execSQL( "CREATE TABLE badges (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				BadgesColumns.STICKER_ID + " INTEGER DEFAULT 0," +
				BadgesColumns.NAME + " TEXT," +
				BadgesColumns.DESCRIPTION + " TEXT," +
				BadgesColumns.DISPLAY_ORDER + " INTEGER DEFAULT 0," +
				BadgesColumns.CREATED + " INTEGER DEFAULT 0," + 
                BadgesColumns.IMAGE_URL +" TEXT," +
				BadgesColumns.IMAGE_URL_2X +" TEXT," +
				BadgesColumns.CHECKIN_ID + " INTEGER, " + 
				" UNIQUE (" + BadgesColumns.STICKER_ID + ") ON CONFLICT REPLACE" + ")" );

	}

	public static void dropTable( SQLiteDatabase db ) {
		db.execSQL( "DROP TABLE IF EXISTS badges" );
	}

}
