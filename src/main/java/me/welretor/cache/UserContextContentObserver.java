/*
 * Forwards change notifications on the user sync table to a UserContextCache, which then reloads
 * itself.
 */
package me.welretor.cache;

import android.database.ContentObserver;
import android.os.Handler;

public class UserContextContentObserver extends ContentObserver {

  private UserContextCache mCache;

  public UserContextContentObserver(UserContextCache userContextCache) {
    // A new Handler binds to the current thread's Looper, so construction requires a Looper
    // thread.
    super(new Handler());
    mCache = userContextCache;
  }
  
  public UserContextContentObserver(Handler handler) {
    // No cache is set here, so onChange does nothing.
    super(handler);
  }
  
  @Override
  public void onChange(boolean selfChange) {
    if (mCache != null) {
      mCache.onUpdate();
    }
  }

}
