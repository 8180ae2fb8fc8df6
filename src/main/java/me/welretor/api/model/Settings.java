package me.welretor.api.model;

import java.io.Serializable;

/**
 * A cloud configuration setting: a key (a CloudConfigSetting config key) and its value.
 */
public class Settings implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Read-only here: there are no setters.
	 */
	private String name;
	private String value;

	public Settings() {
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
