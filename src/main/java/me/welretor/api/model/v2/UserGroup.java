/*
 * Represents a user group. It is built from a cursor row and can produce ContentValues for the
 * group row or for a user-to-group link. It also produces a one-step batch that inserts the group
 * or deletes it, depending on its disabled flag.
 */
package me.welretor.api.model.v2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import me.welretor.db.tables.GroupTable;

public class UserGroup extends BaseModel {
	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Selection state only: neither ContentValues method writes it and the cursor constructor does
	 * not read it.
	 */
	private boolean checked;

	public UserGroup() {
	}

	/**
	 * Reads by column position, with index 1 as the id and index 2 as the name, so the query's
	 * projection must keep that order.
	 */
	public UserGroup(Cursor cursor) {
		this.name = cursor.getString(2);
		this.setId(cursor.getString(1));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("group_id", this.getId());
		cv.put("group_name", this.name);

		return cv;
	}

	public static ContentValues getContentValues(String userId, long groupId) {
		ContentValues cv = new ContentValues();
		cv.put("group_id", groupId);
		cv.put("group_user_id", userId);

		return cv;
	}

	@Override
	public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
		ArrayList<ContentProviderOperation> batch = new ArrayList<>();

		if (isDisabled()) {
			batch.add(ContentProviderOperation.newDelete(GroupTable.buildGroupByIdURI(getId())).build());
		} else {
			batch.add(ContentProviderOperation.newInsert(GroupTable.buildGroupByIdURI(getId())).withValues(getContentValues()).build());
		}

		return batch;
	}
}
