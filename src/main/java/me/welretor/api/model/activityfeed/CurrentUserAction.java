/*
 * Holds five independent, nullable action slots: a badge, a check-in, a favorite, a follow and a
 * rating. Each slot is set and read on its own, nothing links or checks them, and an unset slot
 * stays null. Because the class is Serializable, every non-null slot must be serializable for the
 * whole object to serialize.
 */
package me.welretor.api.model.activityfeed;

import java.io.Serializable;

public class CurrentUserAction implements Serializable {

	private static final long serialVersionUID = 1L;
	private Badge badge;
	private CheckIn checkIn;
	private Favorite favorite;
	private Follow follow;
	private Rating rating;

	public Badge getBadge(){
		return this.badge;
	}
	public void setBadge(Badge badge){
		this.badge=badge;
	}
	public CheckIn getCheckIn(){
		return this.checkIn;
	}
	public void setCheckIn(CheckIn checkIn){
		this.checkIn=checkIn;
	}
	public Favorite getFavorite(){
		return this.favorite;
	}
	public void setFavorite(Favorite favorite){
		this.favorite=favorite;
	}
	public Rating getRating(){
		return this.rating;
	}
	public void setRating(Rating rating){
		this.rating=rating;
	}
	public Follow getFollow() {
		return follow;
	}
	public void setFollow(Follow follow) {
		this.follow = follow;
	}
}
