/*
 * Defines the user table schema, its sort orders, and the URI builders and matchers for users.
 * Builders append segments under the user root or under the separate leaderboard root. The is...
 * methods read a URI's path segments back, expecting the table name "user" as segment 0 and the
 * route word as segment 1, so builder paths and matchers must change together.
 */
package me.welretor.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

import me.welretor.R;

public class UserTable extends BaseDatabaseTable {

    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("user").build();
    public static final String CONTENT_TYPE = resources.getString(R.string.provider_users_mimeType_dir);
    public static final String CONTENT_ITEM_TYPE = resources.getString(R.string.provider_users_mimeType_item);

    /**
     * A sibling root for leaderboard queries, not nested under user.
     */
    public static final Uri LEADERBOARD_URI = BASE_CONTENT_URI.buildUpon().appendPath("leaderboard").build();

    /**
     * Sorts by last name without regard to case, with user_id breaking ties so that equal names
     * keep a stable order.
     */
    public static final String DEFAULT_SORT_ALPHA = UserColumns.LAST_NAME + " COLLATE NOCASE, " + UserColumns.USER_ID + "";
    /**
     * Sorts by last name ascending with SQLite's default binary collation, so "Zane" comes before
     * "adams".
     */
    public static final String NEW_DEFAULT_SORT_ALPHA = UserColumns.LAST_NAME + " ASC";
    /**
     * Highest score first.
     */
    public static final String SCORE_SORT = UserColumns.SCORE + " DESC";

    public static Uri buildSearchUri(String searchQuery) {
        // appendPath encodes the query, so a query that contains a slash stays one segment;
        // "smith" gives user/search/smith.
        return CONTENT_URI.buildUpon().appendPath("search").appendPath(searchQuery).build();
    }

    public static Uri buildUserListApi(List<String> ids) {
        // Joins the ids with commas and no trailing comma, e.g. ["3", "8"] gives user/ids/3,8. An
        // empty list leaves idList empty.
        String idList = "";
        for (String id : ids) {
            idList += id;
            if (ids.indexOf(id) < ids.size() - 1) {
                idList+= ",";
            }
        }
        return CONTENT_URI.buildUpon().appendPath("ids").appendPath(idList).build();
    }

    public static Uri buildGetByUserId(String userId) {
        return CONTENT_URI.buildUpon().appendPath(userId).build();
    }

    public static Uri buildGetUserPointsInGroup(String groupId) {
        // Points per group use group/point/{groupId}, one segment deeper than the group/{groupId}
        // path from buildGetUserInGroup.
        return CONTENT_URI.buildUpon().appendPath("group").appendPath("point").appendPath(groupId).build();
    }

    public static Uri buildGetUserInGroup(String groupId) {
        return CONTENT_URI.buildUpon().appendPath("group").appendPath(groupId).build();
    }

    public static Uri buildLeaderboardForUserGroupUri(String groupId) {
        // Gives leaderboard/group/{groupId} under LEADERBOARD_URI.
        return LEADERBOARD_URI.buildUpon().appendPath("group").appendPath(groupId).build();
    }

    public static boolean isUserSearch(Uri uri) {
        List<String> paths = uri.getPathSegments();
        // The size check runs first, so a one-segment URI such as user returns false instead of
        // throwing on get(1). user/search/smith returns true.
        return paths.size() > 1 && "search".equals(paths.get(1)) && Tables.USER.equals(paths.get(0));
    }

    public static boolean isUserUri(Uri uri) {
        List<String> paths = uri.getPathSegments();
        // Checks only segment 0, so it is true for every user URI, including the search, ids and
        // follow routes. An empty path throws IndexOutOfBoundsException.
        return Tables.USER.equals(paths.get(0));
    }

    public static boolean isUserListUri(Uri uri) {
        List<String> paths = uri.getPathSegments();
        // True for user/ids/3,8 as built by buildUserListApi.
        return paths.size() > 1 && Tables.USER.equals(paths.get(0)) && "ids".equals(paths.get(1));
    }

    public static Uri buildUserFollowedByUri(String userId) {
        return CONTENT_URI.buildUpon().appendPath("followed_by").appendPath(userId).build();
    }

    public static Uri buildUserFollowingUri(String userId) {
        return CONTENT_URI.buildUpon().appendPath("following").appendPath(userId).build();
    }

    public static boolean isUserFollowedBy(Uri uri) {
        List<String> paths = uri.getPathSegments();
        // True for user/followed_by/{userId} from buildUserFollowedByUri; isUserFollowing does the
        // same check for following.
        return paths.size() > 1 && "followed_by".equals(paths.get(1)) && Tables.USER.equals(paths.get(0));
    }

    public static boolean isUserFollowing(Uri uri) {
        List<String> paths = uri.getPathSegments();
        return paths.size() > 1 && "following".equals(paths.get(1)) && Tables.USER.equals(paths.get(0));
    }

