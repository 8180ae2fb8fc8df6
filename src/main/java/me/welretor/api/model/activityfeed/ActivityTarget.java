/*
 * Describes what an activity points at, such as an item or a user, with its display fields and
 * fact data. It is rebuilt from columns 10 to 17 of an activity row and written back by
 * ActivityFeedItem.getContentValues. isUser and isItem classify it from dataType.
 */
package me.welretor.api.model.activityfeed;

import android.database.Cursor;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class ActivityTarget implements Serializable{

    /**
     * isUser and isItem compare these constants with the lowercased dataType.
     */
    public static final String TARGET_TYPE_ITEM = "item";
    public static final String TARGET_TYPE_USER = "user";

    private static final long serialVersionUID = 1L;

    private String description;
    private String id;
    private String imageUrl;
    private String name;
    private String dataType;
    private String fact;
    private String factType;
    private String itemType;

    public ActivityTarget() {
        super();
    }
    /**
     * Columns 10 to 17 map in order to description, id, image URL, name, data type, fact, fact
     * type and item type. ActivityFeedItem writes the target columns in this same order.
     */
    public ActivityTarget (Cursor cursor) {
        super();
        description = cursor.getString(10);
        id = cursor.getString(11);
        imageUrl = cursor.getString(12);
        name = cursor.getString(13);
        dataType = cursor.getString(14);
        fact = cursor.getString(15);
        factType = cursor.getString(16);
        itemType = cursor.getString(17);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getFact() {
        return fact;
    }

    public void setFact(String fact) {
        this.fact = fact;
    }

    public String getFactType() {
        return factType;
    }

    public void setFactType(String factType) {
        this.factType = factType;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    /**
     * The match ignores case, so User or USER counts as a user. A null or blank dataType is
     * neither a user nor an item.
     */
    public boolean isUser () {
        return StringUtils.isNotBlank(dataType) && dataType.toLowerCase().equals(TARGET_TYPE_USER);
    }
    public boolean isItem() {
        return StringUtils.isNotBlank(dataType) && dataType.toLowerCase().equals(TARGET_TYPE_ITEM);
    }
}
