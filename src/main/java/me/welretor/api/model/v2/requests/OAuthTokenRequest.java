/*
 * Holds the token fields of a social-account connection, each set on its own, and any field never
 * set stays null.
 */
package me.welretor.api.model.v2.requests;

/**
 * Body sent when a user connects a social account (POST users/{id}/oauth/{partner}).
 */
public class OAuthTokenRequest {

	/**
	 * Fields are written only through setters and are never read in this class.
	 */
	private String token;
	private String tokenSecret;
	private String facebookUserId;
	private String twitterUserName;
	private String linkedInId;
	private String verifier;

	public void setToken(String token) {
		this.token = token;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	public void setFacebookUserId(String facebookUserId) {
		this.facebookUserId = facebookUserId;
	}

	public void setTwitterUserName(String twitterUserName) {
		this.twitterUserName = twitterUserName;
	}

	public void setLinkedInId(String linkedInId) {
		this.linkedInId = linkedInId;
	}

	public void setVerifier(String verifier) {
		this.verifier = verifier;
	}
}
