package me.welretor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welretor.api.model.Admin;
import me.welretor.api.model.Colors;
import me.welretor.api.model.CurrentUserSettings;
import me.welretor.api.model.GlobalUser;
import me.welretor.api.model.v2.User;
import me.welretor.util.LogUtils;

import org.apache.commons.lang.StringUtils;

/**
 * The app's persistent state, kept in SharedPreferences:
 * <ul>
 * <li>install prefs, never cleared: install id, push registration id, navigation menu state, agenda reminders
 * setting, generic strings ({@link #keepString});</li>
 * <li>account prefs: the signed-in global user, the username and the user's survey answers;</li>
 * <li>session prefs: the event user and its password token, the user's settings, the current event and its
 * downloaded config and assets;</li>
 * <li>API sync times (the last {@code updated} seen per API URL), cleared with the local database.</li>
 * </ul>
 */
public final class StateManager {

	private static final String TAG = LogUtils.getTag(StateManager.class);

	/**
	 * Four separate files, so each group can be cleared on its own: session on an event switch,
	 * account on sign-out by another user, API sync with the database.
	 */
	private static final String INSTALL_PREFS = "welretor_install";
	private static final String ACCOUNT_PREFS = "welretor_account";
	private static final String SESSION_PREFS = "welretor_session";
	private static final String API_SYNC_PREFS = "welretor_api_sync";

	// install prefs
	private static final String INSTALL_ID = "install_id";
	private static final String PUSH_REGISTRATION_ID = "registration_id";
	/**
	 * The app version code stored with the registration id. A different code at read time makes
	 * the stored id count as absent.
	 */
	private static final String PUSH_APP_VERSION = "appVersion";
	private static final String MENU_SCROLL_POSITION = "menu_scroll_position";
	private static final String MENU_SCROLL_POSITION_OFFSET = "menu_scroll_position_offset";
	private static final String MENU_SELECTED_ITEM = "menu_selected_item";
	/**
	 * Prefix of every keepString key, which keeps caller keys apart from the fixed install keys.
	 */
	private static final String PERSISTED_STRING = "string_";
	private static final String AGENDA_NOTIFICATION_ENABLED = "agenda_notification_enabled";

	// account prefs
	private static final String GLOBAL_USER = "global_user";
	private static final String USERNAME = "username";
	/**
	 * The survey id or question id, "_" and the item id follow these prefixes. The flags live in
	 * account prefs, so they survive an event switch but are cleared when the account is.
	 */
	private static final String SURVEY_COMPLETE = "survey_complete_";
	private static final String SURVEY_QUESTION_ANSWERED = "survey_question_answered_";

	// session prefs
	private static final String USER = "user";
	private static final String PASSWORD_TOKEN = "password_token";
	private static final String USER_SETTINGS = "user_settings";
	private static final String CURRENT_EVENT = "current_event";
	private static final String PRIMARY_COLOR = "primary_color";
	private static final String UPDATED_CONFIG_DATE = "updated_config_date";
	private static final String CONFIG_DOWNLOADED = "config_downloaded";
	/**
	 * Followed by the event id, so there is one timestamp per event.
	 */
	private static final String CONFIG_DOWNLOADED_AT = "config_downloaded_at_";
	private static final String ASSETS_DOWNLOADED = "assets_downloaded";
	private static final String ASSETS_URL = "assets_url";
	private static final String NEW_ACTIVITY_FEED = "new_activity_feed";
	/**
	 * Followed by the sync key. These are in session prefs, unlike the API sync times, so clearing
	 * the session drops them.
	 */
	private static final String SYNC_TIME = "sync_time_";


	private static final String PRIMARY_COLOR_NAME = "primary";

	/** Stored objects keep dates as milliseconds, so they read back exactly. */
	private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
		@Override
		public void write(JsonWriter out, Date value) throws IOException {
			if (value == null) {
				out.nullValue();
			} else {
				// Written as a JSON number of milliseconds since the epoch, not a formatted date
				// string.
				out.value(value.getTime());
			}
		}

