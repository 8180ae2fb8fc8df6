/*
 * Three question kinds, whose ordinals run 0, 1 and 2 in declared order.
 */
package me.welretor.api.model;

public enum SurveyQuestionType {

	Unknown, Text, MultipleChoice

}
