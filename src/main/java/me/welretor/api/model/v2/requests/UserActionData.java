package me.welretor.api.model.v2.requests;

import java.io.Serializable;

/**
 * The action part of a user-action metric (type and target id).
 */
public class UserActionData implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * No getters: type and targetId are read only when the object is serialized.
	 */
	private String type;
	private String targetId;

	public void setType(String type) {
		this.type = type;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
}