		@Override
		public Date read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			// Reads back the millisecond number written above.
			return new Date(in.nextLong());
		}
	}).create();

	private StateManager() {
	}

	private static SharedPreferences install(Context context) {
		return context.getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE);
	}

	private static SharedPreferences account(Context context) {
		return context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
	}

	private static SharedPreferences session(Context context) {
		return context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
	}

	private static SharedPreferences apiSync(Context context) {
		return context.getSharedPreferences(API_SYNC_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * For the survey methods, which take no Context. It is null until WelreTorApplication.onCreate
	 * has run.
	 */
	private static Context appContext() {
		return WelreTorApplication.getInstance();
	}

	/**
	 * Blank or unreadable JSON gives null instead of throwing, so a corrupt entry reads as if
	 * nothing were stored.
	 */
	private static <T> T fromJson(String json, Class<T> type) {
		if (StringUtils.isBlank(json)) {
			return null;
		}
		try {
			return GSON.fromJson(json, type);
		} catch (JsonSyntaxException e) {
			Log.e(TAG, "Stored " + type.getSimpleName() + " can't be read", e);
			return null;
		}
	}

	/* Navigation menu */

	public static void setMenuScrollPosition(Context context, int position) {
		// commit() writes synchronously on the calling thread, as does every setter in this class.
		install(context).edit().putInt(MENU_SCROLL_POSITION, position).commit();
	}

	public static int getMenuScrollPosition(Context context) {
		return install(context).getInt(MENU_SCROLL_POSITION, 0);
	}

	public static void setMenuScrollPositionOffset(Context context, int offset) {
		install(context).edit().putInt(MENU_SCROLL_POSITION_OFFSET, offset).commit();
	}

	public static int getMenuScrollPositionOffset(Context context) {
		return install(context).getInt(MENU_SCROLL_POSITION_OFFSET, 0);
	}

	public static void setMenuSelectedItem(Context context, int position) {
		install(context).edit().putInt(MENU_SELECTED_ITEM, position).commit();
	}

	public static int getMenuSelectedItem(Context context) {
		// -1 means that no menu item has been selected yet.
		return install(context).getInt(MENU_SELECTED_ITEM, -1);
	}

	/* Install */

	/** The id made for this install; empty when none was made yet. */
	public static String getInstallId(Context context) {
		return install(context).getString(INSTALL_ID, "");
	}

	public static void keepInstallId(Context context, String installId) {
		install(context).edit().putString(INSTALL_ID, installId).commit();
	}

	/**
	 * The push registration id; empty when there is none, or when it was made by another version of the app
	 * (which has to register again).
	 */
	public static String getPushRegistrationId(Context context) {
		SharedPreferences prefs = install(context);
		String registrationId = prefs.getString(PUSH_REGISTRATION_ID, "");
		if (StringUtils.isEmpty(registrationId)) {
			return "";
		}
		// Integer.MIN_VALUE as the default never equals a real version code, which is positive. An
		// id stored without a version therefore counts as stale.
		if (prefs.getInt(PUSH_APP_VERSION, Integer.MIN_VALUE) != getAppVersionCode(context)) {
			return "";
		}
		return registrationId;
	}

	public static void setPushRegistrationId(Context context, String registrationId) {
		install(context).edit().putString(PUSH_REGISTRATION_ID, registrationId)
				.putInt(PUSH_APP_VERSION, getAppVersionCode(context)).commit();
	}

	private static int getAppVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The query is for the app's own package, so a failure is treated as a broken state
			// rather than returned as a value.
			throw new IllegalStateException("Own package not found", e);
		}
	}

	/** The bundle (white-label app) this build belongs to; the deep-link scheme is "dd-" + this id. */
	public static String getBundleId(Context context) {
		return context.getString(R.string.bundle_id);
	}

	/** Whether this build is a bundle app, whose events carry their configuration in the cloud config. */
	public static boolean isBundledApp(Context context) {
		// A blank bundle_id resource marks a build that is not a bundle app.
		return StringUtils.isNotBlank(getBundleId(context));
	}

	public static void keepString(Context context, String key, String value) {
		install(context).edit().putString(PERSISTED_STRING + key, value).commit();
	}

	/** The string kept under {@code key}; null when none. */
	public static String getPersistedString(Context context, String key) {
		return install(context).getString(PERSISTED_STRING + key, null);
	}

	/* Account */

	/** The signed-in account; null when signed out. */
	public static GlobalUser getGlobalUser(Context context) {
		return fromJson(account(context).getString(GLOBAL_USER, null), GlobalUser.class);
	}

	public static void setGlobalUser(Context context, GlobalUser globalUser) {
		account(context).edit().putString(GLOBAL_USER, GSON.toJson(globalUser)).commit();
	}

	public static void clearGlobalUser(Context context) {
		account(context).edit().remove(GLOBAL_USER).commit();
	}

	/** Keeps the name (e-mail) the user signs in with. */
	public static void keepUsername(Context context, String username) {
		account(context).edit().putString(USERNAME, username).commit();
	}

	/** The name (e-mail) the user signs in with; null when none was kept. */
	public static String getUsername(Context context) {
		return account(context).getString(USERNAME, null);
	}

	/* Event user */

	/** The user name of the event user, or the sign-in name when the event user has none. */
	public static String getUserName(Context context) {
		User user = getUser(context);
		if (user != null && StringUtils.isNotBlank(user.getUserName())) {
			return user.getUserName();
		}
		return getUsername(context);
	}

	/** The user of the current event; null when none. */
	public static User getUser(Context context) {
		return fromJson(session(context).getString(USER, null), User.class);
	}

	/** The id of the user of the current event; null when none. */
	public static String getUserId(Context context) {
		User user = getUser(context);
		return user == null ? null : user.getId();
	}

	public static void updateUser(Context context, User user, String passwordToken) {
		// The user and the token go in one commit, so a reader doesn't see the new user paired
		// with the old token.
		session(context).edit().putString(USER, GSON.toJson(user)).putString(PASSWORD_TOKEN, passwordToken).commit();
	}

	public static void keepPasswordToken(Context context, String passwordToken) {
		session(context).edit().putString(PASSWORD_TOKEN, passwordToken).commit();
	}

	public static String getPasswordToken(Context context) {
		return session(context).getString(PASSWORD_TOKEN, null);
	}

	/** Whether a user of the current event and its password token are stored. */
	public static boolean isLoggedIn(Context context) {
		// Both must be non-blank. A stored user without a token, or a token without a user, counts
		// as logged out.
		return StringUtils.isNotBlank(getUserId(context)) && StringUtils.isNotBlank(getPasswordToken(context));
	}

	/** Whether the user is a guest: the event user or, before an event is chosen, the account. */
	public static boolean isGuestMode(Context context) {
		User user = getUser(context);
		// Once an event user is stored, it alone decides, whatever the account says.
		if (user != null) {
			return user.isGuest();
		}
		GlobalUser globalUser = getGlobalUser(context);
		return globalUser != null && globalUser.isGuest();
	}

	public static boolean isCurrentUserAnExhibitor(Context context) {
		User user = getUser(context);
		return user != null && user.isExhibitor();
	}

	/** Whether the user has chosen people-matching groups. */
	public static boolean hasUserSelectedGroup(Context context) {
		User user = getUser(context);
		return user != null && user.getUserGroups() != null && !user.getUserGroups().isEmpty();
	}

	public static void keepUserSettings(Context context, CurrentUserSettings settings) {
		session(context).edit().putString(USER_SETTINGS, GSON.toJson(settings)).commit();
	}

	/** The user's settings; defaults when none were stored. */
	public static CurrentUserSettings getUserSettings(Context context) {
		CurrentUserSettings settings = fromJson(session(context).getString(USER_SETTINGS, null),
				CurrentUserSettings.class);
		return settings == null ? new CurrentUserSettings() : settings;
	}

	/** Agenda reminders, a preference of the settings screen; on by default. */
	public static boolean isAgendaNotificationEnabled(Context context) {
		return install(context).getBoolean(AGENDA_NOTIFICATION_ENABLED, true);
	}

	public static void setAgendaNotificationEnabled(Context context, boolean enabled) {
		install(context).edit().putBoolean(AGENDA_NOTIFICATION_ENABLED, enabled).commit();
	}

	/* Current event and its config */

	/** Stores the chosen event (with its configuration); read back through {@link EventConfigManager}. */
	public static void setCurrentEvent(Context context, Admin event) {
		session(context).edit().putString(CURRENT_EVENT, GSON.toJson(event)).commit();
	}

	static String getCurrentEventJson(Context context) {
		return session(context).getString(CURRENT_EVENT, null);
	}

	static Admin parseEvent(String json) {
		return fromJson(json, Admin.class);
	}

	/**
	 * Clears the state of the event user and of the current event (user, password token, settings, event,
	 * config and assets flags, colors). The install id, push id and other install state stay.
	 *
	 * @param keepAccount true to keep the signed-in account (global user and username), as when switching events;
	 *            false when another user signs in.
	 */
	public static void clearSharedPref(Context context, boolean keepAccount) {
		// clear() removes everything in the session file, not only the fields listed above. That
		// includes the sync times and the per-event download times.
		session(context).edit().clear().commit();
		if (!keepAccount) {
			// Clearing the account file also removes the stored username and the survey flags.
			account(context).edit().clear().commit();
		}
	}

	/** Forgets all API sync times, so that the next syncs fetch everything again. */
	public static void clearAPISharedPref(Context context) {
		apiSync(context).edit().clear().commit();
	}

	/** The time (ms) of the newest object synced from the API URL {@code key}; -1 when never synced. */
	public static long getAPISyncTime(Context context, String key) {
		// The -1 default keeps "never synced" apart from a real time of 0.
		return apiSync(context).getLong(key, -1L);
	}

	public static void setAPISyncTime(Context context, String key, Date date) {
		// date must not be null.
		apiSync(context).edit().putLong(key, date.getTime()).commit();
	}

	/** Stores now as the time {@code key} was synced. */
	public static void setSyncTime(Context context, String key) {
		// Kept in session prefs, unlike getAPISyncTime, so these times go with the event state.
		session(context).edit().putLong(SYNC_TIME + key, System.currentTimeMillis()).commit();
	}

	/** The {@code updated} date of the last config saved; the epoch when none. */
	public static Date getUpdatedConfigDate(Context context) {
		return new Date(session(context).getLong(UPDATED_CONFIG_DATE, 0L));
	}

	public static void setUpdatedConfigDate(Context context, Date date) {
		session(context).edit().putLong(UPDATED_CONFIG_DATE, date.getTime()).commit();
	}

	public static boolean isConfigDownloaded(Context context) {
		return session(context).getBoolean(CONFIG_DOWNLOADED, false);
	}

	public static void setConfigDownloaded(Context context, boolean downloaded) {
		session(context).edit().putBoolean(CONFIG_DOWNLOADED, downloaded).commit();
	}

	public static boolean isAssetsDownloaded(Context context) {
		return session(context).getBoolean(ASSETS_DOWNLOADED, false);
	}

	public static void setAssetsDownloaded(Context context, boolean downloaded, String assetsUrl) {
		session(context).edit().putBoolean(ASSETS_DOWNLOADED, downloaded).putString(ASSETS_URL, assetsUrl).commit();
	}

	/** The URL of the assets last downloaded; empty when none. */
	public static String getAssetsUrl(Context context) {
		return session(context).getString(ASSETS_URL, "");
	}

	/** When (ms) the config of {@code event} was last downloaded; 0 when never. */
	public static long getConfigDownloadedAt(Context context, Admin event) {
		// event must not be null. A null id still makes a key: the prefix followed by "null".
		return session(context).getLong(CONFIG_DOWNLOADED_AT + event.getId(), 0L);
	}

	public static void setConfigDownloadedAt(Context context, Admin event) {
		session(context).edit().putLong(CONFIG_DOWNLOADED_AT + event.getId(), System.currentTimeMillis()).commit();
	}

	public static void setIsNewActivityFeed(Context context, boolean isNewActivityFeed) {
		session(context).edit().putBoolean(NEW_ACTIVITY_FEED, isNewActivityFeed).commit();
	}

	/**
	 * Keeps the event's primary color: the value of the color whose name contains "primary".
	 */
	public static void setColors(List<Colors> colors, Context context) {
		String primaryColor = null;
		if (colors != null) {
			// Serialized to a JSON tree, so name and value are read through their JSON names. The
			// first matching color in list order wins.
			JsonArray array = GSON.toJsonTree(colors).getAsJsonArray();
			for (JsonElement element : array) {
				if (!element.isJsonObject()) {
					continue;
				}
				String name = getStringMember(element.getAsJsonObject(), "name");
				String value = getStringMember(element.getAsJsonObject(), "value");
				// Locale.US keeps "PRIMARY" matching under locales such as Turkish. Any name
				// containing "primary" matches, for example "primary_dark".
				if (name != null && name.toLowerCase(Locale.US).contains(PRIMARY_COLOR_NAME)
						&& StringUtils.isNotBlank(value)) {
					primaryColor = value.trim();
					break;
				}
			}
		}
		if (primaryColor == null) {
			// With no usable color the old one is removed, so a previous event's color is not
			// kept.
			session(context).edit().remove(PRIMARY_COLOR).commit();
		} else {
			session(context).edit().putString(PRIMARY_COLOR, primaryColor).commit();
		}
	}

	private static String getStringMember(JsonObject object, String name) {
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			// The name matches case-insensitively. Objects, arrays and JSON null are skipped, and
			// the first primitive match is returned.
			if (entry.getKey().equalsIgnoreCase(name) && entry.getValue().isJsonPrimitive()) {
				return entry.getValue().getAsString();
			}
		}
		return null;
	}

	/** The event's primary color as "#RRGGBB"; the default action bar color when the event has none. */
	public static String getPrimaryColor(Context context) {
		String color = session(context).getString(PRIMARY_COLOR, null);
		if (color == null) {
			int defaultColor = context.getResources().getColor(R.color.action_bar_background);
			// Masks off the alpha byte and pads to six hex digits. For example, 0xFF0000FF gives
			// "#0000FF".
			color = String.format(Locale.US, "#%06X", 0xFFFFFF & defaultColor);
		}
		return color;
	}

	/* Surveys */

	public static void storeSurveyComplete(String surveyId, String itemId) {
		// The key joins prefix, surveyId, "_" and itemId. For example, survey "s1" with item "i2"
		// gives "survey_complete_s1_i2".
		account(appContext()).edit().putBoolean(SURVEY_COMPLETE + surveyId + "_" + itemId, true).commit();
	}

	public static boolean isSurveyComplete(String surveyId, String itemId) {
		return account(appContext()).getBoolean(SURVEY_COMPLETE + surveyId + "_" + itemId, false);
	}

	public static void storeSurveyQuestionAnswered(String questionId, String itemId) {
		account(appContext()).edit().putBoolean(SURVEY_QUESTION_ANSWERED + questionId + "_" + itemId, true).commit();
	}

	public static boolean isSurveyQuestionAnswered(String questionId, String itemId) {
		return account(appContext()).getBoolean(SURVEY_QUESTION_ANSWERED + questionId + "_" + itemId, false);
	}
}
