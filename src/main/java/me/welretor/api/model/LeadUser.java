/*
 * Holds the scanned attendee of a lead through plain getters and setters. A static helper turns
 * one instance into the row values of the local user table so it can be stored like any other
 * user. The badge identifier is kept on the object but is not part of that row.
 */
package me.welretor.api.model;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * The person behind a lead: the attendee whose badge was scanned.
 */
public class LeadUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String identifier;
	private String firstName;
	private String lastName;
	private String emailAddress;
	private String title;
	private String company;
	private String imageUrl;

	public LeadUser() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The badge identifier. */
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/** The user table row of the lead's user (UserTable.UserColumns). */
	public static ContentValues getContentValuesFoLeadrUser(LeadUser leadUser) {
		// The id goes to the user_id column; null fields are put as null values. A null leadUser
		// throws NullPointerException on the first getter.
		ContentValues cv = new ContentValues();
		cv.put("user_id", leadUser.getId());
		cv.put("first_name", leadUser.getFirstName());
		cv.put("last_name", leadUser.getLastName());
		cv.put("email_address", leadUser.getEmailAddress());
		cv.put("title", leadUser.getTitle());
		cv.put("company", leadUser.getCompany());
		// The image url has no setter here; it is written as whatever value the object holds.
		cv.put("image_url", leadUser.getImageUrl());
		return cv;
	}
}
