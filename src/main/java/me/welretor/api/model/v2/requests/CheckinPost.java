/*
 * Holds a new check-in's fields, filled only through setters; the class has no getters, so its
 * fields are what a serializer writes out.
 */
package me.welretor.api.model.v2.requests;

import me.welretor.api.model.v2.Item;

/**
 * Body of a new check-in (POST activities/), serialized with the v2 serializer: nulls are left out.
 */
public class CheckinPost {

	private String notes;
	private Item target;
	private boolean postToFacebook;
	private boolean postToTwitter;
	private boolean postToLinkedIn;
	private boolean notify;
	private int expectedImageCount;
	/**
	 * These two are boxed, unlike the fields above, so a check-in whose location was never set
	 * keeps null here; the boolean flags and the image count always hold false or 0 when unset.
	 */
	private Double latitude;
	private Double longitude;

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setTarget(Item target) {
		this.target = target;
	}

	public void setPostToFacebook(boolean postToFacebook) {
		this.postToFacebook = postToFacebook;
	}

	public void setPostToTwitter(boolean postToTwitter) {
		this.postToTwitter = postToTwitter;
	}

	public void setPostToLinkedIn(boolean postToLinkedIn) {
		this.postToLinkedIn = postToLinkedIn;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public void setExpectedImageCount(int expectedImageCount) {
		this.expectedImageCount = expectedImageCount;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
