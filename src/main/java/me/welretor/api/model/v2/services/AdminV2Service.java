/*
 * Sends the sign-in, password reset, event listing, event config and user linking calls to the v2
 * API. Each method builds a url with createApiV2Url and, when the call needs one, a JSON body from
 * a JsonObject. It passes both with a parser to the inherited doPost or doGet and returns the
 * parsed value. Every call but getAppConfig names SigningMethod.GLOBAL_USER_PASSWORD_TOKEN;
 * getAppConfig uses the shorter doGet without a signing method.
 */
package me.welretor.api.model.v2.services;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.List;

import me.welretor.api.SigningMethod;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.base.Response;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.Admin;
import me.welretor.api.model.GlobalUser;
import me.welretor.api.model.v2.User;
import me.welretor.api.services.ResponseException;

/**
 * Account and event calls made before (or while) an event is chosen: they are signed with the global user.
 */
public class AdminV2Service extends BaseService {
	/**
	 * Sent as AppTypeId in both sign-in bodies and as apptypeid in the applications query, so the
	 * three uses always carry the same value.
	 */
	private static final int APP_TYPE_ID = 3;

	private static final String AUTHENTICATE_URL = "globalusers/authenticate";
	private static final String AUTHENTICATE_GUEST_URL = "globalusers/guest";
	private static final String RESET_PASSWORD_URL = "globalusers/resetpassword";
	/**
	 * Each %s is filled by createApiV2Url from the arguments after the template, in order.
	 */
	private static final String APPLICATIONS_IN_BUNDLE_URL = "bundles/%s/applications";
	private static final String APPLICATION_URL = "applications/%s";
	private static final String APPLICATION_USERS_URL = "applications/%s/users";

	public List<GlobalUser> authenticate(String email, String password, String installId) throws ResponseException {
		String url = createApiV2Url(AUTHENTICATE_URL);

		// The body is built by hand as a JsonObject, so its key names and capitals are sent
		// exactly as written here.
		JsonObject body = new JsonObject();
		body.addProperty("UserName", email);
		body.addProperty("Password", password);
		body.addProperty("InstallId", installId);
		body.addProperty("AppTypeId", APP_TYPE_ID);
		String data = getV2JsonSerializer().toJson(body);

		Response<List<GlobalUser>> response = doPost(createGlobalUsersParser(), url, data, CONTENT_TYPE_JSON, SigningMethod.GLOBAL_USER_PASSWORD_TOKEN);

		return response.getValue();
	}

	public List<GlobalUser> authenticateGuest(String installId) throws ResponseException {
		String url = createApiV2Url(AUTHENTICATE_GUEST_URL);

		// Guest sign-in sends no user name or password, only the install id and the app type.
		JsonObject body = new JsonObject();
		body.addProperty("InstallId", installId);
		body.addProperty("AppTypeId", APP_TYPE_ID);
		String data = getV2JsonSerializer().toJson(body);

		Response<List<GlobalUser>> response = doPost(createGlobalUsersParser(), url, data, CONTENT_TYPE_JSON, SigningMethod.GLOBAL_USER_PASSWORD_TOKEN);

		return response.getValue();
	}

	public Boolean resetPassword(String email) throws ResponseException {
		String url = createApiV2Url(RESET_PASSWORD_URL);

		JsonObject body = new JsonObject();
		body.addProperty("UserName", email);
		String data = getV2JsonSerializer().toJson(body);

		Response<Boolean> response = doPost(createBooleanParser(), url, data, CONTENT_TYPE_JSON, SigningMethod.GLOBAL_USER_PASSWORD_TOKEN);

		return response.getValue();
	}

	public List<Admin> getApplications(String bundleId, String installId) throws ResponseException {
		String url = createApiV2Url(APPLICATIONS_IN_BUNDLE_URL, bundleId);
		// The app type and install id are added as query parameters to the url that createApiV2Url
		// built, after the bundle id has filled the path.
		url += "&apptypeid=" + APP_TYPE_ID + "&installid=" + installId;

		Response<List<Admin>> response = doGet(createAdminListParser(), url, SigningMethod.GLOBAL_USER_PASSWORD_TOKEN);

		return response.getValue();
	}

	public List<Admin> getAppConfig(String appId) throws ResponseException {
		String url = createApiV2Url(APPLICATION_URL, appId);

		Response<List<Admin>> response = doGet(createAdminListParser(), url);

		return response.getValue();
	}

	public List<User> linkUser(String appId) throws ResponseException {
		String url = createApiV2Url(APPLICATION_USERS_URL, appId);

		// Posts an empty JSON object, so the application id in the path is all the call carries;
		// the reply is read as a list of users.
		Response<List<User>> response = doPost(createUserListParser(), url, "{}", CONTENT_TYPE_JSON, SigningMethod.GLOBAL_USER_PASSWORD_TOKEN);

		return response.getValue();
	}

	//***********************
	//Parsers
	//***********************

	public BaseJsonParser<List<GlobalUser>> createGlobalUsersParser() {
		// The anonymous TypeToken subclass keeps the full generic type Response<List<GlobalUser>>,
		// which erasure would otherwise lose, so parseJSONv2 can build the list's elements as
		// GlobalUser.
		return new BaseJsonParser<List<GlobalUser>>() {
			@Override
			public Response<List<GlobalUser>> parse(InputStream stream) throws ResponseException {
				return parseJSONv2(stream, new TypeToken<Response<List<GlobalUser>>>() {}.getType());
			}
		};
	}

	/**
	 * Shared by getApplications and getAppConfig, both of which return a list of Admin.
	 */
	public BaseJsonParser<List<Admin>> createAdminListParser() {
		return new BaseJsonParser<List<Admin>>() {
			@Override
			public Response<List<Admin>> parse(InputStream stream) throws ResponseException {
				return parseJSONv2(stream, new TypeToken<Response<List<Admin>>>() {}.getType());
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
}
