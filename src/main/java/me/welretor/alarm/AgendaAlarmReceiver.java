/*
 * Posts a notification when an agenda alarm fires. It reads the Item and start time from the
 * intent and builds a short "starts at" message. Tapping the notification opens the item's
 * details, and an action button opens the check-in screen. The item id, parsed as an integer, is
 * the request code and notification id, so a new alarm for the same item replaces its earlier
 * notification.
 */
package me.welretor.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.welretor.R;
import me.welretor.api.model.v2.Item;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;

/**
 * An BroadcastReceiver that receives the alarm from the AgendaAlarmService and fires off 
 * an associated Alarm/Notification. 
 * 
 * 
 */
public class AgendaAlarmReceiver extends BroadcastReceiver{

	/**
	 * Extra keys that AgendaAlarmService fills when it schedules the alarm.
	 */
	public static String ALARM_KEY_BUSINESS = "business";
	public static String ALARM_KEY_TIME = "time";
	
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// The Item must be present; it is used below with no null check.
		Item business = (Item) intent.getSerializableExtra(ALARM_KEY_BUSINESS);

		String entityId = business.getId();
		String entityName = business.getName();
		// A missing time defaults to 0, the epoch.
		long time = intent.getLongExtra(ALARM_KEY_TIME, 0);
		// Short, locale-dependent time format. The result is appended after the starts_at string
		// with one space between them.
		String startTimeString = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT,
                Locale.getDefault()).format(new Date(time));
		String msg = context.getResources().getString(R.string.starts_at);
		final String notificationMessage = msg + " " + startTimeString;
		
		Intent detailsActivity = ItemDetailsFragmentActivity.createItemDetailsIntent(entityId, context);
		// setFlags replaces any existing flags. CLEAR_TOP closes activities above an existing
		// details instance in the task.
		detailsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Intent checkinIntent = UpdateFragmentActivity.createIntent(context, business);
		
		// The id must be numeric, or parseInt throws NumberFormatException. Both pending intents
		// share this request code but target different intents, so they stay distinct.
		// FLAG_UPDATE_CURRENT refreshes their extras.
		PendingIntent entityActivityIntent = PendingIntent.getActivity(context, Integer.parseInt(entityId),
				detailsActivity, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent agendaActivityIntent = PendingIntent.getActivity(context, Integer.parseInt(entityId),
				checkinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		
		final NotificationCompat.Builder agendaNotificationBuilder = new NotificationCompat.Builder(context);
		agendaNotificationBuilder.setSmallIcon(R.drawable.notifications_icon)
				.setContentTitle(entityName)
				.setContentText(notificationMessage)
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true)
				.setContentIntent(entityActivityIntent)
				.addAction(R.drawable.ic_check, context.getResources().getString(R.string.check_in), agendaActivityIntent);

		final Notification agendaNotification = agendaNotificationBuilder.build();

		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(Integer.parseInt(entityId), agendaNotification);

		
		

	}
}
