/*
 * Holds REFERENCES clauses that are appended after a column type in CREATE TABLE statements.
 * USER_ID, ITEM_ID and LIST_ID have no leading space, so the type string before them must end with
 * one.
 */
package me.welretor.db.tables;

public interface References {
	String USER_ID = "REFERENCES "+Tables.USER+"("+UserTable.UserColumns.USER_ID+")";
	String ITEM_ID = "REFERENCES "+Tables.ITEMS+"(id)";
	String GROUP_ID = " REFERENCES "+Tables.GROUP+"(group_id)";
	String LIST_ID = "REFERENCES "+Tables.LIST+"(list_id)";
	String SURVEY_ID = " REFERENCES "+Tables.SURVEYS+"("+SurveyTable.SurveyColumns.SURVEY_ID+")";
	String SURVEY_QUESTION_ID = " REFERENCES "+Tables.SURVEY_QUESTIONS+"("+SurveyQuestionsTable.SurveyQuestionColumns.QUESTION_ID+")";
	String FILTER_ID = " REFERENCES "+Tables.FILTER_REFERENCE+"(filter_id)";
}
