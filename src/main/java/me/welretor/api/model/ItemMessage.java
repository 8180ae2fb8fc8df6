package me.welretor.api.model;

import java.io.Serializable;

/**
 * The server's answer to a message sent to an item (exhibitor).
 */
public class ItemMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Declares no fields, so nothing of the server's answer is kept.
	 */
	public ItemMessage() {
	}
}
