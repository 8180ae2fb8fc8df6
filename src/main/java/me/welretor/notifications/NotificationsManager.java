/*
 * Loads notification rows, or a notification count, from the notifications content provider
 * through the support LoaderManager and sends the results as local broadcasts. Callers start a
 * load with the get or init methods, and onCreateLoader builds the query for the loader id it is
 * given. onLoadFinished turns the finished cursor into an intent that LocalBroadcastManager sends.
 * Marking notifications as read runs on an AsyncTask: it first sets notification_is_hidden to 1 in
 * the local table and then calls ServerApi. Both loaders are keyed by the two fixed id fields, so
 * every start call and callback has to use those same constants.
 */
package me.welretor.notifications;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.Notification;
import me.welretor.api.services.ResponseException;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.LogUtils;

public class NotificationsManager implements LoaderManager.LoaderCallbacks<Cursor> {
	
private static final String TAG = LogUtils.getTag(NotificationsManager.class);
	
	/**
	 * Serves as the loader context and as the source of the support LoaderManager; when it is
	 * null, getNotificationCount and getNotifications do nothing.
	 */
	private FragmentActivity mFragmentActivity;
	/**
	 * A LoaderManager keys loaders by id, so these two values are what separate the list query
	 * from the count query in the callbacks.
	 */
	private final int NOTIFICATION_LOADER_ID = 127;
	private final int NOTIFICATION_COUNT_LOADER_ID = 128;
	
	/**
	 * Receivers register for these two actions and read the payload stored under the matching key
	 * constant.
	 */
	public static final String NOTIFICATION_EVENT = "notification_event";
	public static final String NOTIFICATION_LIST_KEY = "notification_list";
	public static final String NOTIFICATION_COUNT_EVENT = "notification_count_event";
	public static final String NOTIFICATION_COUNT_KEY = "notification_count";
	
	public NotificationsManager(FragmentActivity fragmentActivity)
	{
		mFragmentActivity = fragmentActivity;
	}
	
	public void getNotificationCount(){
		if( mFragmentActivity != null )
		{
			 // restartLoader drops any existing loader with this id and queries again, so each
			 // call produces a fresh count broadcast once loading finishes.
			 mFragmentActivity.getSupportLoaderManager().restartLoader(NOTIFICATION_COUNT_LOADER_ID, null, this);
		}
		
	}
	
	public void geUntReadNotifications(){
		
		
	}
	
	public void getNotifications(){
		if( mFragmentActivity != null )
		{
			mFragmentActivity.getSupportLoaderManager().restartLoader(NOTIFICATION_LOADER_ID, null, this);
		}
	}
	
	public void markNotificationAsRead(Notification notification){
		AsyncTask<Notification, Void, Void> markAsReadTask = new AsyncTask<Notification,Void,Void>(){

			@Override
			protected Void doInBackground(Notification... params) {
				try
				{
					Notification notification = params[0];
					ContentValues values = Notification.getContentValuesForNotification(notification);
					values.put("notification_is_hidden", 1);
					// The local row is updated before the server call, so it stays hidden even
					// when the server throws a ResponseException, which is only logged.
					WelreTorApplication.getInstance().getContentResolver().update(
							NotificationsTable.buidNotificationByIdUri(notification.getId()), values, 
							"notification_id = ?", new String[] { notification.getId() });
					ServerApi.markNotificationRead(params[0].getId());
				}
				catch( ResponseException e )
				{
					Log.e(TAG, "Error marking notification read", e );
				}
				return null;
			}
			
		};
		
		markAsReadTask.execute(notification);
	}
	
	public void markAllNotificationAsRead()
	{
		AsyncTask<Void, Void, Void> markAsReadTask = new AsyncTask<Void,Void,Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				try {
					ContentValues cv = new ContentValues();
					cv.put("notification_is_hidden", 1);
					
					// A null selection applies the hidden flag to every row under CONTENT_URI.
					WelreTorApplication.getInstance().getContentResolver().update(NotificationsTable.CONTENT_URI, cv, null, null);
					
					ServerApi.markAllNotificationsRead();
				} catch( ResponseException e )
				{
					Log.e(TAG, "Error marking notifications read", e );
				}
				
				return null;
			}
		};
		
		markAsReadTask.execute();
	}
	
	// loader callbacks
	@Override
	public CursorLoader onCreateLoader(int loaderId, Bundle loaderArgBundle) 
	{
		// An id that matches neither constant returns null.
		CursorLoader cursorLoader = null;
		
		if(loaderId == NOTIFICATION_LOADER_ID)
		{
			// Rows are sorted by notification_updated in descending order, so the newest update
			// comes first in the broadcast list.
			cursorLoader = new CursorLoader(mFragmentActivity, NotificationsTable.CONTENT_URI, UtilCursor.INotificationQuery.PROJECTION, null, null, "notification_updated DESC");
		}
		else if(loaderId == NOTIFICATION_COUNT_LOADER_ID)
		{
			cursorLoader = new CursorLoader(mFragmentActivity, NotificationsTable.COUNT_CONTENT_URI, new String[] { "notification_count" }, null, null, null);
		}
		
		return cursorLoader;
	}
	

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
		if(loader.getId() == NOTIFICATION_LOADER_ID)
		{
			createNotificationList(cursor);
		}
		else if(loader.getId() == NOTIFICATION_COUNT_LOADER_ID)
		{
			// When the cursor is empty, no count broadcast is sent.
			if( cursor.moveToFirst() )
			{
				int notificationCount = cursor.getInt(
				cursor.getColumnIndex("notification_count"));
				LocalBroadcastManager.getInstance(WelreTorApplication.getInstance()).sendBroadcast( createNotificationCountIntent(notificationCount) );
			}
		}
	}

	
	private void createNotificationList(Cursor cursor)
	{
		List<Notification> notifications = new ArrayList<Notification>();
		
		// The cursor is rewound to before the first row so that moveToNext visits every row even
		// if this cursor was read before; for example, a three-row cursor gives a list of three
		// notifications.
		cursor.moveToPosition(-1);
		while( cursor.moveToNext() )
		{
			Notification notification = new Notification(cursor);
			notifications.add(notification);
		}
		
		// The cast holds because the list was created as an ArrayList, which is the type putExtra
		// takes here.
		LocalBroadcastManager.getInstance(WelreTorApplication.getInstance()).sendBroadcast( createNotificationListIntent((ArrayList<Notification>)notifications) );
	}
	
	private Intent createNotificationCountIntent(int count)
	{
		Intent intent = new Intent(NOTIFICATION_COUNT_EVENT);
		intent.putExtra(NOTIFICATION_COUNT_KEY, count);
		return intent;
	}
	
	private Intent createNotificationListIntent(ArrayList<Notification> notifications)
	{
		Intent intent = new Intent(NOTIFICATION_EVENT);
		intent.putExtra(NOTIFICATION_LIST_KEY, notifications);
		return intent;
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		
	}
	
	public void initNotificationCountLoader(LoaderManager loaderManager)
	{
		// initLoader reuses an existing loader with this id and redelivers its last result,
		// whereas getNotificationCount always queries again.
		loaderManager.initLoader(NOTIFICATION_COUNT_LOADER_ID, null, this);
	}
	
	public void initNotificationLoader(LoaderManager loaderManager)
	{
		loaderManager.initLoader(NOTIFICATION_LOADER_ID, null, this);
	}
}
