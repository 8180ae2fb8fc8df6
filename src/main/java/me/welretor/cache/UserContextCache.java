/*
 * Holds the user's sync actions (likes, favorites, follows, showups, ratings) in memory, keyed by
 * action type and mapping id, and mirrors them from the user sync table. A single instance loads
 * the whole table in a background task when it is created, and again whenever its content observer
 * reports a change; after each load, registered listeners are told on the main thread. Store and
 * delete methods change the map at once, so queries see the change immediately, and write to the
 * provider in a separate background task. Queries read only the map.
 */
package me.welretor.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welretor.WelreTorApplication;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.activityfeed.Rating;
import me.welretor.api.model.v2.User;
import me.welretor.api.model.v2.UserAction;
import me.welretor.api.model.v2.UserSyncAction;
import me.welretor.db.tables.UserSyncTable;
import me.welretor.ui.ConnectionsUpdateProviderTask;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.LogUtils;

public class UserContextCache {

  private static final String TAG = LogUtils.getTag(UserContextCache.class);
  /**
   * Created on the first getInstance call and kept for the life of the process.
   */
  private static UserContextCache mInstance;

  private Context mContext;
  private Map<String, UserSyncAction> mUserSyncActions;
  private List<UserContextCacheListener> mListeners;
  /**
   * Becomes true after the first load that gets through the whole cursor; setInitialized can also
   * change it from outside.
   */
  private boolean mInitialized = false;

  private UserContextCache() {
    mContext = WelreTorApplication.getInstance();

    // A concurrent map because LoaderTask fills it on a background thread while main-thread
    // callers read and change it; initial capacity 64, load factor 0.9, eight concurrency
    // segments.
    mUserSyncActions = new ConcurrentHashMap<String, UserSyncAction>(64, 0.9f, 8);
    mListeners = new ArrayList<UserContextCacheListener>();

    // Passing true means changes to URIs below the table URI also trigger a reload.
    mContext.getContentResolver().registerContentObserver(UserSyncTable.CONTENT_URI, true,
        new UserContextContentObserver(this));
    
    // AsyncTask.execute is meant to be called on the main thread, so the first getInstance call
    // should happen there.
    refreshCache();
    
  }

  public static UserContextCache getInstance() {
    if (mInstance == null) {
      mInstance = new UserContextCache();
    }

    return mInstance;
  }

  public void onUpdate() {
    // the listeners are told once the cache is reloaded (LoaderTask.onPostExecute)
    refreshCache();
  }

  public void refreshCache() {
    // Every call starts a separate load; if loads overlap, each one clears and refills the same
    // map.
    new LoaderTask().execute();
  }

  public void addListener(UserContextCacheListener listener) {
    mListeners.add(listener);
  }

  public void removeListener(UserContextCacheListener listener) {
    // addListener accepts duplicates, and this removes only the first matching entry.
    if (mListeners.contains(listener)) {
      mListeners.remove(listener);
    }
  }

  public UserSyncAction getFromCache(String key) {
    return mUserSyncActions.get(key);
  }

  public void addToCache(String key, UserSyncAction action) {
    mUserSyncActions.put(key, action);
  }

  public void deleteFromCache(String key) {
    if (mUserSyncActions.containsKey(key)) {
      mUserSyncActions.remove(key);
    }
  }

  public UserSyncAction getUserAction(UserAction type, String mappingId) {
    String key = getKey(type, mappingId);
    return getFromCache(key);
  }

  private UserSyncAction getLike(ActivityFeedItem feedItem) {
    return getLike(feedItem.getMappingId());
  }

  private UserSyncAction getLike(String checkinId) {
    return getUserAction(UserAction.LIKE_CHECKIN, checkinId);
  }

  public boolean isLiked(String checkinId) {
    return getLike(checkinId) != null;
  }

  public boolean isLiked(ActivityFeedItem feedItem) {
    return getLike(feedItem) != null;
  }

