/*
 * A plain mutable holder of one device account's e-mail, name, title, company and profile picture
 * URI, filled through setters and read through getters with no checks.
 */
package me.welretor;

import android.net.Uri;

/**
 * An account found on the device (e-mail plus the owner's profile data) offered at sign-in.
 */
public class SigninAccount {

	/**
	 * Fields start null and stay null until set; nothing here requires the e-mail or any other
	 * field to be present.
	 */
	private String email;
	private String firstName;
	private String lastName;
	private String title;
	private String company;
	private Uri profilePictureUri;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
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

	public Uri getProfilePictureUri() {
		return profilePictureUri;
	}

	public void setProfilePictureUri(Uri profilePictureUri) {
		this.profilePictureUri = profilePictureUri;
	}
}
