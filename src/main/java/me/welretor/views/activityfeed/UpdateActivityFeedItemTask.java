/*
 * Writes one activity feed item to the activity table off the main thread, then posts an
 * ActivityGroupModifiedEvent for its group on the default EventBus once the insert call has
 * returned. The Gson parser is built once in the constructor and used to turn the item into
 * content values.
 */
package me.welretor.views.activityfeed;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.db.tables.ActivityTable;
import me.welretor.image.Utils;
import me.welretor.util.LogUtils;

public class UpdateActivityFeedItemTask extends AsyncTask<Void, Void, Void> {
	@SuppressWarnings("unused")
	private static final String TAG = LogUtils.getTag(UpdateActivityFeedItemTask.class);

	private Context mContext;
	private ActivityFeedItem mActivityFeedItem;
	private Gson mGson;

	public UpdateActivityFeedItemTask(Context context, ActivityFeedItem activity) {
		mContext = context;
		mActivityFeedItem = activity;
		mGson = Utils.createGsonParser();
	}

	@Override
	protected Void doInBackground(Void... params) {
		mContext.getContentResolver().insert(ActivityTable.CONTENT_URI, mActivityFeedItem.getContentValues(mGson));
		EventBus.getDefault().post(new ActivityGroupModifiedEvent(mActivityFeedItem.getActivityGroupId()));

		return null;
	}
}