  /**
   * Caching before the insert makes isLiked true at once, before the row exists in the table.
   */
  public void storeLike(String checkinId) {
    UserSyncAction action = new UserSyncAction();
    action.setType(UserAction.LIKE_CHECKIN);
    action.setMappingId(checkinId);

    addToCache(getKey(UserAction.LIKE_CHECKIN, checkinId), action);
    new StoreActionTask().execute(action);
  }

  public void deleteLike(String checkinId) {
    UserSyncAction action = new UserSyncAction();
    action.setType(UserAction.LIKE_CHECKIN);
    action.setMappingId(checkinId);

    deleteFromCache(getKey(UserAction.LIKE_CHECKIN, checkinId));
    new DeleteActionTask().execute(action);
  }

  private UserSyncAction getFavorite(ActivityFeedItem activity) {
    // Favorites from a feed item are keyed by the target's id, whereas likes from a feed item use
    // the item's mapping id.
    return getUserAction(UserAction.FAVORITE, activity.getTarget().getId());
  }

  private UserSyncAction getFavorite(String itemId) {
    return getUserAction(UserAction.FAVORITE, itemId);
  }

  public void storeFavorite(String itemId) {
    UserSyncAction action = new UserSyncAction();
    action.setType(UserAction.FAVORITE);
    action.setMappingId(itemId);

    addToCache(getKey(UserAction.FAVORITE, itemId), action);
    new StoreActionTask().execute(action);
  }

  public void deleteFavorite(String itemId) {
    UserSyncAction action = new UserSyncAction();
    action.setType(UserAction.FAVORITE);
    action.setMappingId(itemId);

    deleteFromCache(getKey(UserAction.FAVORITE, itemId));
    new DeleteActionTask().execute(action);
  }

  public boolean isFavorite(ActivityFeedItem activity) {
    return getFavorite(activity) != null;
  }

  public boolean isFavorite(String itemId) {
    return getFavorite(itemId) != null;
  }

  public List<String> getFavoriteItemIds() {
    List<String> ids = new ArrayList<String>();
    // Iteration order of the map is unspecified, so the ids come back in no set order.
    for (UserSyncAction action : mUserSyncActions.values()) {
      if (action.getType() == UserAction.FAVORITE) {
        ids.add(action.getMappingId());
      }
    }
    return ids;
  }

  private UserSyncAction getFollowing(ActivityFeedItem activity) {
    return getUserAction(UserAction.FOLLOWING, activity.getTarget().getId());
  }

  private UserSyncAction getFollowing(User user) {
    return getUserAction(UserAction.FOLLOWING, user.getUserId());
  }

  public boolean isFollowing(User user) {
    return getFollowing(user) != null;
  }

  public boolean isFollowing(ActivityFeedItem activity) {
    return getFollowing(activity) != null;
  }

  public void storeFollowing(String userId) {
    UserSyncAction action = new UserSyncAction();
    action.setType(UserAction.FOLLOWING);
    action.setMappingId(userId);

    addToCache(getKey(UserAction.FOLLOWING, userId), action);
    new StoreActionTask().execute(action);
  }

  public void deleteFollowing(String userId) {
    UserSyncAction action = new UserSyncAction();
    action.setType(UserAction.FOLLOWING);
    action.setMappingId(userId);

    deleteFromCache(getKey(UserAction.FOLLOWING, userId));

    new DeleteActionTask().execute(action);
  }

