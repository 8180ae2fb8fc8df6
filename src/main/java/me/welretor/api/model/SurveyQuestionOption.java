package me.welretor.api.model;

import java.io.Serializable;

/**
 * An option of a {@link SurveyQuestion}.
 */
public class SurveyQuestionOption implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Declares no fields, so an option carries no data in this class.
	 */
	public SurveyQuestionOption() {
	}
}
