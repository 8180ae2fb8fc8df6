package me.welretor.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.model.activityfeed.ActivityType;
import me.welretor.api.model.v2.Item;
import me.welretor.api.model.v2.ListType;
import me.welretor.api.model.v2.UserAction;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.db.tables.FileTable;
import me.welretor.db.tables.FilterReferencesTable;
import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.GlobalSearchFTSTable;
import me.welretor.db.tables.GroupTable;
import me.welretor.db.tables.ItemFileTable;
import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.db.tables.ItemRelationshipTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.LeadsTable;
import me.welretor.db.tables.ListTable;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.db.tables.SurveyTable;
import me.welretor.db.tables.UserGroupsTable;
import me.welretor.db.tables.UserSyncTable;
import me.welretor.db.tables.UserTable;
import me.welretor.util.CrashReportUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Content provider backed by the app's local SQLite database.
 */
@SuppressLint("Registered")
public class DDProvider extends ContentProvider
{
    /**
     * Log tag that applyBatch uses when an operation in a batch throws.
     */
    private static final String TAG = "BusinessProvider";
    private static final boolean DEBUG = false;

    /**
     * Created in onCreate and replaced by a new helper when an EVENT_CHANGED query arrives. Every
     * CRUD method asks it for a database on each call instead of keeping one, so the replacement
     * takes effect on the next call.
     */
    private DataBaseHelper mOpenHelper;

    /**
     * Represents all the control parameters for sorting data
     */
    public static final String SORT_ORDER_ALPHABETICAL = "Alphabetical";
    public static final String SORT_ORDER_CHRONOLOGICAL = "Chronological";
    public static final String SORT_ORDER_DISPLAY_ORDER = "DisplayOrder";

    /**
     * Query parameter names for the agenda time range
     */
    private static final String START_TIME = "StartTime";
    /**
     * AGENDA_LIST_ITEMS URIs must carry both of these as numeric query parameters. Long.valueOf
     * throws NumberFormatException when either one is missing or is not a number.
     */
    private static final String END_TIME = "EndTime";

    /**
     * These path words are shared by buildUriMatcher and the nested URI builders. That sharing is
     * what lets EventUpdater's URIs resolve to EVENT_CHANGED and DELETE_USER_DATA.
     */
    private static final String PATH_EVENT_UPDATION = "event_changed";
    private static final String PATH_DELETE_USER_DATA = "delete_user_data";
    private static final String PATH_GLOBAL = "global";
    private static final String PATH_SEARCH = "search";

    /**
     * Read from R.string.provider_authority by initialize. While this field is null, initialize
     * rebuilds the static matcher, so each new provider instance rebuilds it once on its first
     * call.
     */
    private String content_authority;
    /**
     * UriMatcher for the different URIs
     */
    private static UriMatcher sUriMatcher;

    /**
     * Match codes returned by sUriMatcher. They are public so that callers can compare against
     * them. The only requirement on the numbers is that they differ from one another and from
     * UriMatcher.NO_MATCH; they are loosely grouped by area, such as 1xx for items, lists and
     * notifications, 2xx for users and groups, and 4xx for surveys.
     */
    public static final int ITEM_LIST = 100;
    public static final int ITEM = 101;
    public static final int LIST = 102;
    public static final int BUSINESS_SEARCH = 103;
    public static final int TOPIC_BY_SUBJECT = 105;
    public static final int ITEM_RATINGS = 107;
    public static final int AGENDA_ITEM_IDS = 132;
    public static final int AGENDA_LIST_ITEMS = 110;
    public static final int BUSINESS_FAVORITES_WITH_TIMING = 116;
    public static final int AGENDA_DAYS = 123;
    public static final int AGENDA_FILTER_STATUS = 124;
    public static final int LIST_BY_LIST_ID = 118;
    public static final int FILTER_BY_FILTER_ID = 119;
    public static final int FILTER = 120;
    public static final int BUSINESS_COMPLETE = 115;
    public static final int ITEM_IDS = 131;
    public static final int ITEM_RATINGS_FOR_ITEM = 113;
    public static final int FILTER_REFERENCE = 121;
    public static final int FILTER_GROUP_LIST_ID = 133;
    public static final int LIST_TYPE = 138;
    public static final int ITEM_LIST_TYPE = 130;
    public static final int FILTER_REFERENCE_BY_LIST_ID = 125;

    /**
     * These cover per-filter item counts within a filter group, optionally narrowed by a
     * filter-name search, and the items attached to one filter, optionally narrowed by a text
     * search on name and description.
     */
    public static final int ITEM_COUNT_FILTER_GROUP_ID = 134;
    public static final int ITEM_BY_FILTER_ID = 135;
    public static final int ITEM_BY_FILTER_ID_SEARCH = 136;
    public static final int ITEM_COUNT_FILTER_GROUP_ID_SEARCH = 137;

    /**
     * NOTIFICATION_COUNT cursors observe NotificationsTable.COUNT_CONTENT_URI, and insert notifies
     * that URI for each new notification.
     */
    public static final int NOTIFICATION = 127;
    public static final int NOTIFICATION_COUNT = 128;
    public static final int NOTIFICATION_BY_ID = 129;

    /**
     * USER_ID and GROUPS_BY_ID are the wildcard codes, and they are registered after the fixed
     * paths under user/ and group/. Any segment that is not one of those fixed words is therefore
     * treated as an id.
     */
    public static final int USER_LIST = 200;
    public static final int USER_SEARCH = 201;
    public static final int USER_ID = 202;
    public static final int USER_IDS = 211;
    public static final int GROUPS = 203;
    public static final int USER_GROUPS = 204;
    public static final int USER_IN_GROUPS = 205;
    public static final int USER_FOLLOWED_BY = 208;
    public static final int USER_FOLLOWING = 209;
    public static final int GROUPS_NOT_HARDCODED = 210;
    public static final int GROUPS_NO_YOUR_MATCHES = 213;
    public static final int GROUPS_BY_ID = 214;
    public static final int USER_SYNC = 215;
    public static final int USER_SYNC_BY_TYPE_AND_MAPPING = 216;
    public static final int GLOBAL_LEADERBOARD = 217;
    public static final int LEADERBOARD_FOR_GROUP = 218;

    // activityfeed database
    public static final int ACTIVITY_FEED_ITEMS = 500;
    public static final int ACTIVITY_FEED_ITEM_ID = 501;
    public static final int ACTIVITY_GROUP = 502;
    public static final int ACTIVITY_GROUP_ID = 503;
    /**
     * ACTIVITY_GROUP_FOR_GROUPING_ID selects activity groups by any grouping_id, while
     * ACTIVITY_GROUP returns only the groups whose grouping_id is '0'.
     */
    public static final int ACTIVITY_GROUP_FOR_GROUPING_ID = 506;
    public static final int ACTIVITY_FEED_ITEMS_FOR_GROUPS = 504;

    /**
     * For SEARCH_SUGGEST, query returns a null cursor. EVENT_CHANGED and DELETE_USER_DATA trigger
     * database resets instead of reading rows.
     */
    public static final int SEARCH_SUGGEST = 800;
    public static final int EVENT_CHANGED = 801;
    public static final int DELETE_USER_DATA = 802;

    /**
     * Matches global_search/<term> and is answered with a full-text MATCH over the global search
     * table.
     */
    public static final int GLOBAL_SEARCH = 803;

    // Surveys
    public static final int SURVEYS = 400;
    /**
     * SURVEYS_GLOBAL and SURVEYS share one query branch, which returns surveys whose reference row
     * has no item id.
     */
    public static final int SURVEYS_GLOBAL = 401;
    public static final int SURVEY_QUESTIONS = 402;
    public static final int SURVEY_QUESTIONS_FOR_SURVEY_ID = 403;
    public static final int SURVEYS_FOR_ITEM_ID = 404;
    public static final int SURVEY_QUESTION_ID = 405;
    public static final int SURVEY_FOR_ID = 406;
    public static final int SURVEY_LIST = 407;
    public static final int SURVEY_REFERENCE = 408;
    public static final int SURVEY_REFERENCE_FOR_SURVEY = 409;

    // Leads
    public static final int LEADS = 1000;
    /**
     * LEADS_FOR_TEMP_ID accepts any segment under lead/temp/, while LEADS_FOR_ID requires a
     * numeric id. LEADS_EXCEPT_EX_USER_UNSYNCED is the fixed word all_expect_unsynced, which the
     * numeric branch cannot take.
     */
    public static final int LEADS_FOR_ID = 1001;
    public static final int LEADS_FOR_TEMP_ID = 1002;
    public static final int LEADS_EXCEPT_EX_USER_UNSYNCED = 1003;

    // Item relationships
    public static final int ITEM_RELATIONSHIP = 1100;
    /**
     * SOURCE_ID and TARGET_ID select relationships by the numeric source or target item id.
     * ITEM_RELATIONSHIP_ID addresses a single relationship row when deleting.
     */
    public static final int ITEM_RELATIONSHIP_ID = 1101;
    public static final int ITEM_RELATIONSHIP_SOURCE_ID = 1102;
    public static final int ITEM_RELATIONSHIP_TARGET_ID = 1103;

    // Showups
    public static final int SHOWUPS = 600;
    /**
     * SHOWUPS_FOR_ITEM filters showups by their session_id column, and SHOWUPS_FOR_USER filters
     * them by user_id.
     */
    public static final int SHOWUPS_FOR_USER = 601;
    public static final int SHOWUPS_FOR_ITEM = 602;


    // Checkins
    public static final int CHECKIN_ITEM = 301;
    public static final int CHECKINS_USER = 300;
    public static final int CHECKINS = 302;
    public static final int CHECKIN_LOCAL = 306;
    public static final int CHECKIN_FRIENDS = 305;
    public static final int CHECKIN_ID = 307;

    // Item files
    public static final int ITEM_FILE = 1200;
    /**
     * ITEM_FILE_ITEM_ID lists the files of one item by their display order. ITEM_FILE_ID addresses
     * one item_file row when deleting.
     */
    public static final int ITEM_FILE_ID = 1201;
    public static final int ITEM_FILE_ITEM_ID = 1202;

    // Files
    public static final int FILE = 1300;
    /**
     * FILE_LIST_ID lists the files of one list by their display order. FILE_ID addresses one file
     * row when deleting.
     */
    public static final int FILE_ID = 1301;
    public static final int FILE_LIST_ID = 1302;

