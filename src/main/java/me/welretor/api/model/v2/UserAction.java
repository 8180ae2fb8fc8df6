package me.welretor.api.model.v2;

/**
 * Ordinals are stored as the sync "type" column, so reordering or inserting constants changes the
 * meaning of stored rows.
 */
public enum UserAction {

	/**
	 * User Like of Person Check-In 
	 */
	LIKE_CHECKIN,
	
	/**
	 * DB representation of User Follower relationship
	 */
	FOLLOWER,
	
	/**
	 * DB representation of User Following relationship
	 */
	FOLLOWING,
	
	/**
	 * User Rating of Item
	 */
	RATING,
	
	/**
	 * User Favorite of Item
	 */
	FAVORITE,
	
	/**
	 * User Showup of an Item
	 */
	SHOWUP;
}
