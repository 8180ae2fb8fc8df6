/*
 * Notification is a notification shown to a user: a title, a description, a numeric type, the user
 * who caused it, a target id, a hidden flag and a route. A Cursor constructor rebuilds it from a
 * row by column index, and a static method flattens it into named columns. When read back, the
 * source user is rebuilt only from the columns kept for it.
 */
package me.welretor.api.model.v2;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

public class Notification extends BaseModel {

	private static final long serialVersionUID = 1L;

	/**
	 * These type codes are public static but not final, so any code can reassign them. A stored
	 * notification_type is compared against whatever value they hold at that moment.
	 */
	public static int FRIEND_REQUEST_ACCEPTED = 1;
	public static int COMMENT_ON_CHECKIN = 2;
	public static int NEW_BADGE = 3;
	public static int LIKE_ON_CHECKIN = 4;
	public static int NEW_FRIEND_REQUEST = 5;
	public static int GLOBAL_MESSAGE = 6;

	private String title;
	private String description;
	private int type;
	private User source;
	private String targetId;
	private boolean isHidden;
	private String route;

	public Notification() {

	}
	
	/**
	 * Reads the cursor's current row without moving it, so the caller must position the cursor
	 * first.
	 */
	public Notification(Cursor c) {
		id = c.getString(1);
		title = c.getString(2);
		description = c.getString(3);
		targetId = c.getString(6);
		type = c.getInt(4);
		// The hidden flag is stored as an integer, and any value above zero means hidden.
		isHidden = c.getInt(7)>0;
		// Column 12 holds epoch milliseconds.
		updated = new Date(c.getLong(12));
		route = c.getString(8);

		// A source User is always built here, even from null columns. Only its first name, last
		// name, id and image URL are filled in.
		User source = new User();
		source.setFirstName(c.getString(9));
		source.setLastName(c.getString(10));
		source.id = c.getString(5);
		source.setImageUrl(c.getString(11));
		this.source = source;
		
	}
	
	/* ------------------- Getters and Setters ------------------ */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public User getSource() {
		return source;
	}

	public void setSource(User source) {
		this.source = source;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	/* ------------------- Other Methods ------------------ */
	
	public static ContentValues getContentValuesForNotification(
			Notification notification) {
		ContentValues cv = new ContentValues();
		cv.put("notification_id", notification.getId());
		cv.put("notification_title", notification.getTitle());
		cv.put("notification_description", notification.getDescription());
		cv.put("notification_type", notification.getType());
		// With no source user, the source id column is left out of the values. The write side
		// takes the id from getUserId().
		if (notification.getSource() != null) {
			cv.put("notification_source_id", notification.getSource()
					.getUserId());
		}
		cv.put("notification_target_id", notification.getTargetId());
		cv.put("notification_is_hidden", notification.isHidden() ? 1 : 0);
		// updated must be set before this call, because a null date throws NullPointerException
		// here. Lead, by contrast, skips a null updated time.
		cv.put("notification_updated", notification.getUpdated().getTime());
		cv.put("notification_route", notification.getRoute());
		return cv;
	}

}
