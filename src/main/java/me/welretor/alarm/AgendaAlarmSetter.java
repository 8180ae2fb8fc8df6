package me.welretor.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A BroadcastReceiver that starts the AgendaAlarmService to create
 * the agenda alarms. 
 * 
 */
public class AgendaAlarmSetter extends BroadcastReceiver{

	/**
	 * Hands the work to AgendaAlarmService with CREATE, which reschedules alarms for all agenda
	 * items.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent ai = new Intent(context, AgendaAlarmService.class);
		ai.setAction(AgendaAlarmService.CREATE);
		context.startService(ai);

	}

}
