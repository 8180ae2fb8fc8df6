/*
 * Contract for turning arbitrary varargs input into a batch of content-provider operations.
 */
package me.welretor.api.model.v2;

import android.content.ContentProviderOperation;

import java.util.ArrayList;

public interface BatchValueCreater {
	public ArrayList<ContentProviderOperation >getContentProviderOperation(final Object... args);
	
}
