package me.welretor.api.model;

import me.welretor.api.model.v2.User;

/**
 * The account of the user across the events of the bundle: its id and password token
 * sign the calls made with the global user.
 */
public class GlobalUser extends User {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds no fields; only the type separates the account from an event User.
	 */
	public GlobalUser() {
	}
}