    /**
     * Build and return a {@link UriMatcher} that catches all {@link Uri}
     * variations supported by this {@link ContentProvider}.
     */
    private static UriMatcher buildUriMatcher(String content_authority)
    {
        // The root node answers NO_MATCH, so any URI that is not registered below resolves to -1.
        // That value falls to the default branch of each switch and throws there.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = content_authority;

        /* Items and agenda */
        matcher.addURI(authority, "item/agenda/days/#", AGENDA_DAYS);
        matcher.addURI(authority, "item/agenda/filter/#", AGENDA_FILTER_STATUS);
        // A # segment matches digits only, and * matches any single segment. UriMatcher tries the
        // children of a node in the order they were added and keeps the first one that fits, so a
        // word segment such as days or ids under item/agenda never reaches the numeric branch.
        matcher.addURI(authority, "item/agenda/#", AGENDA_LIST_ITEMS);
        matcher.addURI(authority, "item/favorites/item_timing", BUSINESS_FAVORITES_WITH_TIMING);
        matcher.addURI(authority, "item/list/#", ITEM_LIST);
        matcher.addURI(authority, "item/complete/#", BUSINESS_COMPLETE);
        matcher.addURI(authority, "item/listtype/#", ITEM_LIST_TYPE);
        // item/ids/ and item/agenda/ids/ take a comma-separated id list in one segment, for
        // example item/ids/4,9,12. query splits that list into bind arguments.
        matcher.addURI(authority, "item/ids/*", ITEM_IDS);
        matcher.addURI(authority, "item/agenda/ids/*", AGENDA_ITEM_IDS);
        // Extends the existing item/list/# node. As a result, item/list/5 gives ITEM_LIST, while
        // item/list/5/search/expo gives BUSINESS_SEARCH.
        matcher.addURI(authority, "item/list/#/search/*", BUSINESS_SEARCH);
        matcher.addURI(authority, "item", ITEM);
        matcher.addURI(authority, "item/filter/#", ITEM_BY_FILTER_ID);
        matcher.addURI(authority, "item/filter/#/search/*", ITEM_BY_FILTER_ID_SEARCH);
        // Registered after every fixed word under item/, so those words follow their own branches.
        // Any other single segment after item/ is taken as an item id, and the bare item path
        // registered just above also maps to ITEM.
        matcher.addURI(authority, "item/*", ITEM);

        /* Lists */
        matcher.addURI(authority, "list/subject/#", TOPIC_BY_SUBJECT);
        matcher.addURI(authority, "list/listtype/*", LIST_TYPE);
        matcher.addURI(authority, "list/*", LIST_BY_LIST_ID);
        matcher.addURI(authority, "list", LIST);

        /* User database */
        matcher.addURI(authority, "user/ids/*", USER_IDS);
        matcher.addURI(authority, "user/search/*", USER_SEARCH);
        matcher.addURI(authority, "user/group/#", USER_IN_GROUPS);
        matcher.addURI(authority, "user/followed_by/*", USER_FOLLOWED_BY);
        matcher.addURI(authority, "user/following/*", USER_FOLLOWING);
        matcher.addURI(authority, "user/*", USER_ID);
        matcher.addURI(authority, "user", USER_LIST);

        matcher.addURI(authority, "user_sync", USER_SYNC);
        // This path carries two values. The sync type is at segment index 2 and the mapping id is
        // the last segment, and delete reads them in that way.
        matcher.addURI(authority, "user_sync/type/*/mappingId/*", USER_SYNC_BY_TYPE_AND_MAPPING);

        // The fixed word group under leaderboard precedes the bare path. leaderboard/group/7 ranks
        // group 7, and leaderboard alone gives the global ranking.
        matcher.addURI(authority, "leaderboard/group/*", LEADERBOARD_FOR_GROUP);
        matcher.addURI(authority, "leaderboard", GLOBAL_LEADERBOARD);

        //Activity Group
        matcher.addURI(authority, "activity_group/user/*", ACTIVITY_GROUP_FOR_GROUPING_ID);
        matcher.addURI(authority, "activity_group/*", ACTIVITY_GROUP_ID);
        matcher.addURI(authority, "activity_group", ACTIVITY_GROUP);

        //Activity Feeds
        matcher.addURI(authority, "activity/activity_group/*", ACTIVITY_FEED_ITEMS_FOR_GROUPS);
        matcher.addURI(authority, "activity/*", ACTIVITY_FEED_ITEM_ID);
        matcher.addURI(authority, "activity", ACTIVITY_FEED_ITEMS);

        /* Groups */
        matcher.addURI(authority, "group", GROUPS);
        matcher.addURI(authority, "group/not_hardcoded", GROUPS_NOT_HARDCODED);
        matcher.addURI(authority, "group/no_your_matches", GROUPS_NO_YOUR_MATCHES);
        matcher.addURI(authority, "group/*", GROUPS_BY_ID);
        matcher.addURI(authority, "user_group", USER_GROUPS);

        // This code matches, but query answers it with a null cursor.
        matcher.addURI(authority, "search_suggest_query", SEARCH_SUGGEST);

        /* Ratings */
        matcher.addURI(authority, "item_ratings/item/#", ITEM_RATINGS_FOR_ITEM);
        matcher.addURI(authority, "item_ratings", ITEM_RATINGS);

        /* Surveys */
        matcher.addURI(authority, "survey_reference/survey_id/*", SURVEY_REFERENCE_FOR_SURVEY);
        matcher.addURI(authority, "survey_reference", SURVEY_REFERENCE);
        matcher.addURI(authority, "surveys/global", SURVEYS_GLOBAL);
        matcher.addURI(authority, "surveys/item/#/ids/*", SURVEY_LIST);
        matcher.addURI(authority, "surveys/#", SURVEY_FOR_ID);
        matcher.addURI(authority, "surveys/item/#", SURVEYS_FOR_ITEM_ID);
        matcher.addURI(authority, "surveys", SURVEYS);
        // survey_questions/survey/# stays reachable even though survey_questions/# is added first,
        // because survey is not all digits and the numeric child rejects it.
        matcher.addURI(authority, "survey_questions/#", SURVEY_QUESTION_ID);
        matcher.addURI(authority, "survey_questions/survey/#", SURVEY_QUESTIONS_FOR_SURVEY_ID);
        matcher.addURI(authority, "survey_questions", SURVEY_QUESTIONS);

        /* Event Updates */
        matcher.addURI(authority, PATH_EVENT_UPDATION, EVENT_CHANGED);

        /* Delete User Data */
        matcher.addURI(authority, PATH_DELETE_USER_DATA, DELETE_USER_DATA);

        /* Leads and filters */
        matcher.addURI(authority, "lead/temp/*", LEADS_FOR_TEMP_ID);
        matcher.addURI(authority, "lead/#", LEADS_FOR_ID);
        // lead/all_expect_unsynced is reached even though lead/# comes first, because the word is
        // not numeric.
        matcher.addURI(authority, "lead/all_expect_unsynced", LEADS_EXCEPT_EX_USER_UNSYNCED);
        // filter/list/<listId> gives FILTER and filter/<number> gives FILTER_BY_FILTER_ID. The
        // count paths use their own filter_item_count word, so the numeric branch never sees them.
        matcher.addURI(authority, "filter/list/*", FILTER);
        matcher.addURI(authority, "filter_reference/list/*", FILTER_REFERENCE_BY_LIST_ID);
        matcher.addURI(authority, "filter_reference", FILTER_REFERENCE);
        matcher.addURI(authority, "filter/filter_item_count/#", ITEM_COUNT_FILTER_GROUP_ID);
        matcher.addURI(authority, "filter/filter_item_count/#/search/*", ITEM_COUNT_FILTER_GROUP_ID_SEARCH);
        matcher.addURI(authority, "filter/#", FILTER_BY_FILTER_ID);
        matcher.addURI(authority, "lead", LEADS);

        // Notifications
        matcher.addURI(authority, "notification/count", NOTIFICATION_COUNT);
        matcher.addURI(authority, "notification/*", NOTIFICATION_BY_ID);
        matcher.addURI(authority, "notification", NOTIFICATION);

        // Item relationships
        matcher.addURI(authority, "item_relationship/source/#", ITEM_RELATIONSHIP_SOURCE_ID);
        matcher.addURI(authority, "item_relationship/target/#", ITEM_RELATIONSHIP_TARGET_ID);
        matcher.addURI(authority, "item_relationship", ITEM_RELATIONSHIP);
        matcher.addURI(authority, "item_relationship/#", ITEM_RELATIONSHIP_ID);

        // Showups
        matcher.addURI(authority, "showup/item/*", SHOWUPS_FOR_ITEM);
        matcher.addURI(authority, "showup/user/*", SHOWUPS_FOR_USER);
        matcher.addURI(authority, "showup", SHOWUPS);

        // Files
        matcher.addURI(authority, "item_file/item/#", ITEM_FILE_ITEM_ID);
        matcher.addURI(authority, "item_file/#", ITEM_FILE_ID);
        matcher.addURI(authority, "item_file", ITEM_FILE);
        matcher.addURI(authority, "file/list/#", FILE_LIST_ID);
        matcher.addURI(authority, "file/#", FILE_ID);
        matcher.addURI(authority, "file", FILE);

        /* GLOBAL_SEARCH matches */
        matcher.addURI(authority, "global_search/*", GLOBAL_SEARCH);

        // The matcher is stored in the static sUriMatcher by initialize and shared by every
        // instance of the provider.
        return matcher;
    }

    /**
     * Only creates the helper. The URI matcher is built later, by initialize, on the first CRUD or
     * getType call. Returning true reports the provider as loaded.
     */
    @Override
    public boolean onCreate()
    {
        final Context context = getContext();
        mOpenHelper = new DataBaseHelper(context);
        return true;
    }