    public interface UserColumns {
        /**
         * The user's own id, separate from the _id row key; the URIs and References.USER_ID use
         * this column.
         */
        String USER_ID = "user_id";

        String CITY = "city";

        String BIO = "bio";

        String COMPANY = "company";

        String EMAIL_ADDRESS = "email_address";

        String FACEBOOK_USER_ID = "facebook_user_id";

        String LINKED_IN_ID = "linked_in_id";

        String FIRST_NAME = "first_name";

        String IMAGE_URL = "image_url";

        String IS_CONNECTED_FACEBOOK = "is_oauth_connected_to_facebook";

        String IS_CONNECTED_TWITTER = "is_oauth_connected_to_twitter";

        String IS_CONNECTED_LINKEDIN = "is_oauth_connected_to_linkedin";

        String IS_FOLLOWED_BY_CURRENT_USER = "is_followed_by_current_user";

        String IS_FOLLOWING_CURRENT_USER = "is_following_current_user";

        String IS_GUEST = "is_guest";

        String IS_DISABLED = "is_disabled";

        String LAST_NAME = "last_name";

        String PHONE = "phone";

        String REGISTRATION_ID = "registration_id";

        String TITLE = "title";

        String TWITTER_USER_NAME = "twitter_user_name";

        String USER_NAME = "user_name";

        String IS_COMPLETE = "is_complete";

        String WANTS_MESSAGE = "wants_message";

        String POINTS = "points";

        String RANK = "rank";

        String SCORE = "score";
    }

    public static void createTable(SQLiteDatabase db) {
        // The connection, follow and disabled flags are stored as TEXT, while IS_GUEST,
        // IS_COMPLETE, WANTS_MESSAGE, POINTS, RANK and SCORE are INTEGER. The unique key is
        // (user_id, is_complete), so one user_id can have both a row with is_complete 1 and a row
        // with 0. An insert without is_complete defaults to 1 and replaces any existing complete
        // row for that user.
        String query = "CREATE TABLE " + Tables.USER + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                "," + UserColumns.USER_ID + " TEXT NOT NULL" +
                "," + UserColumns.CITY + " TEXT" +
                "," + UserColumns.BIO + " TEXT" +
                ", " + UserColumns.COMPANY + " TEXT" +
                ", " + UserColumns.EMAIL_ADDRESS + " TEXT" +
                ", " + UserColumns.FACEBOOK_USER_ID + " TEXT" +
                ", " + UserColumns.LINKED_IN_ID + " TEXT" +
                ", " + UserColumns.FIRST_NAME + " TEXT" +
                ", " + UserColumns.IMAGE_URL + " TEXT" +
                ", " + UserColumns.IS_CONNECTED_FACEBOOK + " TEXT" +
                ", " + UserColumns.IS_CONNECTED_TWITTER + " TEXT " +
                "," + UserColumns.IS_CONNECTED_LINKEDIN + " TEXT " +
                "," + UserColumns.IS_FOLLOWED_BY_CURRENT_USER + " TEXT " +
                "," + UserColumns.IS_FOLLOWING_CURRENT_USER + " TEXT " +
                "," + UserColumns.IS_GUEST + " INTEGER DEFAULT 0" +
                "," + UserColumns.IS_DISABLED + " TEXT" +
                ", " + UserColumns.LAST_NAME + " TEXT" +
                "," + UserColumns.PHONE + " TEXT" +
                "," + UserColumns.REGISTRATION_ID + " TEXT" +
                "," + UserColumns.TITLE + " TEXT" +
                "," + UserColumns.TWITTER_USER_NAME + " TEXT" +
                "," + UserColumns.IS_COMPLETE + " INTEGER DEFAULT 1" +//setting as a secondary condition so that concurrent db writes can't cause dupes
                ", " + UserColumns.USER_NAME + " TEXT" +
                "," + UserColumns.WANTS_MESSAGE + " INTEGER" +
                "," + UserColumns.POINTS + " INTEGER" +
                "," + UserColumns.RANK + " INTEGER" +
                "," + UserColumns.SCORE + " INTEGER" +
                ",UNIQUE (" + UserColumns.USER_ID + " ,  " + UserColumns.IS_COMPLETE + ") ON CONFLICT REPLACE)";
        db.execSQL(query);
    }

    private static void createIndex(SQLiteDatabase db) {
        // Builds a non-unique index named user_user_id on user_id. The statement has no IF NOT
        // EXISTS, so it fails if an index of that name already exists.
        String query = "CREATE INDEX  " + Tables.USER + "_user_id" + " ON " + Tables.USER + "( " + UserColumns.USER_ID + " )";
        db.execSQL(query);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.USER);
    }
}
