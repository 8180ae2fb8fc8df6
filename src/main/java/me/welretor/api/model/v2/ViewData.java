package me.welretor.api.model.v2;

import java.io.Serializable;

/**
 * The view part of a page-view metric: the screen (controller) and the object it shows.
 */
public class ViewData implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * There are no getters, so these fields are read only by reflection-based serialization.
	 */
	private String controller;
	private String targetId;

	public ViewData() {
	}

	public void setController(String controller) {
		this.controller = controller;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
}
