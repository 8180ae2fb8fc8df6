/*
 * String constants for screen, item and metadata names. Some values repeat: ITEM and ITEM_METADATA
 * are both "item", and AGENDA_METADATA and GLOBAL_AGENDA_BOOKMARKS_METADATA are both "agenda", so
 * a receiver of the value cannot tell which constant was used.
 */
package me.welretor.analytics;

public class TrackerConstants {

    public static final String WEB = "web";

    public static final String MAP = "map";

    public static final String PROFILE = "profile";

    public static final String MESSAGE = "message";

    public static final String ITEM = "item";

    public static final String ACTIVITIES = "activities";

    public static final String ACTIVITY = "activity";

    public static final String LIST = "list";

    public static final String BADGES = "badges";

    public static final String FOLLOWING = "following";

    public static final String FOLLOWERS = "followers";

    public static final String NOTIFICATIONS = "notifications";

    /**
     * The constant name is plural but its value is the singular "survey_question".
     */
    public static final String SURVEY_QUESTIONS = "survey_question";

    public static final String LEADERBOARD = "leaderboard";

    public static final String PHOTOFEED = "photofeed";

    /**
     * The value is "statusupdate", not the constant's name "update".
     */
    public static final String UPDATE = "statusupdate";

    public static final String USERS = "users";

    public static final String EXHIBITOR_FILTER = "exhibitor_filter";

    public static final String EXHIBITOR_FILTER_GROUP = "exhibitor_filter_group";

    /**
     * The value is "usergroups", plural and without an underscore, unlike the constant name.
     */
    public static final String USER_GROUP = "usergroups";

    public static final String LIST_GROUP = "listgroup";

    public static final String BOOKMARKS = "bookmarks";

    public static final String SETTINGS = "settings";

    public static final String SURVEY = "survey";

    public static final String SURVEYS = "surveys";

    public static final String LEADS = "leads";

    public static final String PROMOTED_POST_USER_ACTION = "promotedpost";

    public static final String RATING = "rating";

    public static final String AGENDA_METADATA = "agenda";

    public static final String EXHIBITOR_METADATA = "exhibitor";

    public static final String SPEAKER_METADATA = "speaker";

    public static final String FILE_LIST_METADATA = "file";

    public static final String ITEM_METADATA = "item";

    public static final String GLOBAL_AGENDA_BOOKMARKS_METADATA = "agenda";

    public static final String GLOBAL_ACTIVITIES_METADATA = "global";

}
