package me.welretor.api.model;

import java.io.Serializable;

/**
 * An entry of the "update" screen: a question, the screen (controller) it opens,
 * the list (topic) it opens on and the name of its icon in the assets zip.
 */
public class UpdateObjects implements Serializable {

	private static final long serialVersionUID = 1L;

	private String description;
	private String controller;
	/**
	 * icon is a file name inside the assets zip, not a url. topicId picks the list that the
	 * controller opens.
	 */
	private String icon;
	private String topicId;

	public UpdateObjects() {
	}

	public String getDescription() {
		return description;
	}

	public String getController() {
		return controller;
	}

	public String getIcon() {
		return icon;
	}

	public String getTopicId() {
		return topicId;
	}
}
