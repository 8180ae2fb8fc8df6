/*
 * LikeCheckIn records that a user liked a check-in. It compares by value over its own four fields
 * and converts lists to and from JSON through a Gson instance supplied by the caller.
 */
package me.welretor.api.model.v2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

import me.welretor.api.model.ObjectUtils;

public class LikeCheckIn extends BaseModel {

	private static final long serialVersionUID = 1L;

	private String checkInId;
	private String userId;
	private User user;
	private Date created;

	public LikeCheckIn() {

	}

	public String getCheckInId() {
		return checkInId;
	}

	public void setCheckInId(String checkInId) {
		this.checkInId = checkInId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/* ------------------- Getters and Setters ------------------ */
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	/* ------------------- Other Methods ------------------ */

	@Override
	public boolean equals(Object obj) {
		// The result starts true and stays true only when all four fields match through
		// ObjectUtils.isEqual. A null or non-LikeCheckIn argument fails the instanceof test and
		// gives false. Fields inherited from BaseModel, such as the id, are not compared.
		boolean eq = true;
		if (obj instanceof LikeCheckIn) {
			LikeCheckIn i = (LikeCheckIn) obj;
			eq = eq
					&& ObjectUtils.isEqual(this.checkInId, i.checkInId)
					&& ObjectUtils.isEqual(this.userId, i.userId)
					&& ObjectUtils.isEqual(this.user, i.user)
					&& ObjectUtils.isEqual(this.created, i.created);
		} else {
			eq = false;
		}

		return eq;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(this.getClass().getName());
		builder.append(" [");
		builder.append(" checkInId='").append(checkInId).append("'");
		builder.append(" userId='").append(userId).append("'");
		builder.append(" user='").append(user).append("'");
		builder.append(" created='").append(created).append("'");
		builder.append(" ]");
		return builder.toString();
	}
	
	public static List<LikeCheckIn> createLikeList(final String likeJsonString, final Gson gson) {
		// The anonymous TypeToken subclass keeps the generic type List<LikeCheckIn>, so Gson
		// builds LikeCheckIn elements instead of generic maps. Null or empty input gives a null
		// list.
		final List<LikeCheckIn> likeList = gson.fromJson(likeJsonString, new TypeToken<List<LikeCheckIn> >(){}.getType());
		return likeList;
	}
	
	public static String createLikeListJson(final List<LikeCheckIn> likes,
			final Gson gson) {
		// Writes the list in the same shape that createLikeList reads back.
		final String likeJsonString = gson.toJson(likes);
		return likeJsonString;
	}

}
