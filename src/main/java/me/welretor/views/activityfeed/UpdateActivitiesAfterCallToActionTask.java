/*
 * Runs on a background thread to push a new call-to-action onto every stored activity that shares
 * the given item's target and type. It reads the activity table newest first and rebuilds each
 * matching row as an ActivityFeedItem. It swaps in the new call-to-action, queues the row as an
 * insert, and applies all queued inserts in one batch against the provider authority. Each match
 * posts an ActivityGroupModifiedEvent on the default EventBus, and at the end content observers of
 * the group list and of the item's own group are notified.
 */
package me.welretor.views.activityfeed;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import me.welretor.R;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.image.Utils;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.CrashReportUtils;

public class UpdateActivitiesAfterCallToActionTask extends AsyncTask<ActivityFeedItem, Void, Void> {
	private Context mContext;

	public UpdateActivitiesAfterCallToActionTask(Context context) {
		mContext = context;

	}

	@Override
	protected Void doInBackground(ActivityFeedItem... params) {
		// Only the first argument is used; any further items passed to execute are ignored.
		ActivityFeedItem newActivityItem = params[0];
		Gson gson = Utils.createGsonParser();

		Cursor activitiesCursor = null;
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		try {
			activitiesCursor = mContext.getContentResolver().query(ActivityTable.CONTENT_URI, UtilCursor.IActivityQuery.PROJECTION,
					null, null, "created DESC");

			activitiesCursor.moveToFirst();

			// Column 11 holds the target item id, column 18 the activity type
			while (!activitiesCursor.isAfterLast()) {
				// The target id arrives as a string and is parsed for the comparison, and the type
				// is matched by enum ordinal, so a target "42" of the same type matches a row that
				// stores 42 there.
				if(activitiesCursor.getInt(11) == Integer.parseInt(newActivityItem.getTarget().getId())
						&& activitiesCursor.getInt(18) == newActivityItem.getType().ordinal()){
					ActivityFeedItem affectedActivityFeedItem = new ActivityFeedItem(activitiesCursor, gson);
					affectedActivityFeedItem.setCallToAction(newActivityItem.getCallToAction());
					
					operations.add(ContentProviderOperation.newInsert(ActivityTable.CONTENT_URI).withValues(affectedActivityFeedItem.getContentValues(gson)).build());
					// Posted during the scan, before the batch below is applied.
					EventBus.getDefault().post(new ActivityGroupModifiedEvent(affectedActivityFeedItem.getActivityGroupId()));
				}
				
				activitiesCursor.moveToNext();
			}

			String authority = mContext.getResources().getString(R.string.provider_authority);
			mContext.getContentResolver().applyBatch(authority, operations);

		} catch (RemoteException e) {
			CrashReportUtils.reportException(e);
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			CrashReportUtils.reportException(e);
			e.printStackTrace();
		} finally {
			if (activitiesCursor != null) {
				activitiesCursor.close();
			}
		}

		// This sits outside the try, so observers are notified even when the batch failed with one
		// of the caught exceptions.
		mContext.getContentResolver().notifyChange(ActivityGroupTable.CONTENT_URI, null);
		mContext.getContentResolver().notifyChange(ActivityTable.buildbyActivityGroupId(newActivityItem.getActivityGroupId()), null);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

}
