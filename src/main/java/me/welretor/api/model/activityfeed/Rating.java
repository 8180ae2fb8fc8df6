package me.welretor.api.model.activityfeed;

/**
 * A rating given by a user: the stars (1 to 5) and the review text.
 */
public class Rating extends BaseUserAction {

	private static final long serialVersionUID = 1L;

	/**
	 * The 1 to 5 range is not enforced here; any int is kept.
	 */
	private int rating;
	private String comment;

	public Rating() {
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
