/*
 * Directed link from a source item to a target item, tagged with a relationship type string. It is
 * persisted as one delete or insert operation: makeContentValues supplies the inserted row, and
 * the disabled flag chooses deletion instead.
 */
package me.welretor.api.model.v2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import java.util.ArrayList;

import me.welretor.db.tables.ItemRelationshipTable;

public class ItemRelationship extends BaseModel {
	
	private static final long serialVersionUID = -2555134680144022495L;
	
	/**
	 * Known values for type. setType accepts any string, so these values are conventions the code
	 * does not enforce.
	 */
	public interface ItemRelationShipType {
		
		String SESSION_TO_EXHIBITOR = "SessionToExhibitor";
		String SESSION_TO_SPEAKERS = "SessionToSpeaker";
        String EXHIBITOR_TO_SPEAKER = "ExhibitorToSpeaker";

	}
	
	private String sourceItemId;
	private String targetItemId;
	private String type;

	public String getSourceItemId() {
		return sourceItemId;
	}
	
	public void setSourceItemId(String sourceItemId) {
		this.sourceItemId = sourceItemId;
	}
	
	public String getTargetItemId() {
		return targetItemId;
	}
	
	public void setTargetItemId(String targetItemId) {
		this.targetItemId = targetItemId;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "ItemRelationships [sourceItemId=" + sourceItemId + ", targetItemId=" + targetItemId + ", type=" + type
				+ "]";
	}

    /**
     * Writes the id, both endpoint ids and the type. The updated time and disabled flag are not
     * stored.
     */
    public ContentValues makeContentValues() {

        ContentValues cv = new ContentValues();

        cv.put("item_relationship_id", getId());
        cv.put("source_item_id", sourceItemId);
        cv.put("target_item_id", targetItemId);
        cv.put("item_relationship_type", type);

        return cv;
    }

    /**
     * A disabled relationship becomes a delete addressed by relationship id; any other becomes an
     * insert into the table's content URI. The batch always has exactly one operation, and args
     * are ignored.
     */
    public ArrayList<ContentProviderOperation> getContentProviderOperation(final Object... args) {

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        if (isDisabled()){
            batch.add(ContentProviderOperation.newDelete(ItemRelationshipTable.createByItemRelationshipID(id)).build());
        } else {
            batch.add(ContentProviderOperation.newInsert(ItemRelationshipTable.CONTENT_URI).withValues(this.makeContentValues()).build());
        }
        return batch;
    }
}
