/*
 * Comment attached to a check-in, carrying its text, author, creation time and display position.
 * It also has helpers that convert comment lists to and from JSON with a Gson instance the caller
 * supplies. Equality compares every field, and toString prints them all. userId can be written but
 * has no getter, so it is reached only through equality, toString and serialization.
 */
package me.welretor.api.model.v2;

import android.content.ContentProviderOperation;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.api.model.ObjectUtils;

public class CheckinComment extends BaseModel {


	private static final long serialVersionUID = 1L;
	private String checkInId;
	private String comments;
	private Date created;
	private User user;
	private int displayOrder;
	private String userId;

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public void setCheckInId(String checkInId) {
		this.checkInId = checkInId;
	}
	
	public String getCheckInId() {
		return checkInId;
	}
	
	public void setComments(String comments) {
		this.comments = comments;
	}
	
	public String getComments() {
		return comments;
	}
	
	public void setCreated(Date created) {
		this.created = created;
	}
	
	public Date getCreated() {
		return created;
	}
	
	public void setUser(User user) {
		this.user = user;
	}
	
	public User getUser() {
		return user;
	}
	
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	
	public int getDisplayOrder() {
		return displayOrder;
	}
	
	/**
	 * Two comments are equal only when all six own fields match, each compared through
	 * ObjectUtils.isEqual. Fields inherited from BaseModel, such as the id, take no part.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof CheckinComment) {
			CheckinComment bc = (CheckinComment)obj;
			result = ObjectUtils.isEqual(userId, bc.userId) 
				&& ObjectUtils.isEqual(displayOrder, bc.displayOrder)
				&& ObjectUtils.isEqual(checkInId, bc.checkInId) 
				&& ObjectUtils.isEqual(comments, bc.comments) 
				&& ObjectUtils.isEqual(created, bc.created) 
				&& ObjectUtils.isEqual(user, bc.user);
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CheckinComment [");
		builder.append(" displayOrder='").append(displayOrder).append("'");		
		builder.append(" userId='").append(userId).append("'");
		builder.append(" checkinId='").append(checkInId).append("'");
		builder.append(" comments='").append(comments).append("'");
		builder.append(" created='").append(created).append("'");
		builder.append(" user='").append(user).append("'");
		builder.append(" ]");
		return builder.toString();
	}

	/**
	 * Serializes the whole list in one Gson call, so the output's field names and null handling
	 * follow however the given Gson instance was configured.
	 */
	public static String createCommentListJson(List<CheckinComment> commentList, Gson g){
		String commentListJson=g.toJson(commentList);

		return commentListJson;
	}
	
	/**
	 * The anonymous TypeToken keeps the element type at runtime, so Gson builds CheckinComment
	 * objects rather than generic maps. Malformed JSON makes Gson throw JsonSyntaxException.
	 */
	public static List<CheckinComment> createCommentList(String commentJSONString, Gson g){
		List<CheckinComment> commentsFromJSON = g.fromJson(commentJSONString,
				    new TypeToken<List<CheckinComment>>(){}.getType());
		return commentsFromJSON;
	}
	@Override
	public ArrayList<ContentProviderOperation> getContentProviderOperation(
			Object... args) {
		return null;
	}
}