  @SuppressLint("NewApi")
  public void followUser(User user) {
    getInstance().storeFollowing(user.getId());

    ConnectionsUpdateProviderTask connectionsTask = new ConnectionsUpdateProviderTask(mContext);
    // From API 11, plain execute runs tasks one at a time on a shared serial executor; the thread
    // pool executor lets this update run alongside other tasks.
    if (Build.VERSION.SDK_INT >= 11) {
      connectionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user);
    } else {
      connectionsTask.execute(user);
    }
  }

  @SuppressLint("NewApi")
  public void unfollowUser(User user) {
    deleteFollowing(user.getId());

    ConnectionsUpdateProviderTask connectionsTask = new ConnectionsUpdateProviderTask(mContext);
    if (Build.VERSION.SDK_INT >= 11) {
      connectionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user);
    } else {
      connectionsTask.execute(user);
    }
  }

  public boolean hasShownupForItem(String itemId) {
    return getUserAction(UserAction.SHOWUP, itemId) != null;
  }

  public void storeShowup(String itemId) {
    UserSyncAction action = new UserSyncAction();
    action.setType(UserAction.SHOWUP);
    action.setMappingId(itemId);

    addToCache(getKey(UserAction.SHOWUP, itemId), action);
    new StoreActionTask().execute(action);
  }

  public boolean hasRated(String itemId) {
    return getUserAction(UserAction.RATING, itemId) != null;
  }

  /**
   * Returns null when no rating action is cached for the item.
   */
  public Rating getRating(String itemId) {
    Rating rating = null;
    UserSyncAction action = getUserAction(UserAction.RATING, itemId);
    if (action != null) {
      Gson gson = new Gson();
      rating = gson.fromJson(action.getMetadata(), Rating.class);
    }

    return rating;
  }

  public void storeRating(String itemId, Rating rating) {
    UserSyncAction action = new UserSyncAction();
    action.setType(UserAction.RATING);
    action.setMappingId(itemId);

    Gson gson = new Gson();
    // Stored as JSON in the metadata, the same form getRating parses back.
    action.setMetadata(gson.toJson(rating));

    addToCache(getKey(UserAction.RATING, itemId), action);
    new StoreActionTask().execute(action);
  }

  public void storeRating(String itemId, int rating, String comments) {
    Rating ratingObj = new Rating();
    ratingObj.setComment(comments);
    ratingObj.setRating(rating);

    storeRating(itemId, ratingObj);
  }

  private String getKey(UserAction type, String id) {
    // Keys take the form "<ordinal>_<id>", for example an action with ordinal 2 and id "abc" gives
    // "2_abc". Because the map is rebuilt from the table on each load, these keys only have to
    // agree within one process.
    return String.format("%d_%s", type.ordinal(), id);
  }

  private class LoaderTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      // Reads every row, with no selection or sort order.
      Cursor cursor = mContext.getContentResolver().query(UserSyncTable.CONTENT_URI,
          UtilCursor.IUserSyncQuery.PROJECTION, null, null, null);

      if (cursor != null) {
        try {
          // From this clear until the loop ends, other threads can see a partly filled map, and
          // actions stored locally in that window are lost unless they are also in the table.
          mUserSyncActions.clear();
          // On an empty cursor, isAfterLast is already true, so the map stays empty and the load
          // still counts as initialized.
          cursor.moveToFirst();
          while (!cursor.isAfterLast()) {
            UserSyncAction action = new UserSyncAction(cursor);
            mUserSyncActions.put(getKey(action.getType(), action.getMappingId()), action);

            cursor.moveToNext();
          }
          
          mInitialized = true;
        } catch (Exception e) {
          Log.e(TAG, e.getLocalizedMessage(), e);
        } finally {
          cursor.close();
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // Runs on the main thread, and listeners are told even when the query returned null or the
      // load failed.
      for (UserContextCacheListener listener : mListeners) {
        listener.userContextCacheUpdated();
      }
    }
  }

  private class StoreActionTask extends AsyncTask<UserSyncAction, Void, Void> {

    @Override
    protected Void doInBackground(UserSyncAction... params) {
      // Only the first action passed is written.
      UserSyncAction action = params[0];

      mContext.getContentResolver().insert(UserSyncTable.CONTENT_URI, action.getContentValues());

      return null;
    }
  }

  private class DeleteActionTask extends AsyncTask<UserSyncAction, Void, Void> {

    @Override
    protected Void doInBackground(UserSyncAction... params) {
      UserSyncAction action = params[0];

      // Rows are deleted by a URI built from type and mapping id, not by row id.
      mContext.getContentResolver().delete(
          UserSyncTable.createDeleteUri(action.getType(), action.getMappingId()), null, null);

      return null;
    }
  }
  
  /**
   * True once any load has completed, or after setInitialized(true).
   */
  public boolean isInitialized() {
    return mInitialized;
  }
  
  public void setInitialized(boolean mInitialized) {
    this.mInitialized = mInitialized;
  }
}
