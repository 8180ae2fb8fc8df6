/*
 * Callback that UserContextCache invokes on the main thread after each reload.
 */
package me.welretor.cache;

public interface UserContextCacheListener {

  public abstract void userContextCacheUpdated();

}
