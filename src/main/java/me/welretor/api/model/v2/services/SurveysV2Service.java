/*
 * Posts one answer to a survey question and returns what the server sends back for it.
 */
package me.welretor.api.model.v2.services;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.List;

import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.base.Response;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.SurveyResponse;
import me.welretor.api.model.v2.requests.SurveyQuestionRequest;
import me.welretor.api.services.ResponseException;

/**
 * Answers to survey questions.
 */
public class SurveysV2Service extends BaseService {
	/**
	 * Filled with the survey id first and then the question id.
	 */
	private static final String QUESTION_RESPONSES_URL = "surveys/%s/questions/%s/responses";

	public SurveyQuestionRequest answerQuestion(String surveyId, String questionId, SurveyResponse surveyResponse, String activityId) throws ResponseException {
		String url = createApiV2Url(QUESTION_RESPONSES_URL, surveyId, questionId);
		url = appendActivityId(url, activityId);

		// The SurveyResponse object is serialized whole by the v2 serializer, so its own fields
		// decide the body rather than a hand-built JsonObject.
		String data = getV2JsonSerializer().toJson(surveyResponse);

		Response<SurveyQuestionRequest> response = doPost(createSurveyQuestionRequestParser(), url, data, CONTENT_TYPE_JSON);

		return response.getValue();
	}

	//***********************
	//Parsers
	//***********************

	public BaseJsonParser<SurveyQuestionRequest> createSurveyQuestionRequestParser() {
		return new BaseJsonParser<SurveyQuestionRequest>() {
			@Override
			public Response<SurveyQuestionRequest> parse(InputStream stream) throws ResponseException {
				// The reply is a list, and parseJSONFirstV2 turns it into the single
				// SurveyQuestionRequest that the method returns.
				return parseJSONFirstV2(stream, new TypeToken<Response<List<SurveyQuestionRequest>>>() {}.getType());
			}
		};
	}
}
