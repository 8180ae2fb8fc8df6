/*
 * Marks one notification, or all of them, as read by posting an empty JSON object and reading the
 * reply as a Boolean.
 */
package me.welretor.api.model.v2.services;

import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.base.Response;
import me.welretor.api.services.ResponseException;

/**
 * Marks the user's notifications as read on the server.
 */
public class NotificationService extends BaseService {
	private static final String NOTIFICATION_READ_URL = "notifications/%s/read";
	private static final String NOTIFICATIONS_READ_URL = "notifications/read";

	public Boolean markNotificationRead(String notificationId) throws ResponseException {
		String url = createApiV2Url(NOTIFICATION_READ_URL, notificationId);

		Response<Boolean> response = doPost(createBooleanParser(), url, "{}", CONTENT_TYPE_JSON);

		return response.getValue();
	}

	/**
	 * There is no id in the path: notifications/read is called with the same empty body as the
	 * single case.
	 */
	public Boolean markAllNotificationsRead() throws ResponseException {
		String url = createApiV2Url(NOTIFICATIONS_READ_URL);

		Response<Boolean> response = doPost(createBooleanParser(), url, "{}", CONTENT_TYPE_JSON);

		return response.getValue();
	}
}
