/*
 * Builds batches of calendar-provider operations for the agenda sync. One method inserts one event
 * per agenda cursor row into a given calendar, using the time zone from the event config. The
 * other deletes events by id. ICalendarQuery fixes the column positions used to read the device's
 * calendars.
 */
package me.welretor.ui.agenda;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;

import java.util.ArrayList;
import java.util.TimeZone;

import me.welretor.WelreTorApplication;
import me.welretor.api.model.Admin;
import me.welretor.util.CloudConfigFileManager;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CalendarContract {

    /**
     * Columns are read by position: 6 and 7 become start and end, 3 the title and 4 the
     * description, so the caller's cursor must keep that column order. If there is no event config
     * or the cursor is empty, the batch comes back empty.
     */
    public static ArrayList<ContentProviderOperation> getCalendarEventInsertOperationBatch(Cursor eventsCursor, String calId) {
        Admin admin = CloudConfigFileManager.getEventConfig(WelreTorApplication.getInstance());
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // an empty agenda cursor yields an empty batch
        if (admin != null && eventsCursor.moveToFirst()) {
            ContentValues cv;

            do {
                cv = new ContentValues();
                cv.put("dtstart", eventsCursor.getLong(6));
                cv.put("dtend", eventsCursor.getLong(7));
                cv.put("title", eventsCursor.getString(3));
                cv.put("description", eventsCursor.getString(4));
                cv.put("calendar_id", calId);
                // TimeZone.getTimeZone falls back to GMT for an unknown id, so the event zone is
                // always a valid id.
                cv.put("eventTimezone", TimeZone.getTimeZone(admin.getTimeZone()).getID());
                batch.add(ContentProviderOperation.newInsert(android.provider.CalendarContract.Events.CONTENT_URI).withValues(cv).build());
            } while (eventsCursor.moveToNext());
        }
        return batch;
    }

    /**
     * Each id is appended as a path segment to the events URI, giving one delete per id; an empty
     * array gives an empty batch.
     */
    public static ArrayList<ContentProviderOperation> getCalendarEventDeleteOperationBatch(String[] eventIdArray, String calId) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        for (int i = 0; i < eventIdArray.length; i++) {
            batch.add(ContentProviderOperation.newDelete(
                    android.provider.CalendarContract.Events.CONTENT_URI.buildUpon().appendPath(eventIdArray[i]).build()).build());
        }
        return batch;
    }

    /**
     * The index constants match the order of PROJECTION.
     */
    public interface ICalendarQuery {
        final static int _ID = 0;
        final static int CALENDAR_DISPLAY_NAME = 1;
        final static String[] PROJECTION = new String[] {
                "_id",
                "calendar_displayName",
        };
    }
}
