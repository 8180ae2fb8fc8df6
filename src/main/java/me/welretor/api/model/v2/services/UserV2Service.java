/*
 * Wraps the user endpoints of the v2 API for the current event. Most methods fill a url template
 * with createApiV2Url, optionally send a JSON body, and return the value a parser reads from the
 * reply. Single-object parsers read a list and give back one object, while list parsers return the
 * list whole. Two calls sync step by step: getUsersInApplication and getUserDump add a
 * modified-since mark to the url. After a reply, they record a new time under the same key they
 * passed to appendModifiedSince, so a later call can resume from it.
 */
package me.welretor.api.model.v2.services;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.base.Response;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.CurrentUserSettings;
import me.welretor.api.model.v2.Image;
import me.welretor.api.model.v2.OAuthPartner;
import me.welretor.api.model.v2.User;
import me.welretor.api.model.v2.UserDump;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.api.services.ResponseException;
import me.welretor.http.UploadProgressListener;

/**
 * Calls on users of the current event: profile, settings, social connections, followers, lists and the user dump.
 */
public class UserV2Service extends BaseService {
	private static final String USERS_URL = "users";
	private static final String USER_URL = "users/%s";
	private static final String USER_SETTINGS_URL = "users/%s/settings";
	private static final String USER_LOGOUT_URL = "users/%s/logout";
	/**
	 * This one path serves three calls: GET lists the followers, POST follows the user and DELETE
	 * unfollows.
	 */
	private static final String USER_FOLLOWERS_URL = "users/%s/followers";
	private static final String USER_FOLLOWING_URL = "users/%s/following";
	/**
	 * The second slot is %d, not %s, and is filled with partner.getValue().
	 */
	private static final String USER_OAUTH_URL = "users/%s/oauth/%d";
	private static final String USER_IMAGES_URL = "users/%s/images";
	/**
	 * Also used, unformatted, as the sync-time key in getUserDump, so one stored time serves
	 * whatever user id is asked for.
	 */
	private static final String USER_DUMP_URL = "users/%s/dump";
	private static final String USER_MATCHES_URL = "users/matches";
	private static final String USER_SEARCH_URL = "users/search";
	private static final String USER_GROUP_USERS_URL = "usergroups/%s/users";
	private static final String LEADERBOARD_URL = "leaderboard";

	public CurrentUserSettings getCurrentUserSettings(String userId) throws ResponseException {
		String url = createApiV2Url(USER_SETTINGS_URL, userId);

		Response<CurrentUserSettings> response = doGet(createUserSettingsParser(), url);

		return response.getValue();
	}

	public Boolean logout(String userId, String deviceId) throws ResponseException {
		String url = createApiV2Url(USER_LOGOUT_URL, userId);

		JsonObject body = new JsonObject();
		// The device id is the only field sent at logout.
		body.addProperty("DeviceId", deviceId);
		String data = getV2JsonSerializer().toJson(body);

		Response<Boolean> response = doPost(createBooleanParser(), url, data, CONTENT_TYPE_JSON);

		return response.getValue();
	}

	public User getUserById(String userId) throws ResponseException {
		String url = createApiV2Url(USER_URL, userId);

		Response<User> response = doGet(createUserParser(), url);

		return response.getValue();
	}

	public User updateUser(User user) throws ResponseException {
		// The user's own id fills the path, and the whole object is serialized as the body.
		String url = createApiV2Url(USER_URL, user.getId());

		String data = getV2JsonSerializer().toJson(user);

		// parsed as a list so that the server's error code (316: e-mail taken) reaches the caller
		Response<List<User>> response = doPut(createUserListParser(), url, data, CONTENT_TYPE_JSON);

		// first() yields null for a null or empty list, so callers must handle a null user.
		return first(response.getValue());
	}

	public User followUser(String userId) throws ResponseException {
		String url = createApiV2Url(USER_FOLLOWERS_URL, userId);

		// Following sends an empty JSON object, and the reply is parsed as one User.
		Response<User> response = doPost(createUserParser(), url, "{}", CONTENT_TYPE_JSON);

		return response.getValue();
	}

	public User unfollowUser(String userId) throws ResponseException {
		String url = createApiV2Url(USER_FOLLOWERS_URL, userId);

		Response<User> response = doDelete(createUserParser(), url);

		return response.getValue();
	}

	public Boolean updateUserOAuthToken(String userId, OAuthPartner partner, OAuthTokenRequest token) throws ResponseException {
		// Connecting and disconnecting a partner share this url; the token body is sent only when
		// connecting.
		String url = createApiV2Url(USER_OAUTH_URL, userId, partner.getValue());

		String data = getV2JsonSerializer().toJson(token);

		Response<Boolean> response = doPost(createBooleanParser(), url, data, CONTENT_TYPE_JSON);

		return response.getValue();
	}

	public Boolean deleteUserOAuthToken(String userId, OAuthPartner partner) throws ResponseException {
		String url = createApiV2Url(USER_OAUTH_URL, userId, partner.getValue());

		Response<Boolean> response = doDelete(createBooleanParser(), url);

		return response.getValue();
	}

