package me.welretor.api.model.v2.requests;

/**
 * Body of an information request on an item (POST items/{id}/leads).
 */
public class RequestInformationRequest {

	/**
	 * Null until set. There is no getter, so only serialization reads it.
	 */
	private String notes;

	public void setNotes(String notes) {
		this.notes = notes;
	}
}
