package me.welretor.api.model.v2;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A user's check-in ("show up") at a session item.
 */
public class Showup extends BaseModel {

	private static final long serialVersionUID = 1L;

	private User user;
	private Item item;

	public Showup() {
	}

	/**
	 * Reads the row the cursor is positioned on (UtilCursor.IShowupQuery.PROJECTION).
	 */
	public Showup(Cursor cursor) {
		// Indices follow the projection order and column 0 is not read, so reordering the
		// projection breaks this mapping.
		this.item = new Item();
		this.item.setId(cursor.getString(1));

		this.user = new User();
		this.user.setFirstName(cursor.getString(2));
		this.user.setLastName(cursor.getString(3));
		this.user.setId(cursor.getString(4));
		this.user.setImageUrl(cursor.getString(5));
	}

	public User getUser() {
		return user;
	}

	public Item getItem() {
		return item;
	}

	/** The showups row (ShowupTable.ShowupColumns). */
	public ContentValues getContentValues() {
		// Throws if item or user is null, as they are after the no-argument constructor. The keys
		// must match the table's column names.
		ContentValues cv = new ContentValues();
		cv.put("session_id", item.getId());
		cv.put("user_id", user.getId());
		cv.put("user_first_name", user.getFirstName());
		cv.put("user_last_name", user.getLastName());
		cv.put("user_image_url", user.getImageUrl());
		return cv;
	}
}