	public Image uploadProfileImage(String userId, byte[] image, UploadProgressListener progressListener) throws ResponseException {
		String url = createApiV2Url(USER_IMAGES_URL, userId);

		// Posts the raw image bytes with the JPEG content type and reports progress through
		// progressListener, instead of building a JSON body.
		Response<Image> response = doPost(createImageParser(), url, image, progressListener, CONTENT_TYPE_JPEG);

		return response.getValue();
	}

	public List<User> getUsersInApplication() throws ResponseException {
		String url = createApiV2Url(USERS_URL);
		// The modified-since mark is read before the request, and the new one is stored only after
		// the reply is parsed. If doGet throws, the stored time stays as it was and the next call
		// starts from the same point.
		url = appendModifiedSince(url, USERS_URL);

		Response<List<User>> response = doGet(createUserListParser(), url);

		List<User> users = response.getValue();
		getAndStoreMaxDate(users, USERS_URL);
		return users;
	}

	public List<User> getUserMatches() throws ResponseException {
		String url = createApiV2Url(USER_MATCHES_URL);

		Response<List<User>> response = doGet(createUserListParser(), url);

		return response.getValue();
	}

	public List<User> getUsersInUserGroup(String groupId) throws ResponseException {
		String url = createApiV2Url(USER_GROUP_USERS_URL, groupId);

		Response<List<User>> response = doGet(createUserListParser(), url);

		return response.getValue();
	}

	public List<User> searchUsersByName(String query) throws ResponseException {
		String url = createApiV2Url(USER_SEARCH_URL);
		// The query text is added to the url by appendSearchQuery instead of being sent in a body.
		url = appendSearchQuery(url, query);

		Response<List<User>> response = doGet(createUserListParser(), url);

		return response.getValue();
	}

	public List<User> getUserFollowedBy(String userId) throws ResponseException {
		String url = createApiV2Url(USER_FOLLOWERS_URL, userId);

		Response<List<User>> response = doGet(createUserListParser(), url);

		return response.getValue();
	}

	public List<User> getUserFollowing(String userId) throws ResponseException {
		String url = createApiV2Url(USER_FOLLOWING_URL, userId);

		Response<List<User>> response = doGet(createUserListParser(), url);

		return response.getValue();
	}

	public List<User> getLeaderboard() throws ResponseException {
		String url = createApiV2Url(LEADERBOARD_URL);

		Response<List<User>> response = doGet(createUserListParser(), url);

		return response.getValue();
	}

	public UserDump getUserDump(String userId) throws ResponseException {
		String url = createApiV2Url(USER_DUMP_URL, userId);
		url = appendModifiedSince(url, USER_DUMP_URL);

		Response<UserDump> response = doGet(createUserDumpParser(), url);

		UserDump dump = response.getValue();
		// The sync time moves only when a dump came back and it names a most recent modification;
		// otherwise the previous time is kept. For example, a dump whose newest object was
		// modified at time T stores T under the key users/%s/dump.
		if (dump != null) {
			Date lastModified = dump.getTimeForMostRecentlyModifiedObject();
			if (lastModified != null) {
				StateManager.setAPISyncTime(WelreTorApplication.getInstance().getApplicationContext(), USER_DUMP_URL, lastModified);
			}
		}
		return dump;
	}

	/**
	 * Returns the first user, or null when the list is null or empty.
	 */
	private User first(List<User> users) {
		if (users != null && !users.isEmpty()) {
			return users.get(0);
		}
		return null;
	}

	//***********************
	//Parsers
	//***********************

	public BaseJsonParser<User> createUserParser() {
		return new BaseJsonParser<User>() {
			@Override
			public Response<User> parse(InputStream stream) throws ResponseException {
				// One user arrives inside a list, hence the list type in the TypeToken while the
				// parser returns a single User.
				return parseJSONFirstV2(stream, new TypeToken<Response<List<User>>>() {}.getType());
			}
		};
	}

	public BaseJsonParser<List<User>> createUserListParser() {
		return new BaseJsonParser<List<User>>() {
			@Override
			public Response<List<User>> parse(InputStream stream) throws ResponseException {
				return parseJSONv2(stream, new TypeToken<Response<List<User>>>() {}.getType());
			}
		};
	}

	public BaseJsonParser<CurrentUserSettings> createUserSettingsParser() {
		return new BaseJsonParser<CurrentUserSettings>() {
			@Override
			public Response<CurrentUserSettings> parse(InputStream stream) throws ResponseException {
				return parseJSONFirstV2(stream, new TypeToken<Response<List<CurrentUserSettings>>>() {}.getType());
			}
		};
	}

	public BaseJsonParser<UserDump> createUserDumpParser() {
		return new BaseJsonParser<UserDump>() {
			@Override
			public Response<UserDump> parse(InputStream stream) throws ResponseException {
				// The dump also arrives wrapped in a list and is reduced to one UserDump here.
				return parseJSONFirstV2(stream, new TypeToken<Response<List<UserDump>>>() {}.getType());
			}
		};
	}
}
