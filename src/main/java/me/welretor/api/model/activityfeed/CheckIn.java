/*
 * Subclass of BaseUserAction that adds only a serialization version.
 */
package me.welretor.api.model.activityfeed;

public class CheckIn extends BaseUserAction {

	private static final long serialVersionUID = 1L;
	

	
}
