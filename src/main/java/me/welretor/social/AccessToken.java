package me.welretor.social;

/**
 * An OAuth access token and its secret.
 */
public class AccessToken {

	/**
	 * Both fields stay null until their setters are called.
	 */
	private String token;
	private String secret;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}
}
