/*
 * Defines a link table between groups and users, with a URI root and MIME types for it. Each row
 * holds a group id that references group_app(group_id) and a user id that references
 * user(user_id).
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

public class UserGroupsTable extends BaseDatabaseTable {

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("user_group").build();
	public static final String CONTENT_TYPE = resources.getString(R.string.provider_usergroups_mimeType_dir);
	public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_usergroups_mimeType_item);
	
	public static final String DEFAULT_SORT = UserGroupColumns.GROUP_ID;
	
	public interface UserGroupColumns {

		String GROUP_ID = "group_id";
		
		String GROUP_USER_ID = "group_user_id";
		
		String NAME = "name";
	}

	public static void createTable(SQLiteDatabase db) {
		// There is no UNIQUE constraint, so the same group and user pair can be stored more than
		// once. References.USER_ID has no leading space, so it relies on the trailing space after
		// INTEGER.
		String query = "CREATE TABLE " + Tables.USER_GROUP + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
				"," + UserGroupColumns.GROUP_ID + " INTEGER" + References.GROUP_ID +
				"," + UserGroupColumns.GROUP_USER_ID + " INTEGER " + References.USER_ID +
				")";
		db.execSQL(query);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+Tables.USER_GROUP);
	}
}
