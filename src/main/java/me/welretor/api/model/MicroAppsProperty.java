/*
 * Pairs a MicroApps value with an optional id. Both stay null until their setters are called.
 */
package me.welretor.api.model;

import me.welretor.api.MicroApps;

public class MicroAppsProperty {

	private MicroApps microApps;
	private String id;

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public MicroApps getMicroApps() {
		return microApps;
	}

	public void setMicroApps(final MicroApps microApps) {
		this.microApps = microApps;
	}

}
