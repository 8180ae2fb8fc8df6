/*
 * Database-backed model of a file attached to an item, loaded from a cursor row and persisted as a
 * single delete or insert operation. It has the same layout as the list-level File model, but is
 * keyed by item id and written to the item-file table.
 */
package me.welretor.api.model.v2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import me.welretor.db.tables.ItemFileTable;

public class ItemFile extends BaseModel {
	
	private static final long serialVersionUID = -5134729260538091524L;

	private String itemId;
	private String name;
	private String url;
	private int displayOrder;



    /**
     * Empty constructor for building instances field by field; every field keeps its default until
     * set.
     */
    public ItemFile() { }



    /**
     * Reads columns 1 to 5 by position and skips column 0, so the projection must order id, name,
     * url, display order and item id exactly like this. The disabled flag and update time are not
     * read.
     */
    public ItemFile(Cursor cursor) {

        this.id = cursor.getString(1);
        this.name = cursor.getString(2);
        this.url = cursor.getString(3);
        this.displayOrder = cursor.getInt(4);
        this.itemId = cursor.getString(5);

    }

    public int getDisplayOrder() {
		return displayOrder;
	}
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

    @Override
    public String toString() {
        return "ItemFiles [itemId=" + itemId + ", name=" + name + ", url=" + url + ", displayOrder=" + displayOrder +
                "]";
    }

    /**
     * These keys must match the item-file table's columns. The disabled flag and update time are
     * left out.
     */
    public ContentValues makeContentValues() {

        ContentValues cv = new ContentValues();

        cv.put("item_file_id", getId());
        cv.put("item_file_name", name);
        cv.put("item_file_url", url);
        cv.put("item_file_item_id", itemId);
        cv.put("item_file_display_order", displayOrder);

        return cv;
    }

    /**
     * A disabled record becomes a delete by item-file id; any other record becomes an insert of
     * makeContentValues. The batch always holds exactly one operation, and args are unused.
     */
    public ArrayList<ContentProviderOperation> getContentProviderOperation(final Object... args) {

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        if (isDisabled()){
            batch.add(ContentProviderOperation.newDelete(ItemFileTable.buildByItemFileId(id)).build());
        } else {
            batch.add(ContentProviderOperation.newInsert(ItemFileTable.CONTENT_URI).withValues(this.makeContentValues()).build());
        }
        return batch;
    }


    
}
