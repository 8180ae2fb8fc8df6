package me.welretor.api.model.v2;

/**
 * A follow relation of the current user: the user who follows, or is followed by, the current user.
 */
public class FollowLink extends BaseModel {

	private static final long serialVersionUID = 1L;

	/**
	 * The other user of the relation. Not checked for null here.
	 */
	private User user;

	public FollowLink() {
	}

	public User getUser() {
		return user;
	}
}
