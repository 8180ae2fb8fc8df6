/*
 * Holds what every table class shares: the application resources, the provider authority read from
 * them, the base content URI, and path segments. Several of these segments double as table names.
 * Subclasses build their CONTENT_URI by appending one of the segments to BASE_CONTENT_URI, and
 * read their MIME types through resources.
 */
package me.welretor.db.tables;

import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;

import me.welretor.WelreTorApplication;
import me.welretor.R;

/**
 * Implementing BaseColumns lets every subclass use _ID and _COUNT without qualification.
 */
public class BaseDatabaseTable implements BaseColumns {

	// RESOURCES
	public static Resources resources = WelreTorApplication.resources;

	/**
	 * Static initializers run when the class first loads, so WelreTorApplication.resources must
	 * already be set by then. Subclass constants that call resources.getString carry the same
	 * precondition.
	 */
	public static final String CONTENT_AUTHORITY = resources.getString( R.string.provider_authority );

	public static final Uri BASE_CONTENT_URI = Uri.parse( "content://" + CONTENT_AUTHORITY );

	// DB Paths
	public static final String PATH_AGENDA = "agenda";
	public static final String PATH_COMPLETE = "complete";
	public static final String PATH_DAYS = "days";
	public static final String PATH_FILE = "file";
	public static final String PATH_FILTER = "filter";
	public static final String PATH_FILTER_REFERENCE = "filter_reference";
	public static final String PATH_ITEM = "item";
	public static final String PATH_ITEM_FILE = "item_file";
	public static final String PATH_ITEM_TIMING = "item_timing";
	public static final String PATH_ITEM_RATINGS = "item_ratings";
	public static final String PATH_LIST = "list";
	public static final String PATH_LIST_TYPE = "listtype";
	public static final String PATH_SESSION_TRACKS = "session_track";
	public static final String PATH_SESSION_TRACK_REFERENCE = "session_track_reference";
	/**
	 * Also serves as the user table's name in REFERENCES clauses and in the global search user
	 * trigger.
	 */
	public static final String PATH_USER = "user";
	public static final String PATH_USER_GROUP = "user_group";
	public static final String PATH_USER_SYNC = "user_sync";
	public static final String PATH_CHEKIN = "checkin";
	public static final String PATH_FAVORITES = "favorites";
    public static final String PATH_FOLLOWING = "following";
    public static final String PATH_EVENT_UPDATION = "event_changed";
	public static final String PATH_NOTIFICATIONS = "notification";
	public static final String PATH_NO_YOUR_MATCHES = "no_your_matches";
	public static final String PATH_NOTIFICATIONS_COUNT = "count";
	public static final String PATH_LEAD = "lead";
	public static final String PATH_LEAD_TEMP = "temp";
	public static final String PATH_LOCAL = "local";
	public static final String PATH_GLOBAL = "global";
	public static final String PATH_SHOWUP = "showup";
	public static final String PATH_SEARCH = "search";
	public static final String PATH_GLOBAL_SEARCH = "global_search";
	public static final String PATH_POINT = "point";
    public static final String PATH_USER_FOLLOWING="following";
    public static final String PATH_USER_FOLLOWED_BY="followed_by";
    public static final String PATH_LEADERBOARD="leaderboard";
    public static final String PATH_USER_POINTS = "user_points";
	public static final String PATH_ALL_EXCEPT_UNSYNCED="all_expect_unsynced";
    public static final String PATH_FRIEND="friends";
	public static final String PATH_SUBJECT="subject";
	public static final String PATH_FILTER_ITEM_COUNT="filter_item_count";
	public static final String PATH_SURVEYS = "surveys";
	public static final String PATH_SURVEY_QUESTIONS = "survey_questions";
	public static final String PATH_SURVEY_REFERENCE = "survey_reference";
	public static final String PATH_SURVEY_ID = "survey_id";

	// DB Activity Paths
	public static final String PATH_ACTIVITY = "activity";
	/**
	 * Also the activity group table's name in its CREATE and DROP statements.
	 */
	public static final String PATH_ACTIVITY_GROUP = "activity_group";
    public static final String PATH_IDS="ids";
	public static final String PATH_GROUP="group";
	public static final String PATH_GROUP_NOT_HARDCODED="not_hardcoded";
	/**
	 * Used for the badges content URI, while the badges table itself is named badges.
	 */
	public static final String PATH_BADGE ="badge" ;

}
