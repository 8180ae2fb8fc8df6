package me.welretor.api.model;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Models an average rating value for a session along with the number of 
 * comments that this average rating is based on.
 * 
 *
 */
public class AverageRating implements Serializable {
	private float averageRatingRate;
	private int averageRatingComments;

	
	/**
	 * @param averageRatingRate the averageRatingRate to set
	 */
	public void setAverageRatingRate(float averageRatingRate) {
		this.averageRatingRate = averageRatingRate;
	}
	/**
	 * @return the averageRatingRate
	 */
	public float getAverageRatingRate() {
		return averageRatingRate;
	}
	
	/**
	 * @param averageRatingComments the averageRatingComments to set
	 */
	public void setAverageRatingComments(int averageRatingComments) {
		this.averageRatingComments = averageRatingComments;
	}
	
	/**
	 * @return the averageRatingComments
	 */
	public int getAverageRatingComments() {
		return averageRatingComments;
	}
	@Override
	public boolean equals(final Object obj) {
		boolean isEqual = false;
		// Apart from the same reference, obj is cast and its fields are read, so it must be a
		// non-null AverageRating. Equality compares both the rate and the comment count.
		if (super.equals(obj)) {
			isEqual = true;
		} else {
			final AverageRating averageRating = (AverageRating) obj;
			isEqual = ObjectUtils.isEqual(averageRatingRate, averageRating.averageRatingRate)
					&& ObjectUtils.isEqual(averageRatingComments,averageRating.averageRatingComments);
		}
		return isEqual;
	}
	@Override
	public String toString(){
		final StringBuilder builder = new StringBuilder();
        builder.append("AverageRating").append(" [");
        builder.append(" averageRating='").append(averageRatingRate).append("'");
        builder.append(" averageRatingComments='").append(averageRatingComments).append("'");
     
        return builder.toString();
	}
	/**
	 * Provides a default parsing mechanism for an AverageRating instance.
	 * 
	 * @param averageRating
	 * @return AverageRating with the value extracted from the given String. 
	 * 		The String is split on whitespace; the first token is taken as the
	 * 		rating rate and the fourth token as the number of comments.
	 */
	public static AverageRating parse(final String averageRating) {
		// Needs at least four whitespace-separated tokens, and the second and third are skipped.
		// "4.5 a b 12" gives rate 4.5 and 12 comments. Fewer tokens throw NoSuchElementException,
		// and non-numeric tokens throw NumberFormatException.
		final StringTokenizer st = new StringTokenizer(averageRating);
		final String strRateing = st.nextToken();
		st.nextToken();
		st.nextToken();
		final String strComments = st.nextToken();
		final AverageRating av = new AverageRating();
		av.averageRatingRate = Float.parseFloat(strRateing);
		av.averageRatingComments = Integer.parseInt(strComments);
		return av;
	}
}
