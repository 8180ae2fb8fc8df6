package me.welretor.api.model;

import java.io.Serializable;

/**
 * Something associated with a check-in; held in the list of {@link CheckInAssociations}.
 */
public class CheckInAssociation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Declares no fields, so it carries no data of its own.
	 */
	public CheckInAssociation() {
	}
}
