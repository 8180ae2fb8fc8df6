package me.welretor.api.model.activityfeed;

import java.io.Serializable;

/**
 * Common type of the user actions held in an {@link ActivityContext} or a {@link CurrentUserAction}
 * (badge, check-in, favorite, follow, rating).
 */
public class BaseUserAction implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Declares no fields; it only gives the user actions a common type.
	 */
	public BaseUserAction() {
	}
}
