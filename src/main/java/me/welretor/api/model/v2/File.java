/*
 * Database-backed model of a file that belongs to a list. It is rebuilt from a cursor row and
 * written back through content-provider operations. The cursor constructor and makeContentValues
 * mirror each other field for field. getContentProviderOperation chooses between deleting the row
 * and inserting it based on the disabled flag.
 */
package me.welretor.api.model.v2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import me.welretor.db.tables.FileTable;

public class File extends BaseModel {

    private static final long serialVersionUID = 3859690733186869833L;
    private String listId;
    private String name;
    private String url;
    private int displayOrder;

    /**
     * Reads columns 1 to 5 by fixed position and skips column 0, so the query's projection must
     * list id, name, url, display order and list id in exactly that order. The updated time and
     * disabled flag are not read here.
     */
    public File(Cursor cursor) {

        this.id = cursor.getString(1);
        this.name = cursor.getString(2);
        this.url = cursor.getString(3);
        this.displayOrder = cursor.getInt(4);
        this.listId = cursor.getString(5);

    }

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    @Override
    public String toString() {
        return "File [listId=" + listId + ", name=" + name + ", url=" + url + ", displayOrder=" + displayOrder
                + ", id=" + id + ", _class=" + _class + ", updated=" + super.updated + "]";
    }

    /**
     * The keys are the column names the insert uses. The updated time and disabled flag are not
     * written, so only these five values survive a round trip through the table.
     */
    public ContentValues makeContentValues() {

        ContentValues cv = new ContentValues();

        cv.put("file_id", getId());
        cv.put("file_name", name);
        cv.put("file_url", url);
        cv.put("file_list_id", listId);
        cv.put("file_display_order", displayOrder);

        return cv;
    }

    /**
     * Returns a one-element batch. When disabled, it holds a delete addressed by this file's id;
     * otherwise it holds an insert of makeContentValues into the table's content URI. The args are
     * ignored.
     */
    public ArrayList<ContentProviderOperation> getContentProviderOperation(final Object... args) {

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        if (isDisabled()){
            batch.add(ContentProviderOperation.newDelete(FileTable.buildByFileId(id)).build());
        } else {
            batch.add(ContentProviderOperation.newInsert(FileTable.CONTENT_URI).withValues(this.makeContentValues()).build());
        }
        return batch;
    }
}
