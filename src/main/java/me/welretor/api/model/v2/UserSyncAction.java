/*
 * Holds one queued sync action (type, action id, mapping id and metadata) and converts it to and
 * from a database row, storing the type as its enum ordinal.
 */
package me.welretor.api.model.v2;

import android.content.ContentValues;
import android.database.Cursor;

public class UserSyncAction {

	private UserAction type;
	private String actionId;
	private String mappingId;
	private String metadata;

	public UserSyncAction() {

	}

	public UserSyncAction(Cursor cursor) {
		int userActionIndex = cursor.getColumnIndex("type");

		int userActionValue = cursor.getInt(userActionIndex);

		// The stored integer is the ordinal written by getContentValues. Reordering or inserting
		// UserAction constants changes how existing rows map back, and a value outside the range
		// throws ArrayIndexOutOfBoundsException.
		this.type = UserAction.values()[userActionValue];

		int actionIdIndex = cursor.getColumnIndex("action_id");
		this.actionId = cursor.getString(actionIdIndex);

		int mappingIdIndex = cursor.getColumnIndex("mapping_id");
		this.mappingId = cursor.getString(mappingIdIndex);

		int metadataIndex = cursor.getColumnIndex("metadata");
		this.metadata = cursor.getString(metadataIndex);

	}

	public UserAction getType() {
		return type;
	}

	public void setType(UserAction type) {
		this.type = type;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public String getMappingId() {
		return mappingId;
	}

	public void setMappingId(String mappingId) {
		this.mappingId = mappingId;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metedata) {
		this.metadata = metedata;
	}

	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();

		cv.put("action_id", this.actionId);
		cv.put("mapping_id", this.mappingId);
		cv.put("metadata", this.metadata);
		// type must be set before this call, since ordinal() is read from it.
		cv.put("type", this.type.ordinal());

		return cv;
	}
}
