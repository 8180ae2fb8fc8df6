/*
 * Defines the local notifications table: its column names, the SQL to create and drop it, and the
 * content URIs and MIME types that address notification rows. The URIs and MIME strings are built
 * from BASE_CONTENT_URI and resources inherited from BaseDatabaseTable, so both must be ready
 * before this class loads.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.R;

public class NotificationsTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("notification").build();
    /**
     * Appends "count" under the notification path, so an id of "count" passed to
     * buidNotificationByIdUri yields this same URI.
     */
    public static final Uri COUNT_CONTENT_URI = CONTENT_URI.buildUpon().appendPath("count").build();
    public static final String CONTENT_TYPE = resources.getString(R.string.provider_notification_mimeType_dir);
    public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_notification_mimeType_item);
    /**
     * Newest first, by the updated timestamp column.
     */
    public static final String NOTIFICATION_SORT = NotificationColumns.UPDATED + " DESC";

    public static Uri buidNotificationByIdUri(String id) {
        return CONTENT_URI.buildUpon().appendPath(id).build();
    }

    public interface NotificationColumns {
        String NOTIFICATION_ID = "notification_id";

        String TITLE = "notification_title";

        String DESCRIPTION = "notification_description";

        String TYPE = "notification_type";

        String UPDATED = "notification_updated";

        String SOURCE_ID = "notification_source_id";

        String TARGET_ID = "notification_target_id";

        String IS_HIDDEN = "notification_is_hidden";

        String ROUTE = "notification_route";
    }

    public static void createTable(SQLiteDatabase db) {
        // NOTIFICATION_ID is unique with ON CONFLICT REPLACE, so storing a notification whose id
        // already exists deletes the old row and inserts the new one under a fresh _id. Rows with
        // a NULL id never conflict with each other. UPDATED is 0 when not given.
        String query = "CREATE TABLE " + Tables.NOTIFICATIONS + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", " + NotificationColumns.NOTIFICATION_ID + " TEXT" +
                ", " + NotificationColumns.TITLE + " TEXT" +
                ", " + NotificationColumns.DESCRIPTION + " TEXT" +
                ", " + NotificationColumns.TYPE + " INTEGER" +
                ", " + NotificationColumns.SOURCE_ID + " TEXT" +
                ", " + NotificationColumns.TARGET_ID + " TEXT" +
                ", " + NotificationColumns.UPDATED + " INTEGER DEFAULT 0 " +
                ", " + NotificationColumns.IS_HIDDEN + " INTEGER" +
                ", " + NotificationColumns.ROUTE + " TEXT" +
                ", UNIQUE (" + NotificationColumns.NOTIFICATION_ID + ") ON CONFLICT REPLACE)";
        db.execSQL(query);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS "+Tables.NOTIFICATIONS);
    }
}
