package me.welretor.api.model.v2;

/**
 * The state of a survey for the current user, for an item or (without item) global:
 * mirrors a survey_reference row.
 */
public class SurveyReference {

	private String surveyId;
	/**
	 * Null for a global survey, which has no item.
	 */
	private String itemId;
	/**
	 * Both flags start false, so a new reference is neither started nor completed.
	 */
	private boolean started;
	private boolean completed;

	public SurveyReference() {
	}

	public String getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(String surveyId) {
		this.surveyId = surveyId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
}
