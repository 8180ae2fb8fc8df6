/*
 * Plain holder for an item's info text, id, name, topic name, creation date and type image URL,
 * with field-by-field equality. It does not implement Serializable.
 */
package me.welretor.api.model;

import java.util.Date;

public class Rockstar {

    private String info;

    private int itemId;

    private String itemName;

    private String topicName;

    private Date created;

    private String typeImageUrl;

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemName() {
        return itemName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getCreated() {
        return created;
    }

    public void setTypeImageUrl(String typeImageUrl) {
        this.typeImageUrl = typeImageUrl;
    }

    public String getTypeImageUrl() {
        return typeImageUrl;
    }

    @Override
    public boolean equals(Object obj) {
        // Reference identity wins first; otherwise the argument is cast to Rockstar. The four
        // String fields use the overload that ignores newlines, itemId boxes to Integer and uses
        // plain equals, and created matches when the two dates lie within an hour, so two objects
        // with the same text created 30 minutes apart compare equal.
        boolean result = super.equals(obj);
        if (!result) {
            Rockstar rockstar = (Rockstar) obj;
            result = ObjectUtils.isEqual(this.info, rockstar.info) &&
                    ObjectUtils.isEqual(this.itemId, rockstar.itemId) &&
                    ObjectUtils.isEqual(this.itemName, rockstar.itemName) &&
                    ObjectUtils.isEqual(this.topicName, rockstar.topicName) &&
                    ObjectUtils.isEqual(this.created, rockstar.created) &&
                    ObjectUtils.isEqual(this.typeImageUrl, rockstar.typeImageUrl);
        }
        return result;
    }

    @Override
    public String toString() {
        // Builds a single-line debug string listing every field in declaration order; created
        // prints through Date.toString.
        StringBuilder sb = new StringBuilder();
        sb.append("Rockstar [");
        sb.append(" info='").append(info).append("'");
        sb.append(" itemId='").append(itemId).append("'");
        sb.append(" itemName='").append(itemName).append("'");
        sb.append(" topicName='").append(topicName).append("'");
        sb.append(" created='").append(created).append("'");
        sb.append(" typeImageUrl='").append(typeImageUrl).append("'");
        sb.append("' ]");
        return sb.toString();
    }
}
