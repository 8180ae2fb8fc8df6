package me.welretor.ui.itemlists;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import java.util.Arrays;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.ApiCaller;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.Item;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCache;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.AddedToFavoritesCallback;

/**
 * Toggles an item's favorite state on the server, then updates the local cache, the content
 * provider and any agenda alarms.
 */
public class AddToFavoritesHelper {

	/**
	 * Handles adding or removing a Business object from the current user's
	 * favorites list, depending on whether or not the current user has
	 * previously favorited the given object.
	 */
	public static void performScheduleAction(Item item, Context context, String publicKey, AddedToFavoritesCallback callback, int progressMsgId) {
		performScheduleAction(item, context, publicKey, callback, null, progressMsgId);
	}

	/**
	 * Handles adding or removing a Business object from the current user's
	 * favorites list, depending on whether or not the current user has
	 * previously favorited the given object.
	 */
	public static void performScheduleAction(Item item, Context context, String publicKey, AddedToFavoritesCallback callback, View v) {
		performScheduleAction(item, context, publicKey, callback, v, 0);
	}

	/**
	 * Handles adding or removing a Business object from the current user's
	 * favorites list, depending on whether or not the current user has
	 * previously favorited the given object.
	 */
	public static void performScheduleAction(Item item, Context context, String publicKey, AddedToFavoritesCallback callback, View v, int progressMsgId) {

		// The direction comes only from the local UserContextCache, so a stale cache sends the
		// opposite request.
		if (UserContextCache.getInstance().isFavorite(item.getId())) {
			removeFromMySchedule(item, context, publicKey, callback, v, progressMsgId);
		} else {
			addToMySchedule(item, context, publicKey, callback, v, progressMsgId);
		}
	}

	/**
	 * Adds the given Business object to the current user's favorites list.
	 */
	private static void addToMySchedule(final Item item, final Context context, final String publicKey, final AddedToFavoritesCallback callback, final View v,
			int progressMsgId) {

		ApiCaller<Item> call = new ApiCaller<Item>(context, context.getString(R.string.create_favorite), progressMsgId) {
			@Override
			protected Item callApi(Object... params) throws ResponseException {
				String userPublicKey = StateManager.getUserId(context);
				String itemPublicKey = item.getId();
				return ServerApi.createFavorite(userPublicKey, itemPublicKey, null);
			}

			@Override
			protected void onCallback(Item returnValue, Object... params) {
				// Stores the id returned by the server; the next toggle reads this cache.
				UserContextCache.getInstance().storeFavorite(returnValue.getId());
				callback.updateActionView(item, v);
				// The item is rewritten locally so that loaders observing its URIs reload.
				updateItem(item, context);
				// Alarms are touched only for items with timings: they are scheduled on add and
				// cancelled on remove.
				if (item.hasItemTimings()) {
					Intent pass = new Intent(context, AgendaAlarmService.class);
					pass.setAction("CREATESINGLE");
					pass.putExtra("BUSINESS", (Item) item);
					context.startService(pass);
				}
			}

			@Override
			protected void onError(ResponseException caught) {
				super.onError(caught);
				// On error, the cache, content provider and alarms are left unchanged.
				callback.onAddToFavoritesError();
			}
		};
		call.doCall();
	}

	/**
	 * Removes the given Business object from the current user's favorites list.
	 */
	private static void removeFromMySchedule(final Item item, final Context context, final String publicKey, final AddedToFavoritesCallback callback,
			final View v, int progressMsgId) {

		ApiCaller<Item> call = new ApiCaller<Item>(context, context.getString(R.string.create_favorite), progressMsgId) {
			@Override
			protected Item callApi(Object... params) throws ResponseException {
				String userPublicKey = StateManager.getUserId(context);
				String itemPublicKey = item.getId();
				return ServerApi.deleteFavorite(userPublicKey, itemPublicKey, null);
			}

			@Override
			protected void onCallback(Item returnValue, Object... params) {
				// Removes by the local item id, not by any value the server returns.
				UserContextCache.getInstance().deleteFavorite(item.getId());
				callback.updateActionView(item, v);
				updateItem(item, context);
				if (item.hasItemTimings()) {
					Intent pass = new Intent(context, AgendaAlarmService.class);
					pass.setAction("CANCELSINGLE");
					pass.putExtra("BUSINESS", (Item) item);
					context.startService(pass);
				}
			}

			@Override
			protected void onError(ResponseException caught) {
				super.onError(caught);
				callback.onAddToFavoritesError();
			}
		};
		call.doCall();
	}

	/**
	 * Stores information about the given Business object in the local content
	 * provider.
	 * 
	 * @param item
	 *            information about the Business object to store
	 * @param context
	 *            the context to use for obtaining a ContentResolver
	 */
	public static void updateItem(Item item, Context context) {
		// The write runs on an AsyncTask to stay off the main thread.
		new ContentProviderTask(context).execute(item);
	}

	private static class ContentProviderTask extends AsyncTask<Item, Void, Void> {

		Context mContext;

		public ContentProviderTask(Context context) {

			mContext = context;
		}

		@Override
		protected Void doInBackground(Item... params) {
			// Only the first item passed is stored.
			Item item = params[0];
			Uri uri = ItemTable.buildItemUri(item.getId());
			ContentResolver resolver = mContext.getContentResolver();
			// Inserts the row, then notifies the item, item-list and agenda-list URIs so that
			// every list showing it refreshes.
			resolver.insert(uri, item.getContentValues(true));
			resolver.notifyChange(uri, null);
			resolver.notifyChange(ItemTable.buildItemListUri(Arrays.asList(item.getId())), null);
			resolver.notifyChange(ItemTable.buildAgendaItemListUri(Arrays.asList(item.getId())), null);
			return null;
		}
	}
}
