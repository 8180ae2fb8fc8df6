/*
 * A contract for list adapters: display flags set from outside, section headers computed from a
 * Cursor, and a time-scroll index with a getter and setter.
 */
package me.welretor.views;

import android.database.Cursor;

public interface AdapterConfig {
	public void setIsFullHeaderText(boolean fullViewText);

	public void setAgenda(boolean agenda);

	public void setFavorite(boolean favorite);

	public void setIsUser(boolean isUser);

	public void calculateSectionHeaders(Cursor c);

	public void setTimeScrollIndex(int index);

	public int getTimeScrollIndex();
}
