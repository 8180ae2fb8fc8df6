package me.welretor.api.impl;

/**
 * The various methods of authentication.
 */
public enum AuthenticationMethod {
	/**
	 * plain authentication, without OAuth request signing.
	 */
	SIMPLE,
	/**
	 * authenticates using OAuth request signing.
	 */
	OAUTH;
}
