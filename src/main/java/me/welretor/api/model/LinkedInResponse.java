package me.welretor.api.model;

/**
 * The answer of the LinkedIn people call ("~:(id)"): the member id.
 */
public class LinkedInResponse {

	/**
	 * Holds only the member id named in the "~:(id)" field selector.
	 */
	private String id;

	public LinkedInResponse() {
	}

	public String getId() {
		return id;
	}
}
