package me.welretor.api.model;

import java.io.Serializable;

/**
 * A named colour of the event's cloud configuration (for example "Primary" and "#RRGGBB").
 */
public class Colors implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This class offers no getters or setters for either field.
	 */
	private String name;
	private String value;

	public Colors() {
	}
}