    /**
     * Maps a URI's match code to the MIME type constant of the table the code reads. In most
     * branches, CONTENT_TYPE marks multi-row results and CONTENT_ITEM_TYPE marks single-row
     * results. Matched codes without a case here, such as LIST or FILTER_BY_FILTER_ID, throw
     * UnsupportedOperationException just like an unmatched URI.
     */
    @Override
    public String getType(final Uri uri)
    {
        // Must run before sUriMatcher is read, because the static matcher stays null until
        // initialize builds it.
        initialize();

        final int match = sUriMatcher.match(uri);
        switch (match)
        {
            case AGENDA_LIST_ITEMS:
            case BUSINESS_SEARCH:
            case ITEM_IDS:
                return ItemTable.CONTENT_TYPE;
            case ITEM_BY_FILTER_ID_SEARCH:
            case ITEM_BY_FILTER_ID:
                return ItemTable.CONTENT_ITEM_TYPE;

            case ITEM_LIST:
                return ItemTable.CONTENT_TYPE;

            case ITEM:
            case BUSINESS_COMPLETE:
                return ItemTable.CONTENT_ITEM_TYPE;

            // UserProfile
            case GLOBAL_LEADERBOARD:
            // Leaderboard rows come from the user table, so they share UserTable's list type.
            case LEADERBOARD_FOR_GROUP:
                return UserTable.CONTENT_TYPE;
            case USER_SYNC_BY_TYPE_AND_MAPPING:
            case USER_SYNC:
                return UserSyncTable.CONTENT_ITEM_TYPE;

            case BUSINESS_FAVORITES_WITH_TIMING:
                return ItemTable.CONTENT_TYPE;

            /* Showups */
            case SHOWUPS_FOR_USER:
            case SHOWUPS_FOR_ITEM:
            case SHOWUPS:
                return ShowupTable.CONTENT_TYPE;

            /* Surveys */
            case SURVEY_LIST:
            case SURVEYS:
                return SurveyTable.CONTENT_TYPE;
            case SURVEY_QUESTION_ID:
            case SURVEY_QUESTIONS:
                return SurveyQuestionsTable.CONTENT_TYPE;


            /* Activities */
            case ACTIVITY_FEED_ITEMS:
            case ACTIVITY_FEED_ITEM_ID:
            case ACTIVITY_FEED_ITEMS_FOR_GROUPS:
                return ActivityTable.CONTENT_TYPE;
            case ACTIVITY_GROUP_FOR_GROUPING_ID:
            case ACTIVITY_GROUP:
                return ActivityGroupTable.CONTENT_TYPE;

            case ACTIVITY_GROUP_ID:
                return ActivityGroupTable.CONTENT_ITEM_TYPE;

            /* Ratings */
            case ITEM_RATINGS:
                return ItemRatingsTable.CONTENT_TYPE;

            case ITEM_COUNT_FILTER_GROUP_ID:
            case ITEM_COUNT_FILTER_GROUP_ID_SEARCH:
            case FILTER_GROUP_LIST_ID:
            case FILTER:
                return FilterTable.CONTENT_TYPE;

            case FILTER_REFERENCE:
            case FILTER_REFERENCE_BY_LIST_ID:
                return FilterReferencesTable.CONTENT_TYPE;

            /* Business Topics */
            case TOPIC_BY_SUBJECT:
                return ListTable.CONTENT_TYPE;
            case USER_FOLLOWED_BY:
            case USER_SEARCH:
            case USER_FOLLOWING:
            case USER_IN_GROUPS:
            case USER_LIST:
                return UserTable.CONTENT_TYPE;
            case USER_GROUPS:
                return UserGroupsTable.CONTENT_TYPE;
            case GROUPS:
                return GroupTable.CONTENT_TYPE;

            case USER_ID:
            case USER_IDS:
                return UserTable.CONTENT_ITEM_TYPE;

            /* GLOBAL_SEARCH */
            case GLOBAL_SEARCH:
                return GlobalSearchFTSTable.CONTENT_TYPE;
            case NOTIFICATION:
            case NOTIFICATION_COUNT:
                return NotificationsTable.CONTENT_TYPE;
            case LEADS:
                return LeadsTable.CONTENT_TYPE;
            case LEADS_FOR_ID:
                return LeadsTable.CONTENT_ITEM_TYPE;
            case LEADS_FOR_TEMP_ID:
                return LeadsTable.CONTENT_ITEM_TYPE;


            case ITEM_RELATIONSHIP:
            case ITEM_RELATIONSHIP_ID:
            case ITEM_RELATIONSHIP_SOURCE_ID:
            case ITEM_RELATIONSHIP_TARGET_ID:
                return ItemRelationshipTable.CONTENT_TYPE;

            case ITEM_FILE:
            case ITEM_FILE_ID:
            case ITEM_FILE_ITEM_ID:
                return ItemFileTable.CONTENT_TYPE;
            case FILE:
            case FILE_ID:
            case FILE_LIST_ID:
                return ItemFileTable.CONTENT_TYPE;

            // An unmatched URI arrives here as UriMatcher.NO_MATCH.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Routes the match code to one branch, which builds a SQL string and runs it with rawQuery, or
     * with db.query for USER_SEARCH. Most branches join projection into the SELECT list through
     * getColumsfromProj, so projection must be non-null there, and they append sortOrder as raw
     * ORDER BY text. The caller's selection is replaced in every branch except LEADS. Each cursor
     * is registered for notification on the request URI or on a table URI that the write methods
     * notify.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, String selection,
            final String[] selectionArgs, String sortOrder)
    {
        // Builds the static matcher on the first call, before match is used below.
        initialize();

        // Default for the search branches, each of which overwrites it with its path segment.
        String search = "";
        Cursor cursor;
        // Obtained once per call. The EVENT_CHANGED branch closes this handle and swaps in a new
        // helper.
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);
        String query;
        String columns;
        List<String> filterTrackIDs;
        Cursor filterTrackCursor;
        // Starts as null so that the AGENDA_LIST_ITEMS branch can tell whether any applied filter
        // produced a clause.
        String conditionFilterReference = null;
        String conditionTimeRange = "";
        String conditionCompleteFlag;
        long startTime;
        long endTime;
        String subjectId;
        String itemId;
        String userId;
        String groupId;

        switch (match)
        {
            /* AGENDA */
            case AGENDA_ITEM_IDS: {
                // The last segment holds comma-separated ids, each bound to its own placeholder.
                // For example, 3,8 gives IN (?,?) bound to "3" and "8".
                final String[] listIds = uri.getLastPathSegment().split(",");
                // Only complete items in agenda-type lists are returned. type is compared with the
                // ordinal of ListType.AGENDA, so the ordinal stored in the database must follow
                // that enum's declaration order.
                selection = "id IN (" + makePlaceholders(listIds.length) + ") AND complete = 1 AND type = "
                        + ListType.AGENDA.ordinal();
                columns = getColumsfromProj(projection);
                // The filter joins can repeat an item once per filter reference, so GROUP BY
                // items.id folds each item back into one row.
                query = "SELECT distinct " + columns + " FROM " + Joins.ITEMS_JOIN_LIST_FILTER_REFERENCES_JOINS_FILTER
                        + " where " + selection + " GROUP BY items.id order by " + sortOrder;
                cursor = db.rawQuery(query, listIds);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case AGENDA_LIST_ITEMS: {
                // This segment comes from the numeric # wildcard, so it holds only digits and is
                // later concatenated straight into the WHERE clause.
                final String listId = uri.getLastPathSegment();
                filterTrackIDs = new ArrayList<String>();
                if (listId == null)
                {
                    cursor = null;
                    break;
                }
                // sessions without a start date go last
                final String agendaSortOrder = "case when start_date is  null then 1 else 0 end , start_date , end_date";
                // Collects the ids of this list's filters whose applied flag is 1. They become the
                // bind arguments for the IN placeholders built below, so their count must match
                // the number of placeholders.
                filterTrackCursor = db.query("filter", new String[] { "filter_id" },
                        "filer_is_applied= ? AND list_id =  ? ", new String[] {
                                "1", listId }, null, null, null);
                while (filterTrackCursor.moveToNext())
                    filterTrackIDs.add(filterTrackCursor.getString(0));
                if (filterTrackCursor != null)
                {
                    filterTrackCursor.close();
                }
                // With two applied filters, for example, the clause ends with filter_id IN (?,?)
                // and keeps only items referenced by at least one of them. With none applied, no
                // filter condition is added, and every complete item of the list passes.
                if (filterTrackIDs.size() > 0)
                {
                    conditionFilterReference = "items.id in (select filter_reference.item_id from filter_reference where filter_reference.filter_id IN ("
                            + makePlaceholders(filterTrackIDs.size()) + "))";
                }
                // Wraps a non-empty clause as an extra AND term. Otherwise the empty string keeps
                // the concatenated WHERE text valid.
                if (!StringUtils.isEmpty(conditionFilterReference))
                    conditionFilterReference = " AND  ( " + conditionFilterReference + " ) ";
                else
                    conditionFilterReference = "";

                // Both bounds are read as longs, and a zero in either one turns the time range
                // off. Example: StartTime=1000 and EndTime=2000 add AND ( start_date BETWEEN 1000
                // AND 2000 ), which includes both ends.
                startTime = Long.valueOf(uri.getQueryParameter(START_TIME));

                endTime = Long.valueOf(uri.getQueryParameter(END_TIME));

                if (startTime != 0 && endTime != 0)
                    conditionTimeRange = " AND ( start_date BETWEEN " + startTime
                            + " AND " + endTime + " ) ";
                else
                    conditionTimeRange = "";

                // get all the complete list items
                conditionCompleteFlag = " AND complete != 0 ";
                String groupBy = "items.id";
                columns = getColumsfromProj(projection);
                // The list id is inlined as digits, while the filter ids go in as bind arguments.
                // The items without a start date are placed last by the CASE expression in
                // agendaSortOrder.
                query = "SELECT distinct " + columns + " FROM "
                        + Joins.ITEMS_JOIN_FILTER_REFERENCES_JOINS_FILTER + " where items.list_id = " + listId
                        + conditionTimeRange + conditionFilterReference + conditionCompleteFlag
                        + " group by " + groupBy + " order by " + agendaSortOrder;

                // Passes null when there are no filter ids, because the query then has no
                // placeholders.
                cursor = db.rawQuery(query, (filterTrackIDs.size() > 0) ? filterTrackIDs
                        .toArray(new String[filterTrackIDs.size()]) : null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case BUSINESS_FAVORITES_WITH_TIMING: {
                columns = getColumsfromProj(projection);

                // Favorites are user_sync rows whose type equals the ordinal of
                // UserAction.FAVORITE, and mapping_id holds the item id. Items with start_date 0
                // are dropped, so only timed favorites appear.
                selection = "items.id IN (SELECT mapping_id FROM user_sync WHERE type = " + UserAction.FAVORITE.ordinal()
                        + ") AND items.start_date != 0";

                query = "SELECT distinct " + columns + " FROM items where " + selection + " order by "
                        + sortOrder;

                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            // Reports two flags for a list: whether it has any filter at all, and whether any of
            // its filters is applied.
            case AGENDA_FILTER_STATUS: {
                final String listId = uri.getLastPathSegment();
                boolean hasFilters = false;
                boolean filtersAreApplied = false;

                filterTrackCursor = db.query("filter", new String[] { "filter_id" },
                        "filer_is_applied= ? AND list_id =  ? ",
                        new String[] { "1", listId }, null, null, null);
                if (filterTrackCursor.moveToFirst())
                    filtersAreApplied = true;
                filterTrackCursor.close();

                // An applied filter implies that the list has filters, so the second query runs
                // only when no applied filter was found.
                if (filtersAreApplied)
                    hasFilters = true;
                else
                {
                    filterTrackCursor = db.query("filter", new String[] { "filter_id" },
                            "list_id =  ? ",
                            new String[] { listId }, null, null, null);
                    if (filterTrackCursor.moveToFirst())
                        hasFilters = true;
                    filterTrackCursor.close();
                }

                columns = getColumsfromProj(projection);
                // The projection text must contain two integer format specifiers, which are filled
                // in order with hasFilters and filtersAreApplied as 1 or 0. Example: a list that
                // has filters, none of them applied, yields 1 and then 0.
                columns = String.format(columns, hasFilters ? 1 : 0, filtersAreApplied ? 1 : 0);
                // The selected values are constants, so any single row of items can carry them.
                // LIMIT 1 keeps the cursor to one row, and an empty items table yields no rows at
                // all.
                query = "select " + columns + " from items limit 1 ";
                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            // Returns the distinct non-zero start_date values of one list in ascending order. The
            // projection is ignored here.
            case AGENDA_DAYS: {
                final String listId = uri.getLastPathSegment();
                selection = "list_id = " + listId + " and start_date != 0 ";
                query = "SELECT distinct start_date"
                        + " FROM " + Joins.ITEMS_JOIN_FILTER_REFERENCES + " where " + selection + " order by "
                        + "start_date";
                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            /* USER PROFILE */
            case USER_SYNC: {
                columns = getColumsfromProj(projection);
                // Lists every user_sync row with no filter, ordered by the caller's sortOrder.
                query = "SELECT distinct " + columns + " FROM user_sync order by " + sortOrder;
                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            // Returns the top 20 complete, non-guest users that have a first name, ranked by the
            // caller's sortOrder.
            case GLOBAL_LEADERBOARD: {
                columns = getColumsfromProj(projection);
                selection = "first_name is not null AND is_complete = 1 AND is_guest = 0";
                query = "SELECT distinct " + columns + " FROM user" +
                        " where " + selection + " order by " + sortOrder + " LIMIT 20";
                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case USER_IDS: {
                // Same comma-separated id form as ITEM_IDS, with each user id bound to its own
                // placeholder. Users whose is_complete is not 1 are left out.
                final String[] ids = uri.getLastPathSegment().split(",");
                selection = "user_id IN (" + makePlaceholders(ids.length) + ") AND is_complete =1";
                columns = getColumsfromProj(projection);
                query = "SELECT distinct " + columns + " FROM user"
                        + " where " + selection;
                cursor = db.rawQuery(query, ids);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case GROUPS_NOT_HARDCODED: {
                columns = getColumsfromProj(projection);
                // Keeps groups whose group_id is above 1, which leaves out ids 0 and 1.
                // GROUPS_NO_YOUR_MATCHES below excludes only id 0.
                selection = "group_app.group_id > 1";
                query = "SELECT distinct " + columns + " FROM group_app"
                        + " WHERE " + selection + " order by " + sortOrder;
                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case GROUPS_NO_YOUR_MATCHES: {
                columns = getColumsfromProj(projection);
                selection = "group_id != 0 ";
                query = "Select distinct " + columns + " from group_app" +
                        " where " + selection + " order by " + sortOrder;
                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case LEADERBOARD_FOR_GROUP: {
                // Same conditions as USER_IN_GROUPS, but capped at 20 rows. The group id from the
                // * segment is passed as a bind argument.
                groupId = uri.getLastPathSegment();
                columns = getColumsfromProj(projection);
                selection = "first_name is not null AND user_group.group_id = ? AND is_complete =1 AND is_guest = 0";
                query = "SELECT distinct " + columns + " FROM " + Joins.USER_JOIN_USER_GROUPS +
                        " where " + selection + " order by " + sortOrder + " LIMIT 20";
                cursor = db.rawQuery(query, new String[]{groupId});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            case USER_IN_GROUPS: {
                // Only users with a first name who are complete and not guests are returned.
                // Membership comes from user_group rows whose group_user_id matches the user.
                groupId = uri.getLastPathSegment();
                columns = getColumsfromProj(projection);
                selection = "first_name is not null AND user_group.group_id = ? AND is_complete =1 AND is_guest = 0";
                query = "SELECT distinct " + columns + " FROM " + Joins.USER_JOIN_USER_GROUPS +
                        " where " + selection + " order by " + sortOrder;
                cursor = db.rawQuery(query, new String[]{groupId});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case USER_FOLLOWED_BY: {
                // Joins user to connection on following_user_id and keeps the rows whose
                // connection_user_id is the given id. insert and delete use the same two columns
                // of the connection table.
                userId = uri.getLastPathSegment();
                if (userId == null)
                {
                    cursor = null;
                    break;
                }
                columns = getColumsfromProj(projection);

                selection = "connection.connection_user_id = ? AND is_complete=1 AND is_guest = 0";
                query = "SELECT distinct " + columns + " FROM " + Joins.USER_JOINS_CONNECIONS_FOLLOWED_BY
                        + " where " + selection + " order by " + sortOrder;
                cursor = db.rawQuery(query, new String[] { userId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case USER_FOLLOWING: {
                // Mirrors USER_FOLLOWED_BY with the two columns swapped. Unlike that branch, this
                // one has no is_guest condition.
                userId = uri.getLastPathSegment();
                if (userId == null)
                {
                    cursor = null;
                    break;
                }
                columns = getColumsfromProj(projection);

                selection = "connection.following_user_id = ? AND is_complete=1 ";
                query = "SELECT distinct " + columns + " FROM " + Joins.USER_JOINS_CONNECIONS_FOLLOWING
                        + " where " + selection + " order by " + sortOrder;
                cursor = db.rawQuery(query, new String[] { userId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case USER_LIST: {
                columns = getColumsfromProj(projection);
                // Unlike the leaderboard branches, this one also drops disabled users, and it has
                // no row limit.
                selection = "first_name is not null AND is_complete = 1 AND is_guest = 0 AND is_disabled = 0";
                query = "SELECT distinct " + columns + " FROM user"
                        + " where " + selection + " order by " + sortOrder;
                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case USER_SEARCH: {
                // Segment 2 of user/search/<term> is the term. Doubling single quotes keeps the
                // term inside the '...' literals; for example, O'Neil becomes O''Neil.
                List<String> paths = uri.getPathSegments();
                search = paths.get(2);
                search = search.replaceAll("'", "''");
                // Each LIKE '%term%' matches the term anywhere in the title, first name, last
                // name, company, bio, or the first and last name joined by a space.
                selection = "is_guest = 0 AND ( title LIKE '%" + search + "%' OR first_name LIKE '%"
                        + search + "%' OR last_name LIKE '%" + search + "%' OR company LIKE '%"
                        + search + "%' OR bio LIKE '%" + search
                        + "%'  OR first_name||\" \"||last_name LIKE '%" + search
                        + "%' )  AND is_complete=1 AND is_disabled = 0";
                // Unlike most branches, this one uses db.query, so projection and sortOrder are
                // handed to it directly instead of being concatenated.
                cursor = db.query("user", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            case USER_ID: {
                // Returns the user only when is_complete is 1, so an incomplete user gives an
                // empty cursor.
                userId = uri.getLastPathSegment();
                selection = "user_id = ? AND is_complete= 1";
                columns = getColumsfromProj(projection);
                query = "SELECT distinct " + columns + " FROM user where " + selection;
                cursor = db.rawQuery(query, new String[] { userId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case SEARCH_SUGGEST: {
                cursor = null;
                break;
            }

            // Closes the current database and creates a new helper, so the next call opens the
            // database again. The branch returns a null cursor, and EventUpdater.CONTENT_URI
            // resolves to it.
            case EVENT_CHANGED: {
                db.close();
                mOpenHelper = new DataBaseHelper(getContext());
                cursor = null;
                break;
            }

            case GLOBAL_SEARCH: {
                // The term is used as a full-text prefix query: the trailing * in MATCH 'term*'
                // matches tokens that start with the term, so conf finds conference. Single quotes
                // are doubled so the term stays inside the literal.
                search = uri.getLastPathSegment();
                search = search.replaceAll("'", "''");

                columns = getColumsfromProj(projection);
                // Each search row is left-joined to its user and to its item, so columns from
                // either can be projected. Rows without a matching user or item get NULLs in those
                // columns.
                query = "select distinct " + columns + " from " + Joins.GLOBAL_SEARCH_JOIN_ITEMS_JOINS_USER
                        + " where gloab_search_body MATCH '" + search
                        + "*' order by " + sortOrder;

                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            }
            case LEADS: {
                // This is the only query branch that uses the caller's selection. The selection is
                // appended after WHERE as raw SQL, and rawQuery gets no arguments, so the
                // selection must carry its own values.
                columns = getColumsfromProj(projection);
                query = "SELECT distinct " + columns + " FROM lead";
                sortOrder = " ORDER BY " + sortOrder;
                // An empty selection leaves WHERE out entirely. For example, a selection of
                // lead_synced = 0 with sortOrder lead_id gives ... FROM lead Where lead_synced = 0
                // ORDER BY lead_id.
                if (StringUtils.isEmpty(selection))
                    query += sortOrder;
                else {
                    selection = " Where " + selection;
                    query += selection + sortOrder;
                }

                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            }
            case LEADS_FOR_ID: {
                columns = getColumsfromProj(projection);
                // The numeric id is bound and compared with lead.lead_id.
                final String leadsId = uri.getLastPathSegment();
                selection = "lead.lead_id = ? ";
                query = "SELECT distinct " + columns + " FROM lead WHERE " + selection
                        + " ORDER BY " + sortOrder;

                cursor = db.rawQuery(query, new String[]{leadsId});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            }

            case LEADS_EXCEPT_EX_USER_UNSYNCED: {
                columns = getColumsfromProj(projection);
                // Binds "1", "0" and the logged-in user id, in that order, to the three ? marks. A
                // null user id becomes the text "null" through string concatenation.
                final String loggedInUserId = StateManager.getUserId(getContext());

                // synced leads, plus unsynced leads captured by the logged-in user
                query = "Select distinct " + columns
                        + " from lead where ( lead_synced =? )  OR ( lead_synced =? AND lead_capturer_id =? ) ";

                sortOrder = " ORDER BY " + sortOrder;
                query += sortOrder;

                cursor = db.rawQuery(query, new String[]{"1","0",""+loggedInUserId});
                // Registered on LeadsTable.CONTENT_URI instead of the request URI. update on
                // LEADS_FOR_TEMP_ID notifies that table URI.
                cursor.setNotificationUri(getContext().getContentResolver(), LeadsTable.CONTENT_URI);
                break;
            }
            case NOTIFICATION: {
                columns = getColumsfromProj(projection);
                // The caller's sortOrder is ignored, and notifications are listed by
                // notification_updated with the newest first.
                query = "Select distinct " + columns + " from " + Joins.NOTIFICATION_JOINS_USER + " order by "
                        + "notification_updated DESC";

                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), NotificationsTable.CONTENT_URI);
                break;
            }
            case NOTIFICATION_COUNT: {
                // projection[0] becomes the alias of COUNT(*), so projection must hold at least
                // one entry. The cursor has one row with one column, holding the number of
                // notifications whose hidden flag is 0.
                columns = projection[0];
                selection = "notification_is_hidden = 0 ";
                query = "Select COUNT(*) as " + columns + "  from notifications where " + selection;

                cursor = db.rawQuery(query, null);
                // insert on NOTIFICATION notifies COUNT_CONTENT_URI, and that refreshes this
                // cursor.
                cursor.setNotificationUri(getContext().getContentResolver(), NotificationsTable.COUNT_CONTENT_URI);
                break;
            }
            case LIST_TYPE: {
                final String listId = uri.getLastPathSegment();
                // Fixed columns type and name, with the projection ignored. The list id comes from
                // the * segment.
                query = "select distinct type,name from list where  list_id = ?";
                cursor = db.rawQuery(query, new String[] { listId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case ITEM_LIST_TYPE: {
                itemId = uri.getLastPathSegment();
                // Returns the type of the list that contains the given item, found through the
                // item's list_id.
                query = "select distinct type from list where  list_id in (select list_id from items where id =  ? ) ";
                cursor = db.rawQuery(query, new String[] { itemId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case BUSINESS_COMPLETE: {
                itemId = uri.getLastPathSegment();

                // Requires complete to equal exactly 1, whereas ITEM below accepts any non-zero
                // value.
                selection = "id = ? and complete = 1";
                columns = getColumsfromProj(projection);
                query = "SELECT distinct " + columns + " FROM items where " + selection;

                cursor = db.rawQuery(query, new String[] { itemId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            case ITEM: {
                itemId = uri.getLastPathSegment();
                // Any non-zero complete value counts as present. An item with complete 0 gives an
                // empty cursor.
                selection = "id = ? and complete != 0";
                columns = getColumsfromProj(projection);
                query = "SELECT distinct " + columns + " FROM items where " + selection;

                cursor = db.rawQuery(query, new String[] { itemId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case ITEM_LIST: {
                final String listId = uri.getLastPathSegment();

                if (listId == null) return null;

                // The cursor variable is reused: this first cursor is closed in the finally block
                // before the variable is reassigned to the item query.
                cursor = db.query("list", new String[]{"sort"},
                        "list_id = '" + listId + "'", null, null, null, null);
                String sortBy = "";
                int sort = -1;
                // If the list row is missing, getInt on the empty cursor throws. The exception is
                // reported, sort stays -1, and ItemTable.getSortOrder then maps that value to its
                // ORDER BY text.
                try {
                    cursor.moveToFirst();
                    sort = cursor.getInt(0);
                } catch (Exception e) {
                    CrashReportUtils.reportException(e);
                } finally {
                    cursor.close();
                }

                // The list's stored sort value, not the caller's sortOrder, decides how its items
                // are ordered.
                sortBy = ItemTable.getSortOrder(sort);

                selection = "list_id = ? AND complete != 0";
                sortOrder = " order by " + sortBy;
                columns = getColumsfromProj(projection);
                query = "SELECT Distinct " + columns + " FROM items where " + selection + sortOrder;

                cursor = db.rawQuery(query, new String[]{listId});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            /*
             * Search queries
             */
            case BUSINESS_SEARCH: {
                // For item/list/5/search/expo, segment 2 is 5 and segment 4 is expo.
                List<String> paths = uri.getPathSegments();
                String listID = paths.get(2);
                search = paths.get(4);
                search = search.replaceAll("'", "''");

                if (listID == null) return null;

                // A blank term becomes empty, which gives LIKE '%%'. That matches every non-null
                // description or name, so the list's complete items come back.
                if (StringUtils.isBlank(search))
                    search = "";
                columns = getColumsfromProj(projection);

                selection = "list_id = ? AND complete != 0"
                        + " AND ( description LIKE '%" + search + "%' OR name LIKE '%" + search
                        + "%' )";
                query = "Select distinct " + columns + " FROM items where " + selection + " order by " + sortOrder;
                cursor = db.rawQuery(query, new String[] { listID });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            }
            case TOPIC_BY_SUBJECT: {
                // The subject id from list/subject/# is matched against the group_id column of the
                // list table.
                subjectId = uri.getLastPathSegment();
                selection = "group_id = ?";
                columns = getColumsfromProj(projection);
                query = "SELECT distinct " + columns + " FROM list where " + selection + " order by "
                        + sortOrder;

                cursor = db.rawQuery(query, new String[] { subjectId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            /* RATINGS */
            case ITEM_RATINGS_FOR_ITEM: {
                // Ratings of one item are joined to their user and their item. Rows whose
                // is_complete is 0 or NULL are left out, because NULL != 0 is not true in SQL.
                itemId = uri.getLastPathSegment();
                columns = getColumsfromProj(projection);

                selection = "item_ratings.item_id = ?";
                query = "SELECT distinct " + columns + " FROM " + Joins.ITEM_RATINGS_JOIN_USER_JOIN_BUSINESS
                        + " where " + selection + " and is_complete != 0 "
                        + " order by " + sortOrder;
                cursor = db.rawQuery(query, new String[] { itemId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            case ITEM_RATINGS: {
                columns = getColumsfromProj(projection);
                // The join string is assigned to query and then wrapped into the full statement on
                // the next step.
                query = Joins.ITEM_RATINGS_JOIN_USER_JOIN_BUSINESS;

                query = "SELECT distinct " + columns + " FROM " + query + " where "
                        + "is_complete != 0 " + " order by " + sortOrder;
                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            case ITEM_IDS: {
                // Same id-list form as AGENDA_ITEM_IDS, but this branch returns complete items
                // whose list is not of agenda type. The lists are joined without the filter
                // tables.
                final String[] listIds = uri.getLastPathSegment().split(",");
                selection = "id IN (" + makePlaceholders(listIds.length) + ") AND complete = 1 AND type != "
                        + ListType.AGENDA.ordinal();
                columns = getColumsfromProj(projection);
                query = "SELECT distinct " + columns + " FROM " + Joins.ITEMS_JOIN_LIST + " where " + selection
                        + " order by " + sortOrder;
                cursor = db.rawQuery(query, listIds);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            case GROUPS: {
                columns = getColumsfromProj(projection);
                // Returns every group with no filter, ordered by the caller's sortOrder.
                query = "SELECT distinct " + columns + " FROM group_app order by " + sortOrder;

                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            /* Surveys */
            case SURVEYS_GLOBAL:
            // Global surveys are those whose survey_reference row has a NULL item_id. The inner
            // join drops surveys that have no reference row at all.
            // getContentValuesForSurveyReference with a null itemId creates such a global row.
            case SURVEYS: {
                columns = getColumsfromProj(projection);
                query = "SELECT DISTINCT " + columns + " FROM " + Joins.SURVEYS_REFERENCES_JOIN + " WHERE "
                        + "survey_reference.item_id IS NULL ORDER BY " + sortOrder;

                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case SURVEY_QUESTIONS: {
                columns = getColumsfromProj(projection);
                // Returns every survey question with no filter, in the caller's sortOrder.
                query = "SELECT distinct " + columns + " FROM survey_questions ORDER BY "
                        + sortOrder;

                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case ACTIVITY_FEED_ITEMS_FOR_GROUPS: {
                // Activities of one group, each joined to its source user.
                final String activityGroupID = uri.getLastPathSegment();
                columns = getColumsfromProj(projection);
                selection = "activity_group_id = ?";
                query = "SELECT distinct " + columns + " FROM "
                        + Joins.ACTIVITY_JOIN_USER + " where " + selection
                        + " order by " + sortOrder;

                cursor = db.rawQuery(query, new String[]{activityGroupID});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case ACTIVITY_GROUP_FOR_GROUPING_ID: {
                columns = getColumsfromProj(projection);
                // The grouping id from activity_group/user/<id> is bound and compared with
                // grouping_id.
                String groupingID = uri.getLastPathSegment();
                selection = "grouping_id = ?";
                query = "SELECT distinct " + columns + " FROM activity_group WHERE " + selection
                        + " ORDER BY " + sortOrder;


                cursor = db.rawQuery(query, new String[]{groupingID});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case SURVEY_QUESTIONS_FOR_SURVEY_ID: {
                columns = getColumsfromProj(projection);
                List<String> items = uri.getPathSegments();
                // Segment 2 of survey_questions/survey/<id> is the survey id.
                String surveyId = items.get(2);

                selection = "survey_questions.survey_id = ?";
                query = "SELECT distinct " + columns + " FROM survey_questions WHERE "
                        + selection + " ORDER BY " + sortOrder;

                cursor = db.rawQuery(query, new String[] { surveyId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case SURVEYS_FOR_ITEM_ID: {
                columns = getColumsfromProj(projection);
                // Returns only the surveys tied to this item through survey_reference. Global
                // references with a NULL item_id do not match the bound id.
                itemId = uri.getLastPathSegment();

                query = "SELECT DISTINCT " + columns + " FROM " + Joins.SURVEYS_REFERENCES_JOIN + " WHERE "
                        + "survey_reference.item_id = ? ORDER BY " + sortOrder;

                cursor = db.rawQuery(query, new String[] { itemId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case SURVEY_FOR_ID: {
                columns = getColumsfromProj(projection);
                final String surveyId = uri.getLastPathSegment();
                // A survey that is referenced several times can return one row per reference,
                // unless the projected columns are equal across those rows so that DISTINCT merges
                // them.
                selection = "surveys.survey_id = ?";
                query = "SELECT distinct " + columns + " FROM " + Joins.SURVEYS_REFERENCES_JOIN + " where "
                        + selection;
                cursor = db.rawQuery(query, new String[] { surveyId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case SURVEY_LIST: {
                columns = getColumsfromProj(projection);
                List<String> items = uri.getPathSegments();
                itemId = null;
                // Finds the segment after item. For surveys/item/5/ids/7,8 that segment is 5.
                for (int i = 0; i < items.size(); i++)
                {
                    if (items.get(i).equals("item"))
                    {
                        itemId = items.get(i + 1);
                        break;
                    }
                }

                final String[] ids = uri.getLastPathSegment().split(",");
                // With ids 7,8 the selection reads surveys.survey_id IN (?,?) AND
                // survey_reference.item_id = ?.
                selection = "surveys.survey_id IN (" + makePlaceholders(ids.length) + ") AND "
                        + "survey_reference.item_id = ? ";
                query = "SELECT distinct " + columns + " FROM " + Joins.SURVEYS_REFERENCES_JOIN + " where "
                        + selection;
                // ArrayUtils.add appends itemId after the survey ids, which matches the order of
                // the placeholders. The example binds 7, 8, 5.
                String[] arguments = (String[])ArrayUtils.add(ids, itemId);
                cursor = db.rawQuery(query, arguments);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            case ACTIVITY_FEED_ITEMS: {
                columns = getColumsfromProj(projection);
                // Keeps rows whose joined user has is_complete 0, plus every promoted post. An
                // activity without a matching user has a NULL is_complete, so it shows only if its
                // type equals the ordinal of ActivityType.PromotedPost.
                query = "SELECT distinct " + columns
                        + " FROM "

                        + Joins.ACTIVITY_JOIN_USER
                        + " WHERE user.is_complete = 0 OR "
                        + "activity.type = " + ActivityType.PromotedPost.ordinal()
                        + " order by " + sortOrder;

                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case ACTIVITY_FEED_ITEM_ID: {
                columns = getColumsfromProj(projection);
                // The activity id from the last segment is bound, and the row is joined to its
                // source user.
                selection = "activity_id =?";
                query = "SELECT distinct " + columns + " FROM "
                        + Joins.ACTIVITY_JOIN_USER + " where " + selection;
                cursor = db.rawQuery(query, new String[]{uri.getLastPathSegment()});
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case ACTIVITY_GROUP: {
                columns = getColumsfromProj(projection);
                // Only groups with grouping_id '0' are returned. Groups with any other grouping id
                // are reached through ACTIVITY_GROUP_FOR_GROUPING_ID.
                selection = "grouping_id = '0'";
                query = "SELECT distinct " + columns + " FROM "
                        + "activity_group WHERE " + selection
                        + " order by " + sortOrder;
                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case SHOWUPS_FOR_USER: {
                userId = uri.getLastPathSegment();

                columns = getColumsfromProj(projection);
                // The user id from showup/user/<id> is bound and compared with user_id.
                selection = "user_id = ?";

                query = "SELECT distinct " + columns + " FROM showups WHERE "
                        + selection + " order by " + sortOrder;
                cursor = db.rawQuery(query, new String[] { userId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case SHOWUPS_FOR_ITEM: {
                itemId = uri.getLastPathSegment();

                columns = getColumsfromProj(projection);
                // The item id is compared with the session_id column of the showups table.
                selection = "session_id = ?";

                query = "SELECT distinct " + columns + " FROM showups WHERE "
                        + selection + " order by " + sortOrder;
                cursor = db.rawQuery(query, new String[] { itemId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case SHOWUPS: {
                columns = getColumsfromProj(projection);

                // Returns every showup, in the caller's sortOrder.
                query = "SELECT distinct " + columns + " FROM showups order by "
                        + sortOrder;
                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case FILTER: {
                String listId = uri.getLastPathSegment();
                selection = "list_id = ?";
                columns = getColumsfromProj(projection);
                query = "Select distinct " + columns + " from " +
                        "filter where " + selection + " order by " + sortOrder;

                cursor = db.rawQuery(query, new String[] { listId });
                // Registered on FilterTable.CONTENT_URI instead of the request URI, so changes
                // notified on that table URI refresh this list.
                cursor.setNotificationUri(getContext().getContentResolver(), FilterTable.CONTENT_URI);

                break;
            }

            case ITEM_COUNT_FILTER_GROUP_ID: {
                String filterGroupId = uri.getLastPathSegment();
                selection = "filter_group_id = ? ";
                columns = getColumsfromProj(projection);

                // Groups the left join of filter and filter_reference by filter id, giving one row
                // per filter in the group. A filter with no references still yields a row: a COUNT
                // of a filter_reference column gives 0 for it, while COUNT(*) gives 1.
                query = "Select " + columns + " from " + Joins.FILTER_JOIN_FILTER_REFERENCES + " where "
                        + selection + " group by  filter.filter_id";
                cursor = db.rawQuery(query, new String[] { filterGroupId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            case ITEM_BY_FILTER_ID_SEARCH: {
                List<String> paths = uri.getPathSegments();
                // For item/filter/4/search/expo, segment 2 is 4 and segment 4 is expo.
                String filterId = paths.get(2);
                search = paths.get(4);
                search = search.replaceAll("'", "''");

                // A blank term becomes LIKE '%%', which keeps every item of the filter whose
                // description or name is not NULL.
                if (StringUtils.isBlank(search))
                    search = "";
                columns = getColumsfromProj(projection);
                selection = "( description LIKE '%" + search + "%' OR name LIKE '%" + search + "%' )";
                query = "select distinct " + columns + " from "
                        + Joins.ITEMS_JOIN_FILTER_REFERENCES
                        + " where  filter_id =  ? AND " + selection + " order by "
                        + sortOrder;
                cursor = db.rawQuery(query, new String[] { filterId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case ITEM_BY_FILTER_ID: {
                String filterId = uri.getLastPathSegment();
                columns = getColumsfromProj(projection);
                // Items linked to the filter through filter_reference, bound by filter id and
                // ordered by the caller's sortOrder.
                query = "select distinct " + columns
                        + " from " + DDProvider.Joins.ITEMS_JOIN_FILTER_REFERENCES
                        + " where  filter_id =  ?"
                        + " order by " + sortOrder;
                cursor = db.rawQuery(query, new String[] { filterId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }
            case ITEM_COUNT_FILTER_GROUP_ID_SEARCH: {
                List<String> paths = uri.getPathSegments();
                String filterGroupId = paths.get(2);
                search = paths.get(4);
                // The term is trimmed after its quotes are escaped. For example,
                // filter/filter_item_count/4/search/ Red gives group 4 and the pattern '%Red%' on
                // filter_name.
                search = search.replaceAll("'", "''").trim();
                selection = "filter_group_id = ? AND ( "
                        + "filter_name LIKE '%" + search + "%' )";

                columns = getColumsfromProj(projection);
                query = "Select " + columns + " from " + Joins.FILTER_JOIN_FILTER_REFERENCES
                        + " where " + selection + " group by  filter.filter_id";
                cursor = db.rawQuery(query, new String[] { filterGroupId });
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            case ITEM_RELATIONSHIP_SOURCE_ID: {
                columns = getColumsfromProj(projection);
                String id = uri.getLastPathSegment();
                // The id comes from a numeric # segment, so the concatenated condition holds only
                // digits. Each relationship is joined to its target item.
                selection = "source_item_id = " + id;
                query = "Select distinct " + columns + " from " + Joins.ITEM_RELATIONSHIP_JOINS_ITEMS_TARGET_ID
                        + " where " + selection;
                cursor = db.rawQuery(query, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            }

            case ITEM_FILE_ITEM_ID: {
                String itemItemId = uri.getLastPathSegment();

                columns = getColumsfromProj(projection);
                // The files of one item are ordered by item_file_display_order, ascending, and the
                // caller's sortOrder is ignored.
                query = "Select distinct " + columns + " from item_file where " +
                        "item_file_item_id = ?" + " order by item_file_display_order ASC ";

                cursor = db.rawQuery(query, new String[] {
                        itemItemId});

                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            }
            case FILE_LIST_ID: {
                String listId = uri.getLastPathSegment();

                columns = getColumsfromProj(projection);
                // The files of one list are ordered by file_display_order, ascending, and the
                // caller's sortOrder is ignored.
                query = "Select distinct " + columns + " from file where " +
                        "file_list_id = ?" + " order by file_display_order ASC ";

                cursor = db.rawQuery(query, new String[] {
                        listId});

                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                break;
            }

            default: {
                // Matched codes without a read branch, such as LIST or
                // USER_SYNC_BY_TYPE_AND_MAPPING, end here too.
                throw new IllegalArgumentException("unsupported uri: " + uri);
            }
        }
        // Null for SEARCH_SUGGEST and EVENT_CHANGED, and a live cursor for every other branch.
        return cursor;
    }

    /**
     * Inserts values into the table chosen by the match code, using insertOrThrow, so a failed
     * insert surfaces as SQLException. Returns a URI for the new row: it is built from the row id
     * for most tables, from the values' own id for ITEM and USER_ID, and it is the request URI
     * unchanged for SURVEY_REFERENCE, FILTER_REFERENCE and NOTIFICATION.
     */
    @Override
    public Uri insert(Uri uri, final ContentValues values)
    {
        // Survey inserts are logged at error level before any database work.
        if (uri.toString().contains("survey"))
            Log.e("SURVEY", uri.toString());
        initialize();
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        // Stays -1 in the branches that do not build a URI from the row id.
        long rowID = -1;
        switch (match)
        {

            case ITEM_LIST:
                rowID = db.insertOrThrow("items", null, values);
                // Notifies the request URI before uri is reassigned, so observers of the list URI
                // are told, not observers of the new row's URI.
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(ItemTable.CONTENT_URI, rowID);
                break;

            case ITEM: {
                db.insertOrThrow("items", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The returned URI uses the item's own id from values, not the SQLite row id, so
                // values must contain id.
                uri = ItemTable.buildItemUri(values.getAsString("id"));
                break;
            }
            /* Business Topics */
            case LIST_BY_LIST_ID:
            case LIST: {
                rowID = db.insertOrThrow("list", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(ListTable.CONTENT_URI, rowID);
                break;
            }

            case TOPIC_BY_SUBJECT: {
                rowID = db.insertOrThrow("list", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(ListTable.CONTENT_URI, rowID);
                break;
            }
            case ITEM_RATINGS:
            case ITEM_RATINGS_FOR_ITEM: {
                rowID = db.insertOrThrow("item_ratings", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(ItemRatingsTable.CONTENT_URI, rowID);
                break;
            }
            case GROUPS:
            case GROUPS_BY_ID:
                rowID = db.insertOrThrow("group_app", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(GroupTable.CONTENT_URI, rowID);
                break;

            /* USER PROFILE */
            case USER_ID:
                db.insertOrThrow("user", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The returned URI is built from values' user_id, the same way the ITEM branch
                // uses the item's id.
                uri = UserTable.buildGetByUserId(values.getAsString("user_id"));
                break;
            case USER_LIST:
                rowID = db.insertOrThrow("user", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(UserTable.CONTENT_URI, rowID);
                break;
            case USER_FOLLOWED_BY:
                // Both follow directions insert into the connection table. The values decide which
                // column holds which user, and the returned URI uses the UserTable base.
                rowID = db.insertOrThrow("connection", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(UserTable.CONTENT_URI, rowID);
                break;
            case USER_FOLLOWING:
                rowID = db.insertOrThrow("connection", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(UserTable.CONTENT_URI, rowID);
                break;

            case USER_GROUPS:
                rowID = db.insertOrThrow("user_group", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(UserGroupsTable.CONTENT_URI, rowID);
                break;
            case USER_SYNC:
                rowID = db.insertOrThrow("user_sync", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(UserSyncTable.CONTENT_URI, rowID);
                break;

            /* Surveys */
            case SURVEYS: {
                rowID = db.insertOrThrow("surveys", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(SurveyTable.CONTENT_URI, rowID);
                break;
            }
            case SURVEY_REFERENCE: {
                // No row URI is built, so the request URI is returned as is.
                db.insertOrThrow("survey_reference", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            case SURVEY_QUESTIONS: {
                rowID = db.insertOrThrow("survey_questions", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(SurveyQuestionsTable.CONTENT_URI, rowID);
                break;
            }
            case SURVEY_QUESTION_ID: {
                rowID = db.insertOrThrow("survey_questions", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(SurveyQuestionsTable.CONTENT_URI, rowID);
                break;
            }


            case ACTIVITY_FEED_ITEM_ID:
                rowID = db.insertOrThrow("activity", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(ActivityTable.CONTENT_URI, rowID);
                break;
            case ACTIVITY_FEED_ITEMS:
                // Unlike the ACTIVITY_FEED_ITEM_ID branch above, this branch sends no change
                // notification. The same holds for ACTIVITY_GROUP_ID and SHOWUPS.
                rowID = db.insertOrThrow("activity", null, values);
                uri = ContentUris.withAppendedId(ActivityTable.CONTENT_URI, rowID);
                break;
            case ACTIVITY_GROUP_ID:
                rowID = db.insertOrThrow("activity_group", null, values);
                uri = ContentUris.withAppendedId(ActivityGroupTable.CONTENT_URI, rowID);
                break;

            case SHOWUPS: {
                rowID = db.insertOrThrow("showups", null, values);
                uri = ContentUris.withAppendedId(ShowupTable.CONTENT_URI, rowID);
                break;
            }

            /* Agenda */
            case FILTER_BY_FILTER_ID:
            case FILTER: {
                // FILTER_BY_FILTER_ID and FILTER both insert one filter row. The returned URI
                // appends the row id to FilterTable.CONTENT_URI.
                rowID = db.insertOrThrow("filter", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(FilterTable.CONTENT_URI, rowID);
                break;
            }
            case FILTER_REFERENCE: {
                // Rows for this table can be built with getContentValuesForFilterReference. The
                // request URI is returned unchanged.
                db.insertOrThrow("filter_reference", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            case LEADS:
            case LEADS_FOR_ID:
            case LEADS_FOR_TEMP_ID: {
                // All three lead codes insert into lead, and each returns LeadsTable.CONTENT_URI
                // with the new row id appended.
                rowID = db.insertOrThrow("lead", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(LeadsTable.CONTENT_URI, rowID);
                break;
            }
            /* NOTIFICATIONS */
            case NOTIFICATION: {
                db.insertOrThrow("notifications", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // Also notifies COUNT_CONTENT_URI, so NOTIFICATION_COUNT cursors recount.
                getContext().getContentResolver().notifyChange(NotificationsTable.COUNT_CONTENT_URI, null);
                break;
            }
            case ITEM_RELATIONSHIP: {
                rowID = db.insertOrThrow("item_relationship", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(ItemRelationshipTable.CONTENT_URI, rowID);
                break;
            }

            case ITEM_FILE:
            case ITEM_FILE_ID: {
                rowID = db.insertOrThrow("item_file", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(ItemFileTable.CONTENT_URI, rowID);
                break;
            }
            case FILE:
            case FILE_ID: {
                rowID = db.insertOrThrow("file", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                uri = ContentUris.withAppendedId(FileTable.CONTENT_URI, rowID);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        // For the branches that did not reassign it, this is still the request URI.
        return uri;
    }

    /**
     * Deletes rows chosen by the match code. Most id branches replace the caller's selection with
     * a condition built from the last path segment, and LEADS alone keeps the caller's selection.
     * After the switch, the request URI is notified whether or not any rows were removed, and the
     * count is returned.
     */
    @Override
    public int delete(final Uri uri, String selection, final String[] selectionArgs)
    {
        initialize();
        String topicID;
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        final int match = sUriMatcher.match(uri);

        switch (match)
        {
            case ITEM_LIST: {
                topicID = uri.getLastPathSegment();
                // Removes every item of the list whose id is the last segment.
                selection = "list_id = '" + topicID + "'";
                count = db.delete("items", selection, selectionArgs);
                break;
            }
            case LIST_BY_LIST_ID: {
                topicID = uri.getLastPathSegment();
                selection = "list_id= '" + topicID + "'";
                count = db.delete("list", selection, selectionArgs);
                break;
            }
            case FILTER_BY_FILTER_ID: {
                topicID = uri.getLastPathSegment();
                selection = "filter_id= '" + topicID + "'";
                count = db.delete("filter", selection, selectionArgs);
                break;
            }
            case FILTER: {
                topicID = uri.getLastPathSegment();
                selection = "list_id = '" + topicID + "'";
                count = db.delete("filter", selection, selectionArgs);
                break;
            }
            case FILTER_REFERENCE_BY_LIST_ID:
                topicID = uri.getLastPathSegment();
                // filter_reference rows carry their list in filter_list_id, as set by
                // getContentValuesForFilterReference, so all of a list's references go in one
                // call.
                selection = "filter_list_id = '" + topicID + "'";
                count = db.delete("filter_reference", selection, selectionArgs);
                break;
            case ITEM:
                topicID = uri.getLastPathSegment();
                selection = "id= '" + topicID + "'";
                count = db.delete("items", selection, selectionArgs);
                break;

            /* DELETE A PARTICULAR TYPE,MAPPING ID, TYPE PAIR */
            case USER_SYNC_BY_TYPE_AND_MAPPING: {
                // For user_sync/type/0/mappingId/42, type is 0 and mappingId is 42, which removes
                // the single record for that pair.
                final String type = uri.getPathSegments().get(2);
                final String mappingId = uri.getLastPathSegment();
                selection = "type = '" + type + "' AND "
                        + "mapping_id = '" + mappingId + "'";
                count = db.delete("user_sync", selection, selectionArgs);
                break;
            }

            case SURVEYS: {
                // No selection is applied, so every survey row is deleted.
                count = db.delete("surveys", null, selectionArgs);
                break;
            }
            case SURVEY_QUESTION_ID: {
                String question_id = uri.getLastPathSegment();
                selection = "question_id= '" + question_id + "'";
                count = db.delete("survey_questions", selection, selectionArgs);
                break;
            }
            case SURVEY_FOR_ID: {
                topicID = uri.getLastPathSegment();
                selection = "survey_id= '" + topicID + "'";
                count = db.delete("surveys", selection, selectionArgs);
                break;
            }
            case SURVEY_QUESTIONS: {
                // Every survey question is deleted.
                count = db.delete("survey_questions", null, selectionArgs);
                break;
            }
            case SURVEY_REFERENCE_FOR_SURVEY: {
                // Removes only the survey's global reference, where item_id is NULL. References
                // that tie the survey to an item stay.
                selection = "survey_id = ? AND item_id IS NULL";
                String id = uri.getLastPathSegment();
                count = db.delete("survey_reference", selection, new String[] {
                        id});
                break;
            }

            /*
             * User Profile
             */
            case GROUPS_BY_ID:
                topicID = uri.getLastPathSegment();
                selection = "group_id= '" + topicID + "'";
                count = db.delete("group_app", selection, selectionArgs);
                break;

            case ACTIVITY_FEED_ITEMS:
                // Clears the whole activity table.
                count = db.delete("activity",
                        null, selectionArgs);
                break;
            case ACTIVITY_FEED_ITEM_ID:
                topicID = uri.getLastPathSegment();
                selection = "activity_id = '" + topicID + "'";
                count = db.delete("activity", selection, selectionArgs);
                break;
            case ACTIVITY_GROUP:
                // Clears the whole activity_group table.
                count = db.delete("activity_group",
                        null, selectionArgs);
                break;
            case ACTIVITY_GROUP_ID:
                topicID = uri.getLastPathSegment();
                selection = "activity_group_id = '" + topicID + "'";
                count = db.delete("activity_group", selection, selectionArgs);
                break;

            /* Showups */
            case SHOWUPS: {
                // Clears the whole showups table.
                count = db.delete("showups", null, selectionArgs);
                break;
            }

            case USER_FOLLOWING: {
                // DELETE USER_CONNECTION
                count = db.delete("connection",
                        "following_user_id=? and connection_user_id=?",
                        selectionArgs);
                break;
            }

            case USER_FOLLOWED_BY: {
                // DELETE USER_CONNECTION
                count = db.delete("connection",
                        "connection_user_id=? and following_user_id=?",
                        selectionArgs);
                break;
            }
            case EVENT_CHANGED: {
                // Delegates the reset to the helper. count stays 0, so callers get no row count
                // for this URI. EventUpdater.CONTENT_URI resolves here.
                mOpenHelper.clearDatabase(db);
                break;
            }

            case DELETE_USER_DATA: {
                // Reached through EventUpdater.buildDeleteUserSettingsUri. The helper decides
                // which tables count as user tables.
                mOpenHelper.clearUserTables(db);
                break;
            }

            /* Leads */
            case LEADS: {
                // The caller's selection and selectionArgs pass through unchanged, so a null
                // selection deletes every lead.
                count = db.delete("lead", selection, selectionArgs);
                break;
            }

            /* Item Relationship */
            case ITEM_RELATIONSHIP_ID:
                topicID = uri.getLastPathSegment();
                // The id comes from a numeric # segment and is compared as text inside quotes.
                selection = "item_relationship_id= '" + topicID + "'";
                count = db.delete("item_relationship", selection, selectionArgs);
                break;

            case ITEM_FILE_ID:
                String itemFileId = uri.getLastPathSegment();
                selection = "item_file_id= '" + itemFileId + "'";
                count = db.delete("item_file", selection, selectionArgs);
                break;
            case FILE_ID:
                String fileId = uri.getLastPathSegment();
                selection = "file_id= '" + fileId + "'";
                count = db.delete("file", selection, selectionArgs);
                break;

            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        // assume some records were deleted
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Updates rows in the table chosen by the match code, using the caller's selection; no branch
     * reads the path segments. ITEM_RATINGS, SURVEY_FOR_ID and LEADS_FOR_TEMP_ID pass null instead
     * of selectionArgs, so their selection must contain literal values.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
    {
        initialize();
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int rowsUpdated;
        switch (match)
        {
            case ITEM_RATINGS:
                rowsUpdated = db.update("item_ratings", values, selection, null);
                getContext().getContentResolver().notifyChange(ItemRatingsTable.CONTENT_URI, null);
                break;
            case SURVEY_FOR_ID:
                rowsUpdated = db.update("surveys", values, selection, null);
                getContext().getContentResolver().notifyChange(SurveyTable.CONTENT_URI, null);
                break;
            case FILTER_BY_FILTER_ID:
                // FILTER_BY_FILTER_ID and SURVEY_REFERENCE send no change notification.
                rowsUpdated = db.update("filter", values, selection, selectionArgs);
                break;
            case SURVEY_REFERENCE:
                rowsUpdated = db.update("survey_reference", values, selection, selectionArgs);
                break;

            /* Notification */
            case NOTIFICATION_BY_ID:
            case NOTIFICATION:
                rowsUpdated = db.update("notifications", values, selection, selectionArgs);
                // Only NotificationsTable.CONTENT_URI is notified. Count cursors registered on
                // COUNT_CONTENT_URI are not.
                getContext().getContentResolver().notifyChange(NotificationsTable.CONTENT_URI, null);
                break;
            case LEADS_FOR_TEMP_ID:
                // Notifies LeadsTable.CONTENT_URI, where the LEADS_EXCEPT_EX_USER_UNSYNCED cursor
                // is registered.
                rowsUpdated = db.update("lead", values, selection, null);
                getContext().getContentResolver().notifyChange(LeadsTable.CONTENT_URI, null);
                break;

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        return rowsUpdated;
    }

    /**
     * Runs all operations inside one database transaction. Each ContentProviderOperation calls
     * back into insert, update, delete or query on this provider. The shared results array lets
     * later operations read back-references from earlier ones.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException
    {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++)
                try
                {
                    // An operation that throws leaves its slot in results as null.
                    results[i] = operations.get(i).apply(this, results, i);
                }
                catch (Exception e)
                {
                    // log failed operations and continue with the rest of the batch
                    Log.e(TAG, e.getMessage(), e);
                }
            // Marked successful even when some operations failed, so every operation that
            // succeeded is committed together.
            db.setTransactionSuccessful();
            return results;
        }
        finally
        {
            // Commits if the transaction was marked successful. An exception thrown outside the
            // per-operation catch skips that mark, and the whole batch is rolled back.
            db.endTransaction();
        }
    }

    /**
     * Inserts each item through its own insert call, so each item sends its own change
     * notification and no transaction groups them. If an insertOrThrow fails, the loop stops and
     * the earlier items remain. The URI from ItemTable.buildItemUri decides which insert branch
     * runs.
     */
    public void insertItemList(List<Item> itemList)
    {
        for (final Item item : itemList)
        {
            ContentValues mCv;
            mCv = item.getContentValues(true);
            insert(ItemTable.buildItemUri(item.getId()), mCv);
        }
    }

    /**
     * Reads the authority from WelreTorApplication.resources and builds the shared matcher, so
     * that static field must hold the app's resources before any provider call. After that, later
     * calls on the same instance skip the rebuild.
     */
    protected void initialize()
    {
        if (content_authority == null || sUriMatcher == null)
        {
            Resources resources = WelreTorApplication.resources;
                content_authority = resources.getString(R.string.provider_authority);
            sUriMatcher = buildUriMatcher(content_authority);
        }

    }

    /**
     * Joins the projection entries with commas and adds no comma after the last one; size counts
     * the entries that remain. Example: {a, b, c} appends a, then b, then c, giving "a,b,c". A
     * single entry gives that entry alone, and the projection must not be null.
     */
    protected String getColumsfromProj(String[] projection)
    {
        StringBuilder sBuilder = new StringBuilder();
        int size = projection.length;
        for (String proj : projection)
        {
            sBuilder.append(proj);
            if (size != 1)
                sBuilder.append(",");
            size--;
        }

        final String colums = sBuilder.toString();
        return colums;
    }

    /**
     * Returns len question marks separated by commas; for example, 3 gives "?,?,?". len must be at
     * least 1, because the builder's initial capacity len*2-1 would be negative for 0.
     * String.split always yields at least one element, so the callers always pass at least 1.
     */
    protected String makePlaceholders(int len)
    {
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++)
            sb.append(",?");
        return sb.toString();
    }

    /**
     * Builds a filter_reference row that links one item to one filter within a list. The
     * FILTER_REFERENCE insert and the filter_list_id delete use these three columns.
     */
    public static ContentValues getContentValuesForFilterReference(String itemId, String filterId, String listId)
    {
        ContentValues cv = new ContentValues();
        cv.put("item_id", itemId);
        cv.put("filter_id", filterId);
        cv.put("filter_list_id", listId);
        return cv;
    }

    /**
     * Builds a survey_reference row. A null itemId makes the survey global, and the SURVEYS query
     * selects it. ContentValues stores the two booleans, which SQLite keeps as 1 or 0.
     */
    public static ContentValues getContentValuesForSurveyReference(String surveyId, String itemId, boolean started,
            boolean complete)
    {
        ContentValues cv = new ContentValues();
        cv.put("survey_id", surveyId);
        cv.put("item_id", itemId);
        cv.put("started", started);
        cv.put("complete", complete);
        return cv;
    }

    /**
     * interface for joins to be used by the provider objects
     */
    public static interface Joins
    {

        /**
         * Each rating with its rating user's row and its rated item's row. The LEFT joins keep
         * ratings whose user or item is missing, with NULL columns.
         */
        String ITEM_RATINGS_JOIN_USER_JOIN_BUSINESS = "item_ratings LEFT OUTER JOIN user ON item_ratings.user_id = user.user_id LEFT OUTER JOIN items ON item_ratings.item_id = items.id";

        /**
         * An INNER join, so only surveys with at least one survey_reference row appear. Every
         * survey read branch uses it.
         */
        String SURVEYS_REFERENCES_JOIN = "surveys INNER JOIN survey_reference ON survey_reference.survey_id = surveys.survey_id";

        /**
         * Pairs each survey with its questions. Surveys without questions are left out because the
         * join is an inner one.
         */
        String SURVEYS_JOIN = "surveys INNER JOIN survey_questions ON surveys.survey_id = survey_questions.survey_id";

        /**
         * The LEFT join keeps filters that have no references, which the per-filter count branches
         * rely on.
         */
        String FILTER_JOIN_FILTER_REFERENCES = "filter LEFT OUTER JOIN filter_reference ON  filter.filter_id = filter_reference.filter_id";

        /**
         * Yields one row per combination of item and filter reference. Items without references
         * still appear once, with NULL filter and list columns where nothing matches.
         */
        String ITEMS_JOIN_LIST_FILTER_REFERENCES_JOINS_FILTER = "items LEFT OUTER JOIN list ON items.list_id = list.list_id LEFT OUTER JOIN filter_reference ON items.id = filter_reference.item_id LEFT OUTER JOIN filter ON filter_reference.filter_id = filter.filter_id";

        String ITEMS_JOIN_FILTER_REFERENCES_JOINS_FILTER = "items LEFT OUTER JOIN filter_reference ON items.id = filter_reference.item_id LEFT OUTER JOIN filter ON filter_reference.filter_id = filter.filter_id";

        /**
         * Lets the query branches test filter_id on items. An item linked to several filters
         * appears once per link.
         */
        String ITEMS_JOIN_FILTER_REFERENCES = "items LEFT OUTER JOIN filter_reference ON items.id = filter_reference.item_id";

        /**
         * Adds the item's list row so that list columns such as type can be tested.
         */
        String ITEMS_JOIN_LIST = "items LEFT OUTER JOIN list ON items.list_id = list.list_id";

        /**
         * Attaches the user named in notification_source_id to each notification. Notifications
         * without such a user keep NULL user columns.
         */
        String NOTIFICATION_JOINS_USER = "notifications LEFT OUTER JOIN user ON notifications.notification_source_id = user.user_id";

        /**
         * Joins connection on connection_user_id. With a condition on following_user_id, this
         * yields the user rows named in connection_user_id.
         */
        String USER_JOINS_CONNECIONS_FOLLOWING = "user LEFT OUTER JOIN connection ON user.user_id = connection.connection_user_id";

        /**
         * Joins connection on following_user_id. With a condition on connection_user_id, this
         * yields the user rows named in following_user_id.
         */
        String USER_JOINS_CONNECIONS_FOLLOWED_BY = "user LEFT OUTER JOIN connection ON user.user_id = connection.following_user_id";

        /**
         * Links users to their groups through user_group.group_user_id, giving one row per
         * membership.
         */
        String USER_JOIN_USER_GROUPS = "user LEFT OUTER JOIN user_group ON user.user_id = user_group.group_user_id";

        /**
         * Attaches the source user to each activity, with NULL user columns when there is none.
         */
        String ACTIVITY_JOIN_USER = "activity LEFT OUTER JOIN user ON activity.source_user_id = user.user_id";


        /**
         * Each search row is left-joined to its user and to its item through the global_search
         * user and item id columns.
         */
        String GLOBAL_SEARCH_JOIN_ITEMS_JOINS_USER = "global_search_table LEFT  JOIN user ON global_search_table.global_search_user_id = user.user_id LEFT  JOIN items ON items.id = global_search_item_id";

        /**
         * Attaches the user in lead_user_id to each lead.
         */
        String LEAD_OUTER_JOINS_USER = "lead LEFT OUTER JOIN user ON lead.lead_user_id = user.user_id";

        /**
         * Joins each relationship to the item in its source_item_id.
         */
        String ITEM_RELATIONSHIP_JOINS_ITEMS_SOURCE_ID = "item_relationship LEFT OUTER JOIN items ON item_relationship.source_item_id = items.id";

        /**
         * Joins each relationship to the item in its target_item_id. The SOURCE_ID query branch
         * uses this join.
         */
        String ITEM_RELATIONSHIP_JOINS_ITEMS_TARGET_ID = "item_relationship LEFT OUTER JOIN items ON item_relationship.target_item_id = items.id";
    }

    /**
     * Column-name constants for an attribute table. The interface is package-private, so only
     * classes in this package can refer to it.
     */
    interface AttributeColumns
    {
        String ATTRIBUTE_ID = "attribute_id";
        String ATTR_DESCRIPTION = "description";
        String ATTR_NAME = "name";
        String RENDER_CONTROL = "render_control";
        String MAX_VALUE = "max_value";
        String MIN_VALUE = "min_value";
        String LAST_UPDATED_VALUE = "last_updated_value";
        String DEFAULT_VALUE = "default_value";
        String IS_REQUIRED = "is_required";
        String DATA_TYPE = "data_type";
    }

    /**
     * Column-name constants for a timing table keyed by timing_item_id and timings_topic_id.
     */
    interface ItemsTimingColums
    {

        String ITEM_ID = "timing_item_id";
        String START_TIME = "startUTCDate";
        String END_TIME = "endUTCDate";
        String TOPIC_ID = "timings_topic_id";

    }

    public static class GlobalSearchProvider
    {
        static Resources resources = WelreTorApplication.resources;
        public static final String CONTENT_AUTHORITY = resources.getString(R.string.provider_authority);
        public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_GLOBAL).build();

        public static Uri buildSearchUri()
        {
            return CONTENT_URI.buildUpon().appendPath(PATH_SEARCH).build();
        }

        public static boolean isGlobalSearch(Uri uri)
        {
            final List<String> pathSegments = uri.getPathSegments();
            return pathSegments.size() >= 2 && PATH_GLOBAL.equals(pathSegments.get(0))
                    && PATH_SEARCH.equals(pathSegments.get(1));
        }
    }

    /**
     * CONTENT_URI resolves to EVENT_CHANGED: a query on it reopens the database, and a delete on
     * it clears the database. The URI from buildDeleteUserSettingsUri resolves to
     * DELETE_USER_DATA, which clears the user tables on delete. Like GlobalSearchProvider, it
     * reads the authority from the application resources at class load.
     */
    public static class EventUpdater
    {
        static Resources resources = WelreTorApplication.resources;

        public static final String CONTENT_AUTHORITY = resources.getString(R.string.provider_authority);

        public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_EVENT_UPDATION).build();

        /**
         * Built from BASE_CONTENT_URI, not CONTENT_URI, so the path is delete_user_data directly
         * under the authority.
         */
        public static final Uri buildDeleteUserSettingsUri()
        {
            return BASE_CONTENT_URI.buildUpon().appendPath(PATH_DELETE_USER_DATA).build();
        }

    }
}
