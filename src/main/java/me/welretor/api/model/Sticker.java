/*
 * Serializable sticker description: id, name, description, two image URLs, creation date and
 * display order. Equality compares every field, with text going through the newline-insensitive
 * String check and dates matching within an hour.
 */
package me.welretor.api.model;

import java.io.Serializable;
import java.util.Date;

public class Sticker implements Serializable {
	
	private int stickerId;
	
	private String name;

	private String description;
	
	private String imageUrl;

	/**
	 * Second image URL, reached through getImageUrl2x and setImageUrl2x, which spell the suffix
	 * with a lowercase x.
	 */
	private String imageUrl2X;
		
	private Date created;
	
	private int displayOrder;
	
	public void setStickerId(int stickerId) {
		this.stickerId = stickerId;
	}
	
	public int getStickerId() {
		return stickerId;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setImageUrl2x(String imageUrl2x) {
		this.imageUrl2X = imageUrl2x;
	}
	
	public String getImageUrl2x() {
		return imageUrl2X;
	}
	
	public void setCreated(Date created) {
		this.created = created;
	}
	
	public Date getCreated() {
		return created;
	}
	
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	
	public int getDisplayOrder() {
		return displayOrder;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Identical references return true immediately; otherwise the argument is cast to Sticker,
		// and the fields are checked in declaration order, stopping at the first mismatch because
		// && short-circuits. stickerId and displayOrder box to Integer and use plain equals.
		boolean result = super.equals(obj);
		if(!result) {
			Sticker sticker = (Sticker)obj;
			result =   ObjectUtils.isEqual(this.stickerId, sticker.stickerId) && 
					   ObjectUtils.isEqual(this.name, sticker.name) && 
					   ObjectUtils.isEqual(this.description, sticker.description) &&
					   ObjectUtils.isEqual(this.imageUrl, sticker.imageUrl) && 
					   ObjectUtils.isEqual(this.imageUrl2X, sticker.imageUrl2X) && 
					   ObjectUtils.isEqual(this.created, sticker.created) &&
					   ObjectUtils.isEqual(this.displayOrder, sticker.displayOrder);
		}
		return result;
	}
	
	@Override
	public String toString() {
		// One-line debug text; the label imageUrl2x is printed for the imageUrl2X field.
		StringBuilder sb = new StringBuilder();
		sb.append("Sticker [");
		sb.append(" stickerId='").append(stickerId).append("'");
		sb.append(" name='").append(name).append("'");		
		sb.append(" description='").append(description).append("'");		
		sb.append(" imageUrl='").append(imageUrl).append("'");
		sb.append(" imageUrl2x='").append(imageUrl2X).append("'");
		sb.append(" created='").append(created).append("'");	
		sb.append(" displayOrder='").append(displayOrder).append("'");	
		sb.append("' ]");
		return sb.toString();
	}
}
