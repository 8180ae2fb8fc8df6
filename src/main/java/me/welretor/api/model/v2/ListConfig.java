/*
 * ListConfig describes a list: its name, description, type, sort order and group. It converts
 * between a database row, ContentValues and a one-operation content provider batch. Both enums are
 * stored by ordinal, so the order of their constants is part of the stored format.
 */
package me.welretor.api.model.v2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import me.welretor.db.tables.ListTable;

public class ListConfig extends BaseModel {
	
	private static final long serialVersionUID = 1L;
	
	private String name;
	private String description;
	private ListType type;
	private ListSortOrder sort;
	
	private String listGroupId;

	public ListConfig() {
		
	}
	
	/**
	 * The cursor is read at its current row without being moved, so the caller must position it
	 * first. Columns 4 and 5 hold ordinals, and a value outside the enum's range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public ListConfig(Cursor cursor) {
		name = cursor.getString(2);
		description = cursor.getString(3);
		type = ListType.values()[cursor.getInt(4)];
		sort = ListSortOrder.values()[cursor.getInt(5)];
		id = cursor.getString(1);
	}
	
	/* ------------------- Getters and Setters ------------------ */
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public ListType getType() {
		return type;
	}
	public void setType(ListType type) {
		this.type = type;
	}
	public ListSortOrder getSort() {
		return sort;
	}
	public void setSort(ListSortOrder sort) {
		this.sort = sort;
	}
	
	public String getListGroupId() {
		return listGroupId;
	}
	public void setListGroupId(String listGroupId) {
		this.listGroupId = listGroupId;
	}

	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("list_id", getId());
		cv.put("name", name);
		cv.put("description", description);
		// A null type or sort throws NullPointerException here. Reordering either enum would
		// change the meaning of rows already stored.
		cv.put("type", type.ordinal());
		cv.put("sort", sort.ordinal());
		cv.put("group_id", listGroupId);
		return cv;
	}

	@Override
	public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... additionalParams) {
		// The batch always holds exactly one operation, and additionalParams is not used.
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		// A disabled list is turned into a deletion of the row with its id, and no values are
		// written.
		if (isDisabled()) {
			batch.add(ContentProviderOperation.newDelete(ListTable.buildListByListId(getId())).build());
		} else {
			batch.add(ContentProviderOperation.newInsert(ListTable.CONTENT_URI)
					.withValues(getContentValues()).build());
		}
		
		return batch;
	}
	
}
