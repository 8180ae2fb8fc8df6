/*
 * Metric holds one analytics event: a numeric type, a creation time kept as a string, metadata,
 * application and user identifiers, and optional payloads for view, session and user-action data.
 * It is a plain holder. Nothing here checks that the payload that is set matches the type, or that
 * only one payload is set.
 */
package me.welretor.api.model.v2;

import me.welretor.api.model.v2.requests.SessionData;
import me.welretor.api.model.v2.requests.UserActionData;

public class Metric{
	
	
	/**
	 * 0 is also the value of an unset metricTypeId, so a new Metric starts as metricTypeNone.
	 */
	public static final int metricTypeNone = 0; 
	
	public static final int metricTypeStartSession = 1;
	public static final int metricTypeEndSession = 2;
	public static final int metricTypePageView = 3;
	public static final int metricTypeUserAction = 5;

	
	/**
	 * Field-based serializers see this field under the name metricTypeId, while the accessors are
	 * named getMetricType and setMetricType.
	 */
	private int metricTypeId;
	
	/**
	 * The creation time is kept as a String, and no format is parsed or enforced here.
	 */
	private String created;
	
	private String metadata;
	
	private String applicationId;
	
	private String globalUserId;
	
	private String anonymousId;

	private ViewData viewData;
	
	private SessionData sessionData;
	
	private UserActionData userActionData;
	
	/* ------------------- Getters and Setters ------------------ */
	public int getMetricType() {
		return metricTypeId;
	}

	public void setMetricType(int metricType) {
		this.metricTypeId = metricType;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getGlobalUserId() {
		return globalUserId;
	}

	public void setGlobalUserId(String globalUserId) {
		this.globalUserId = globalUserId;
	}

	public String getAnonymousId() {
		return anonymousId;
	}

	public void setAnonymousId(String anonymousId) {
		this.anonymousId = anonymousId;
	}
	
	public ViewData getViewData() {
		return viewData;
	}
	public void setViewData(ViewData viewData) {
		this.viewData = viewData;
	}

	public SessionData getSessionData() {
		return sessionData;
	}

	public void setSessionData(SessionData sessionData) {
		this.sessionData = sessionData;
	}

	public UserActionData getUserActionData() {
		return userActionData;
	}

	public void setUserActionData(UserActionData userActionData) {
		this.userActionData = userActionData;
	}

	@Override
	public String toString() {
		return "Metric [metricTypeId=" + metricTypeId + ", created=" + created
				+ ", metadata=" + metadata + ", applicationId=" + applicationId
				+ ", globalUserId=" + globalUserId + ", anonymousId="
				+ anonymousId + ", viewData=" + viewData + ", sessionData="
				+ sessionData + ", userActionData=" + userActionData + "]";
	}
	

	
}
