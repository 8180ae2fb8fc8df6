package me.welretor.api.model.v2.requests;

/**
 * The stored answer to a survey question, as the server returns it.
 */
public class SurveyQuestionRequest {

	/**
	 * Only this field is mapped from the answer; other returned fields are dropped.
	 */
	private String questionId;

	public String getQuestionId() {
		return questionId;
	}
}
