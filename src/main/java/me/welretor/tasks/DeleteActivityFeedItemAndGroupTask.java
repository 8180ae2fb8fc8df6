/*
 * Removes one activity row and one activity group row through the content resolver on a background
 * thread. It then tells observers of the current user's grouped feed to reload.
 */
package me.welretor.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;

/**
 * Deletes an activity feed item and its activity group.
 */
public class DeleteActivityFeedItemAndGroupTask extends AsyncTask<Void, Void, Void> {

    private String mActivityId;
    private String mActivityGroupId;

    public DeleteActivityFeedItemAndGroupTask(String activityId,
                                              String activityGroupId) {

        mActivityId = activityId;
        mActivityGroupId = activityGroupId;

    }

    @Override
    protected Void doInBackground(Void... params) {

        // Uses the application context, so the task needs no Context from its caller.
        Context mContext = WelreTorApplication.getInstance();

        // Delete the activity itself
        Uri uri = ActivityTable.buildbyActivityId(mActivityId);
        mContext.getContentResolver().delete(uri, null, null);

        // Delete the activity group
        uri = ActivityGroupTable.buildbyActivityGroupId(mActivityGroupId);
        mContext.getContentResolver().delete(uri, null, null);

        // The activity feed needs to be redrawn
        uri = ActivityGroupTable.buildActivitiesByActivityGroupingIdUri(StateManager.getUserId(mContext));
        // Sent after both deletes, so observers reread only once the rows are gone; the feed URI
        // differs from the two deleted ones.
        mContext.getContentResolver().notifyChange(uri, null);

        return null;
    }
}
