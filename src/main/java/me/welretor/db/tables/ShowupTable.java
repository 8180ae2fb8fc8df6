/*
 * Defines the showups table, which pairs a user with a session and stores that user's name and
 * image. It also provides URIs that address showups by item or by user.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

public class ShowupTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("showup").build();
    public static final String CONTENT_TYPE = resources.getString(R.string.provider_showup_mimeType_dir);
    public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_showup_mimeType_item);

    /**
     * Sorted by last name with SQLite's default binary collation, so letter case affects the
     * order.
     */
    public static final String DEFAULT_SORT = ShowupColumns.USER_LAST_NAME;

    public static Uri buildShowupsForItemUri(String itemId) {
        // Gives showup/item/{itemId}; buildShowupsForUserUri gives showup/user/{userId} under the
        // same root.
        return CONTENT_URI.buildUpon().appendPath("item").appendPath(itemId).build();
    }

    public static Uri buildShowupsForUserUri(String userId) {
        return CONTENT_URI.buildUpon().appendPath("user").appendPath(userId).build();
    }

    public interface ShowupColumns {
        String SESSION_ID = "session_id";
        String USER_ID = "user_id";
        String USER_FIRST_NAME = "user_first_name";
        String USER_LAST_NAME = "user_last_name";
        String USER_IMAGE_URL = "user_image_url";
    }

    public static void createTable(SQLiteDatabase db) {
        // The UNIQUE pair (user_id, session_id) keeps one row per user per session. Inserting the
        // same pair again replaces the earlier row, so new name or image values overwrite the old
        // ones. Both ids are required.
        String query = "CREATE TABLE " + Tables.SHOWUPS + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", " + ShowupColumns.SESSION_ID + " TEXT NOT NULL" +
                ", " + ShowupColumns.USER_ID + " TEXT NOT NULL" +
                ", " + ShowupColumns.USER_FIRST_NAME + " TEXT" +
                ", " + ShowupColumns.USER_LAST_NAME + " TEXT" +
                ", " + ShowupColumns.USER_IMAGE_URL + " TEXT" +
                ", UNIQUE (" + ShowupColumns.USER_ID + " , " + ShowupColumns.SESSION_ID + ") ON CONFLICT REPLACE)";
        db.execSQL(query);

    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SHOWUPS);
    }
}
