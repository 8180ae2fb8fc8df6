/*
 * Receives a task's outcome; source is the object the task processed.
 */
package me.welretor.util.offline;

public interface TaskCallback {
	public void onSuccess(Object result, Object source);
	public void onTaskFailed(Exception error, Object source);
}
