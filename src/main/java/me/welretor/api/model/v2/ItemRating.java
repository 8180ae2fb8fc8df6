/*
 * Rating a user gave to an item, with a score and optional comments. It can be rebuilt from one
 * wide joined cursor row and turned into ContentValues for storage. The cursor constructor fills
 * the rating itself, a partial Item and a fully populated User author, all from fixed column
 * positions.
 */
package me.welretor.api.model.v2;

import android.content.ContentValues;
import android.database.Cursor;

public class ItemRating extends BaseModel {


	private static final long serialVersionUID = 1L;
	private String itemId;
	private int rating;
	private User source;
	private String comments;
	private Item item;
	
	public ItemRating() {}

	/**
	 * Column positions are hard-wired: rating fields in 1 and 3 to 6, the item in 9 to 11, and the
	 * author in 7, 13 to 29, 31 and 32. The query must return that exact column order. Integer
	 * flags become booleans by treating any non-zero value as true, so 2 gives true and 0 gives
	 * false.
	 */
	public ItemRating(Cursor cursor){

        this.id = cursor.getString(6);
		this.itemId = cursor.getString(4);
		this.rating = cursor.getInt(5);
		this.setDisabled(cursor.getInt(3) != 0);
        this.comments = cursor.getString(1);

		// Only image, name and description are set on the item; its id is read separately into
		// itemId.
		this.item = new Item();
		item.setImageUrl(cursor.getString(9));
		item.setName(cursor.getString(10));
		item.setDescription(cursor.getString(11));

		this.source = new User();
        source.setId(cursor.getString(7));
		source.setBio(cursor.getString(28));
		source.setCity(cursor.getString(22));
		source.setCompany(cursor.getString(20));
		source.setDisabled(cursor.getInt(15) != 0);
		source.setEmailAddress(cursor.getString(17));
		source.setFacebookUserId(cursor.getString(23));
		source.setLinkedInId(cursor.getString(32));
		source.setFirstName(cursor.getString(13));
		source.setImageUrl(cursor.getString(16));
		source.setLastName(cursor.getString(14));
		source.setOAuthConnectedToFacebook(cursor.getInt(25) != 0);
		source.setOAuthConnectedToLinkedIn(cursor.getInt(26) != 0);
		source.setOAuthConnectedToTwitter(cursor.getInt(27) != 0);
		source.setPhone(cursor.getString(21));
		source.setRank(cursor.getString(31));
		source.setRegistrationId(cursor.getString(29));
		source.setTitle(cursor.getString(19));
		source.setTwitterUserName(cursor.getString(24));
		source.setAllowMessaging(cursor.getInt(18) != 0 ? true : false);


	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	
	public String getItemId() {
		return itemId;
	}
	
	public void setRating(int rating) {
		this.rating = rating;
	}
	
	public int getRating() {
		return rating;
	}

	public User getSource() {
		return source;
	}

	public void setSource(User source) {
		this.source = source;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	/**
	 * Builds the row for storage. updated is stored as getTime() milliseconds, so it must be set
	 * before this call. user_id is added only when a source user exists, and the key is absent
	 * otherwise.
	 */
	public ContentValues getContentValues(){

        ContentValues cv = new ContentValues();
        cv.put("comments", getComments());
        cv.put("updated", getUpdated().getTime());
        cv.put("item_id", getItemId());
        cv.put("rating", getRating());
        cv.put("rating_id", getId());
        if (getSource() != null) {
            cv.put("user_id", getSource().getId());
        }
        return cv;
    }

}
