/*
 * Schedules and cancels agenda reminder alarms on the IntentService worker thread. The action
 * picks one of four operations. CREATE and CANCEL walk every item in the user's agenda through the
 * content provider, while the SINGLE variants use the Item passed under ITEM_EXTRA. Each alarm is
 * a broadcast to AgendaAlarmReceiver whose action and request code come from the item id.
 * Rebuilding the same PendingIntent later therefore matches the earlier one, which is what
 * cancellation relies on.
 */
package me.welretor.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;

import me.welretor.StateManager;
import me.welretor.api.model.v2.Item;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DateUtils;

/**
 * A custom IntentService that receives requests to create alarms and 
 * sets those alarms using the AlarmManager. 
 * 
 */

public class AgendaAlarmService extends IntentService{
	
	/**
	 * Action names for onHandleIntent. Any other action is ignored.
	 */
	public static final String CREATE = "CREATE";
	public static final String CREATE_SINGLE = "CREATESINGLE";
	public static final String CANCEL = "CANCEL";
	public static final String CANCEL_SINGLE = "CANCELSINGLE";
	public static final String ITEM_EXTRA = "BUSINESS";
	
	/**
	 * 1000 * 60 * 10 = 600,000 ms, a ten-minute lead before the start time.
	 */
	private static long TIME_BEFORE_NOTIFICATION = 1000 * 60 * 10;
	
	private AlarmManager mAlarmManager;
	
	public AgendaAlarmService() {
		super("AgendaAlarmService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Fetched for each intent, before any helper that uses it.
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		
		String action = intent.getAction();
		Item intentBusiness = null;
		
		// Without the extra, intentBusiness stays null, and the single actions then do nothing
		// because businessIsValid rejects null.
		if ((intent.getExtras() != null) && (intent.getExtras().get(ITEM_EXTRA) != null)) {
			intentBusiness = (Item) intent.getExtras().get(ITEM_EXTRA);
		}
		
		if (CREATE.equals(action)) {
			executeCreate();
		} else if (CREATE_SINGLE.equals(action)) {
			executeCreateSingle(intentBusiness);
		} else if (CANCEL.equals(action)) {
			executeCancel();
		} else if (CANCEL_SINGLE.equals(action)) {
			executeCancelSingle(intentBusiness);
		}
		
	}
	
	private void executeCreate() {
		
		Cursor c = getAllAgendaItemsCursor();
		
		// On an empty cursor moveToFirst is false, so the loop is skipped and the cursor is still
		// closed.
		if (c.moveToFirst()) {
			do {
				Item bus = new Item(c, false);
				setAlarmFromBusiness(bus);
				
			} while (c.moveToNext());

		} 
		c.close();
	
	}
	
	private void executeCreateSingle(Item item) {
		setAlarmFromBusiness(item);
	}
	
	private void executeCancel() {
		Cursor c = getAllAgendaItemsCursor();
		
		if (c.moveToFirst()) {
			do {
				Item bus = new Item(c, false);
				cancelAlarmFromBusiness(bus);
			} while (c.moveToNext());
			
		}
		
		c.close();
	}
	
	private void executeCancelSingle(Item item) {
		cancelAlarmFromBusiness(item);
	}

	private void setAlarmFromBusiness(Item item) {
		
		
		if (StateManager.isAgendaNotificationEnabled(getApplicationContext())) {  // only schedule when agenda notifications are enabled.
			if (businessIsValid(item)) {

				// Skips items that have already started. An item starting within the next ten
				// minutes gets a trigger time in the past, which AlarmManager delivers
				// immediately. For example, a start at 12:05 seen at 12:00 triggers at 11:55, so
				// the alarm fires at once.
				if (DateUtils.isInPast(item.getStartDate())) {
					return;
				}
				
				long startTime = item.getStartDate().getTime();	
				// RTC_WAKEUP wakes the device. Setting the same PendingIntent again replaces the
				// earlier alarm.
				mAlarmManager.set(AlarmManager.RTC_WAKEUP, startTime - TIME_BEFORE_NOTIFICATION,
						createPendingIntentFromBusiness(item));
			}
		}
	}
	
	/**
	 * Cancellation ignores the notification setting, so alarms can be removed after notifications
	 * are turned off.
	 */
	private void cancelAlarmFromBusiness(Item item) {
		
		if (businessIsValid(item)) {
			
			mAlarmManager.cancel(createPendingIntentFromBusiness(item));
			
		}
		
	}
	
	private Cursor getAllAgendaItemsCursor() {
		return getContentResolver().query(ItemTable.buildAllUserAgendaUri(), 
				UtilCursor.IItemsQuery.PROJECTION, null, null, null);
	}
	
	
	private PendingIntent createPendingIntentFromBusiness(Item b) {
		Intent i = new Intent(this, AgendaAlarmReceiver.class);

		long startTime = b.getStartDate().getTime();

		// Using the id as the action keeps intents for different items distinct under intent
		// matching.
		i.setAction(b.getId());
		i.putExtra(AgendaAlarmReceiver.ALARM_KEY_BUSINESS, b);
		i.putExtra(AgendaAlarmReceiver.ALARM_KEY_TIME, startTime);

		// The id must be numeric for parseInt. FLAG_UPDATE_CURRENT updates the Item and time
		// extras on an existing pending intent.
		PendingIntent sender = PendingIntent.getBroadcast(this, Integer.parseInt(b.getId()), i, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		return sender;
	}
	
	/**
	 * An Item is only usable if it exists and has a start date, since that date sets the trigger
	 * time.
	 */
	private boolean businessIsValid(Item b) {
		return ((b != null) && (b.getStartDate() != null));
	}
	

}
