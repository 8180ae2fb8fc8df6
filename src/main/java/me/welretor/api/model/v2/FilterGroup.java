package me.welretor.api.model.v2;

import android.database.Cursor;

/**
 * A named group of filters of a list (for example the exhibitor categories).
 */
public class FilterGroup extends BaseModel {

	private static final long serialVersionUID = 1L;

	private String name;
	private String listId;
	private String type;

	public FilterGroup() {
	}

	/**
	 * Reads the row the cursor is positioned on (UtilCursor.IFilterGroupQuery.PROJECTION).
	 */
	public FilterGroup(Cursor cursor) {
		// The indices must follow the projection's order: id, name, type, then listId. Note that
		// type comes before listId. The cursor must already be positioned on a row.
		this.id = cursor.getString(0);
		this.name = cursor.getString(1);
		this.type = cursor.getString(2);
		this.listId = cursor.getString(3);
	}

	public String getName() {
		return name;
	}

	public String getListId() {
		return listId;
	}

	public String getType() {
		return type;
	}
}
