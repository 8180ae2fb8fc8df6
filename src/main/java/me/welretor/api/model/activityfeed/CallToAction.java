package me.welretor.api.model.activityfeed;

import java.io.Serializable;

/**
 * The button of a promoted activity: its title, the route it opens, and whether the
 * current user has already performed the action.
 */
public class CallToAction implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String route;
	/**
	 * Stays false unless the answer sets it.
	 */
	private boolean hasCurrentUserPerformedAction;

	public CallToAction() {
	}

	public String getTitle() {
		return title;
	}

	public String getRoute() {
		return route;
	}

	public boolean isHasCurrentUserPerformedAction() {
		return hasCurrentUserPerformedAction;
	}
}
