/*
 * Creates and drops a one-column table of suggestion text. The column takes its name from
 * SearchManager.SUGGEST_COLUMN_TEXT_1, the column the Android search framework reads suggestion
 * text from, and rejects NULL.
 */
package me.welretor.db.tables;

import android.app.SearchManager;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class SearchSuggestTable extends BaseDatabaseTable {

	public static void createTable(SQLiteDatabase db) {
		String query = "CREATE TABLE " + Tables.SEARCH_SUGGEST + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
				"," + SearchManager.SUGGEST_COLUMN_TEXT_1 + " TEXT NOT NULL" +
				")";
		db.execSQL(query);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+Tables.SEARCH_SUGGEST);
	}
}
