/*
 * Turns a JSON push payload into a system notification. The constructor parses the payload with
 * Gson and builds the notification at once, choosing its tap target from the payload's route, or
 * else from its checkin id, where non-zero ids also get a Comment action button. notifyComment and
 * notifyLike repeat the tap-target step, and showNotification posts the result under one of two
 * fixed IDs.
 */
package me.welretor.ui.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import me.welretor.R;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.api.model.Payload;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.image.Utils;
import me.welretor.ui.CheckinCommentsFragment;
import me.welretor.ui.OnboardingFlowActivity;

import org.apache.commons.lang.StringUtils;

public class PushNotificationHelper {

    /**
     * Each value is an ID for NotificationManager.notify, and a later notify with the same ID
     * replaces the shown notification; NOTIFY_ME_ID is also passed to the comments screen.
     */
    private static final int NOTIFY_ME_ID = 2601;
    private static final int GOD_NOTIFY_ME_ID = 2602;

    private Context mContext;
    private NotificationCompat.Builder mBuilder;
    private Payload mPayload;
    private String mCheckinId;

    public PushNotificationHelper(Context context, String payLoad) {
        mContext = context;
        Gson gson = Utils.createGsonParser();
        mPayload = gson.fromJson(payLoad, new TypeToken<Payload>() {
        }.getType());
        buildNotificationBuilder();
    }

    public NotificationCompat.Builder getmBuilder() {
        return mBuilder;
    }

    public void buildNotificationBuilder() {
        mBuilder = new NotificationCompat.Builder(mContext);
        // The expanded text is aps plus details on a new line when details are non-blank, while
        // the collapsed text stays aps alone.
        final String details = mPayload.getDetails();
        String contentString = mPayload.getAps();
        if (StringUtils.isNotBlank(details)) {
            contentString = contentString + "\n" + details;
        }
        mBuilder.setContentTitle(mPayload.getTitle() == null ? mContext.getString(R.string.app_name) : mPayload.getTitle()).setSmallIcon(R.drawable.notifications_icon).setContentText(mPayload.getAps()).setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle().bigText(contentString));
        viewAction();
    }

    public void notifyComment() {
        commentAction();
        viewAction();
    }

    public void notifyLike() {
        viewAction();
    }

    private void viewAction() {
        Intent intent = null;
        mCheckinId = "" + String.valueOf(mPayload.getCheckinId());
        //Route
        if (StringUtils.isNotBlank(mPayload.getRoute())) {
            intent = RouteHelper.getIntentFromRoute(mPayload.getRoute(), mContext, null);
        }

        // A route counts only if RouteHelper returns an intent; otherwise a checkin id of "0"
        // opens onboarding and any other id opens that checkin's comments after conversion to an
        // activity id.
        if (intent == null) {
            if (mCheckinId.equals("0")) {
                intent = OnboardingFlowActivity.createIntent(mContext);
            } else {
                mCheckinId = ActivityFeedItem.createActivityIdFromCheckinId(mCheckinId);
                intent = CheckinCommentsFragment.createIntent(mContext, mCheckinId, null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                commentAction();
            }
        }


        // Request code 0 here and 1 in commentAction keep the tap and button PendingIntents
        // distinct.
        PendingIntent pI = PendingIntent.getActivity(mContext.getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        mBuilder.setContentIntent(pI);
    }

    private void commentAction() {
        // Reads mCheckinId, so it relies on an earlier viewAction call having set that field.
        Intent intent = CheckinCommentsFragment.createIntent(mContext, mCheckinId, null, true, NOTIFY_ME_ID);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pI = PendingIntent.getActivity(mContext.getApplicationContext(), 1, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        mBuilder.addAction(R.drawable.comment, "Comment", pI);
    }

    public void showNotification() {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty checkin id gets its own ID, so it never replaces a checkin notification.
        if (StringUtils.isEmpty(mCheckinId)) {
            notificationManager.notify(GOD_NOTIFY_ME_ID, mBuilder.build());
        } else {
            notificationManager.notify(NOTIFY_ME_ID, mBuilder.build());
        }
    }
}
