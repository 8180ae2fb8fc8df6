/*
 * Copies the agenda cursor into the first calendar on the device, taken in ascending _id order. It
 * first deletes the events that the previous sync saved, then inserts the new ones and saves their
 * ids as a comma-joined string for the next run. The integer result chooses which toast
 * onPostExecute shows.
 */
package me.welretor.ui.agenda;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.util.LogUtils;

import org.apache.commons.lang.StringUtils;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MyAgendaCalendarSync extends AsyncTask<Cursor, Void, Integer> {

    private static final String TAG = LogUtils.getTag(MyAgendaCalendarSync.class);
    /**
     * Result codes passed from doInBackground to onPostExecute.
     */
    private final static int NO_CALENDAR = 1;
    private final static int ERROR = 2;
    private final static int SUCCESS = 3;
    private static final String authority = "com.android.calendar";
    /**
     * Preference key for the ids of the events inserted by the last successful sync.
     */
    private static final String SYNCED_EVENT_KEY = "synced_event_calendar";
    private static final String TOKENIZER = ",";
    /**
     * Set on the background thread and read in onPostExecute for the success message.
     */
    String calenderName;

    @Override
    protected Integer doInBackground(Cursor... params) {
        ContentResolver cr = WelreTorApplication.getInstance().getContentResolver();
        Cursor calendersCursor = cr.query(android.provider.CalendarContract.Calendars.CONTENT_URI,
                CalendarContract.ICalendarQuery.PROJECTION, null, null,
                "_id ASC ");
        // A null cursor means the calendar provider could not be queried, and this is reported the
        // same way as having no calendars.
        if (calendersCursor == null) {
            return NO_CALENDAR;
        } else {
            try {
                if (calendersCursor.moveToFirst()) {
                    String calenderId = calendersCursor.getString(CalendarContract.ICalendarQuery._ID);

                    calenderName = calendersCursor.getString(CalendarContract.ICalendarQuery.CALENDAR_DISPLAY_NAME);
                    String eventIds = StateManager.getPersistedString(WelreTorApplication.getInstance(), SYNCED_EVENT_KEY);
                    // A blank value, as on the first run, means there is nothing to delete.
                    if (!StringUtils.isBlank(eventIds)) {
                        String[] eventIdList = eventIds.split(TOKENIZER);
                        ArrayList<ContentProviderOperation> deleteBatch = CalendarContract.getCalendarEventDeleteOperationBatch(eventIdList, calenderId);
                        cr.applyBatch(authority, deleteBatch);
                    }
                    Cursor cursor = params[0];
                    ArrayList<ContentProviderOperation> batch = CalendarContract.getCalendarEventInsertOperationBatch(cursor, calenderId);
                    // The inserts run in a single batch after the deletes.
                    ContentProviderResult[] cResult = cr.applyBatch(authority, batch);
                    StringBuilder sb = new StringBuilder();
                    // Each insert result's URI ends with the new event id, so results ending in 12
                    // and 13 are stored as "12,13".
                    for (int i = 0, length = cResult.length; i < length; i++) {
                        sb.append(cResult[i].uri.getLastPathSegment());
                        if (i < length - 1) {
                            sb.append(TOKENIZER);
                        }
                    }
                    StateManager.keepString(WelreTorApplication.getInstance(), SYNCED_EVENT_KEY, sb.toString());
                    return SUCCESS;
                } else {
                    return NO_CALENDAR;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                // Only the calendars cursor is closed here; the agenda cursor still belongs to the
                // caller.
                calendersCursor.close();
            }
        }
        return ERROR;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == SUCCESS) {
            Toast.makeText(WelreTorApplication.getInstance(), WelreTorApplication.getInstance().getString(R.string.calendar_sync_complete, calenderName), Toast.LENGTH_SHORT).show();
        } else if (result == NO_CALENDAR) {
            Toast.makeText(WelreTorApplication.getInstance(), WelreTorApplication.getInstance().getString(R.string.no_calendars_on_device_to_sync_with), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(WelreTorApplication.getInstance(), WelreTorApplication.getInstance().getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
        }
    }
}
