/*
 * Defines a table of user actions, keyed by action type and mapping id and carrying an optional
 * action id and metadata text, along with a URI that names one entry by type and mapping id.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;
import me.welretor.api.model.v2.UserAction;

public class UserSyncTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("user_sync").build();
    public static final String CONTENT_TYPE = resources.getString(R.string.provider_user_sync_mimeType_dir);
    public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_user_sync_mimeType_item);

    public static Uri createDeleteUri(UserAction type, String id) {
        // The type goes into the URI as its enum ordinal, so ordinal 2 with id "42" gives
        // user_sync/type/2/mappingId/42. Reordering the UserAction constants changes that number.
        return CONTENT_URI.buildUpon().appendPath("type").appendPath(type.ordinal()+"").appendPath("mappingId").appendPath(id).build();
    }

    public interface UserSyncColumns {
        String TYPE = "type";
        String ACTION_ID = "action_id";
        String MAPPING_ID = "mapping_id";
        String METADATA = "metadata";
    }

    public static void createTable(SQLiteDatabase db) {
        // Type and mapping id are both required, and their pair is unique, so recording the same
        // action type for the same mapping id again replaces the earlier row.
        String query = "CREATE TABLE " + Tables.USER_SYNC + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", " + UserSyncColumns.TYPE + " INTEGER NOT NULL" +
				"," + UserSyncColumns.ACTION_ID + " TEXT" +
                "," + UserSyncColumns.MAPPING_ID + " TEXT NOT NULL" +
				"," + UserSyncColumns.METADATA + " TEXT" +
                ", UNIQUE (" + UserSyncColumns.TYPE + "," + UserSyncColumns.MAPPING_ID + ") ON CONFLICT REPLACE)";
        db.execSQL(query);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.USER_SYNC);
    }
}
