/*
 * Represents one filter in a filter group and moves it between the local database and the content
 * provider. A Filter is read from a cursor row or filled through setters.
 * getContentProviderOperation turns it into a single delete or insert, using a map of FilterGroup
 * objects to add the group's name, list id and type to the stored values.
 */
package me.welretor.api.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Map;

import me.welretor.api.model.v2.BaseModel;
import me.welretor.api.model.v2.FilterGroup;
import me.welretor.db.tables.FilterTable;

public class Filter extends BaseModel{
	
	private static final long serialVersionUID = -5950414976356967472L;
	private String name;
	private String filterGroupId;
	private String filterGroupName;
	private String listId;
	private String color;
	private boolean isApplied;
	
	public Filter(){}
	
	/**
	 * Column positions must match the query that produced the cursor. Index 0 is skipped, index 6
	 * is the applied flag stored as an integer where any value above 0 means true, and index 7 is
	 * the color.
	 */
	public Filter(Cursor cursor){
		this.setId(cursor.getString(1));
		this.setFilterGroupId(cursor.getString(2));
		this.setName(cursor.getString(3));
		this.setFilterGroupName(cursor.getString(4));
		this.setListId(cursor.getString(5));
		this.setColor(cursor.getString(7));
		this.setApplied(cursor.getInt(6)>0);
	}
	
	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getFilterGroupId() {
		return filterGroupId;
	}

	public void setFilterGroupId(final String filterGroupId) {
		this.filterGroupId = filterGroupId;
	}

	public String getFilterGroupName() {
		return filterGroupName;
	}

	public void setFilterGroupName(final String filterGroupName) {
		this.filterGroupName = filterGroupName;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(final String listId) {
		this.listId = listId;
	}

	public String getColor() {
		return color;
	}

	public void setColor(final String color) {
		this.color = color;
	}

	public boolean isApplied() {
		return isApplied;
	}

	public void setApplied(boolean isApplied) {
		this.isApplied = isApplied;
	}

	@Override
	public String toString() {
		return "Filter [name=" + name + ", filterGroupId=" + filterGroupId
				+ ", filterGroupName=" + filterGroupName + ", listId=" + listId
				+ ", id=" + getId() + ", _class=" + _class + ", updated="
				+ updated + "]";
	}

	public ContentValues getContentValuesForFilters(final FilterGroup filterGroup){
		final ContentValues cv = new ContentValues();
		
		cv.put("filter_id",id);
		cv.put("filter_name",name);
		cv.put("filter_group_id",filterGroupId);
		cv.put("color",color);
		cv.put("filer_is_applied",isApplied);

		// Group columns are written only when a group is given. With null, the values hold just
		// the filter's own fields.
		if(filterGroup!=null){
			cv.put("filter_group_name",filterGroup.getName());
			cv.put("list_id",filterGroup.getListId());
			cv.put("filter_group_type",filterGroup.getType());
		}
		return cv;
	}
	

	@Override
	public ArrayList<ContentProviderOperation> getContentProviderOperation(final Object... args){
		// args[0] must be a Map from filter group id to FilterGroup. A group missing from the map
		// yields null, and its group columns are left out.
		final Map<String,FilterGroup> filterGroupMap = (Map<String,FilterGroup>) args[0];
		
		final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		// A disabled filter is deleted by id instead of stored. Either way the batch holds exactly
		// one operation.
		if(this.isDisabled()){
			batch.add(ContentProviderOperation.newDelete(FilterTable.buildFilterById(this.getId())).build());
		}else{
			batch.add(ContentProviderOperation.newInsert(FilterTable.buildFilterById(this.getId())).withValues(
					this.getContentValuesForFilters(filterGroupMap.get(this.getFilterGroupId()))).build() );
		}
		
		return batch;
	}
	
}
