/*
 * Creates and drops the connection table, which records follower links between pairs of user ids.
 * Each id refers to user(user_id).
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class ConnectionTable extends BaseDatabaseTable{
	
	
	public interface ConnectionColumns {
		String USER_ID = "connection_user_id";
        String FOLLOWED_BY_USER_ID = "following_user_id";
	}
	
	public static void createTable( SQLiteDatabase db ) {
		// Each pair of user and follower is unique, so storing an existing pair again replaces
		// that row instead of adding a second one.
		db.execSQL( "CREATE TABLE connection (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				ConnectionColumns.USER_ID + " INTEGER REFERENCES " + PATH_USER + "(user_id), " +
                ConnectionColumns.FOLLOWED_BY_USER_ID + " INTEGER REFERENCES " + PATH_USER + "(user_id), " +
				"UNIQUE (" + ConnectionColumns.USER_ID +"," + ConnectionColumns.FOLLOWED_BY_USER_ID + ") ON CONFLICT REPLACE)");
	}
	
	public static void dropTable( SQLiteDatabase db ) {
		db.execSQL( "DROP TABLE IF EXISTS connection" );
	}

}
