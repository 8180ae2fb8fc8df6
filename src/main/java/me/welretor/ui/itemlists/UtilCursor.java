/*
 * Declares the column lists that SQLite queries select and the matching int positions for reading
 * those columns back from a Cursor. It also has helpers that inspect the current row of a cursor
 * built from the item columns, and a lookup of a list's sort order. Each interface pairs a
 * PROJECTION array with constants that must equal each column's position in that array, because
 * cursor column i is projection entry i. The cursor helpers read columns by those fixed
 * IItemsQuery positions, so they are only meaningful on cursors built from that projection.
 * getSortOrder opens its own database handle per call and maps the stored integer onto
 * ListSortOrder by ordinal.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import me.welretor.api.model.v2.ListSortOrder;
import me.welretor.provider.DataBaseHelper;

/**
 * Static holder with no instance state; everything is reached through the class name.
 */
public class UtilCursor {
	
	/**
	 * If a column is inserted or removed in PROJECTION, every later constant must shift by one, or
	 * reads such as hasTimigs will land on the wrong column.
	 */
	public interface IItemsQuery {
		/**
		 * The cursor returns columns in this order, so entry 20, "items.start_date", is read with
		 * START_DATE = 20.
		 */
		String PROJECTION[] = { "items._id",
				"items.id",
				"items.description",
				"items.image_url",
				"items.name",
				"items.list_id",
				"items.user_fav",
				"items.average_rating",
				"items.city",
				"items.state",
				"items.longitude",
				"items.latitude",
				"items.distance",
				"items.location",
				"items.current_user_rating",
				"items.display_order",
				"items.complete",
				"items.can_message",
				"items.can_request_information",
				"items.has_requested_information",
				"items.start_date",
				"items.end_date",
				"items.session_track_ids",
				"items.filter_ids",
				"items.survey_ids",
				"items.summary",
				"items.booth_identifier" };

		/**
		 * Positions are zero-based: "items._id" is the first entry, so it is 0, and
		 * "items.booth_identifier", the 27th entry, is 26.
		 */
		int _ID = 0;
		int ID = 1;
		int DESCRIPTION = 2;
		int IMAGE_URL = 3;
		int NAME = 4;
		int LIST_ID = 5;
		int USER_FAV = 6;
		int AVERAGE_RATING = 7;
		int CITY = 8;
		int STATE = 9;
		int LONGITUDE = 10;
		int LATITUDE = 11;
		int DISTANCE = 12;
		int LOCATION = 13;
		int CURRENT_USER_RATING = 14;
		int DISPLAY_ORDER = 15;
		int COMPLETE = 16;
		int CAN_MESSAGE = 17;
		int CAN_REQUEST_INFORMATION = 18;
		int HAS_REQUESTED_INFORMATION = 19;
		int START_DATE = 20;
		int END_DATE = 21;
		int SESSION_TRACK_IDS = 22;
		int FILTER_IDS = 23;
		int SURVEY_IDS = 24;
		int SUMMARY = 25;
		int BOOTH_IDENTIFIER = 26;
	}

	/**
	 * Its positions differ from IItemsQuery even for shared columns (NAME is 3 here but 4 there),
	 * so constants from the two interfaces can't be mixed on one cursor.
	 */
	public interface IAgendaQuery {
		/**
		 * group_concat is an SQLite aggregate that joins the values into one comma-separated
		 * string, so the query using this list collapses rows per group instead of returning one
		 * row per filter.
		 */
		String PROJECTION[] = { "items._id",
				"items.id",
				"items.list_id",
				"items.name",
				"items.description",
				"items.image_url",
				"items.start_date",
				"items.end_date",
				"items.display_order",
				"group_concat(filter.color)",
				"items.summary" };

		int _ID = 0;
		int ITEM_ID = 1;
		int LIST_ID = 2;
		int NAME = 3;
		int DESCRIPTION = 4;
		int IMAGE_URL = 5;
		int ITEM_START_TIME = 6;
		int ITEM_END_TIME = 7;
		int DISPLAY_ORDER = 8;
		/**
		 * Reads the single concatenated colour string from group_concat, not a separate column per
		 * colour.
		 */
		int COLORS = 9;
		int SUMMARY = 10;
	}

	/**
	 * Only _id carries a table prefix; the other names are unqualified and must not clash with a
	 * joined table's columns.
	 */
	public interface IListQuery {
		String PROJECTION[] = { "list._id",
				"list_id", "name", "description",
				"type", "sort", "image_url" };

		int _ID = 0;
		int LIST_ID = 1;
		int NAME = 2;
		int DESCRIPTION = 3;
		int TYPE = 4;
		int SORT = 5;
		int IMAGE_URL = 6;
	}

	public interface IFileQuery {
		String PROJECTION[] = { "file._id",
				"file_id", "file_name", "file_url",
				"file_display_order", "file_list_id" };

		int _ID = 0;
		int FILE_ID = 1;
		int NAME = 2;
		int URL = 3;
		int DISPLAY_ORDER = 4;
		int LIST_ID = 5;
	}

	public interface IItemFileQuery {
		String PROJECTION[] = { "item_file._id",
				"item_file_id", "item_file_name", "item_file_url",
				"item_file_display_order", "item_file_item_id" };

		int _ID = 0;
		int ITEM_FILE_ID = 1;
		int NAME = 2;
		int URL = 3;
		int DISPLAY_ORDER = 4;
		int ITEM_ID = 5;
	}

	/**
	 * Column order here is session id first, then the user's names, so FIRST_NAME is 2 and USER_ID
	 * is 4.
	 */
	public interface IShowupQuery {
		String PROJECTION[] = { "showups._id",
				"session_id", "user_first_name",
				"user_last_name", "user_id",
				"user_image_url" };
		int _ID = 0;
		int SESSION_ID = 1;
		int FIRST_NAME = 2;
		int LAST_NAME = 3;
		int USER_ID = 4;
		int USER_IMAGE_URL = 5;
	}

	/**
	 * Reads the same user table as IUserDetailsQuery but with fewer columns, so the positions
	 * differ (COMPANY is 2 here and 4 there).
	 */
	public interface IUserQuery {
		String PROJECTION[] = { "user._id",
				"user.user_id", "company", "first_name",
				"image_url", "last_name",
				"title", "user_name",
				"wants_message", "score" };
		int _ID = 0;
		int USER_ID = 1;
		int COMPANY = 2;
		int FIRST_NAME = 3;
		int IMAGE_URL = 4;
		int LAST_NAME = 5;
		int TITLE = 6;
		int USER_NAME = 7;
		int WANTS_MESSAGE = 8;
		int SCORE = 9;
	}

	public interface IUserDetailsQuery {
		String PROJECTION[] = { "user._id",
				"user.user_id", "city", "bio",
				"company", "email_address",
				"facebook_user_id", "first_name",
				"image_url",
				"is_oauth_connected_to_facebook",
				"is_oauth_connected_to_twitter",
				"is_oauth_connected_to_linkedin",
				"is_disabled", "last_name",
				"phone", "registration_id",
				"title", "twitter_user_name",
				"user_name", "wants_message",
				"is_followed_by_current_user",
				"is_following_current_user",
				"linked_in_id", "score"};

		int _ID = 0;
		int USER_ID = 1;
		int CITY = 2;
		int BIO = 3;
		int COMPANY = 4;
		int EMAIL_ADDRESS = 5;
		int FACEBOOK_USER_ID = 6;
		int FIRST_NAME = 7;
		int IMAGE_URL = 8;
		int IS_CONNECTED_FACEBOOK = 9;
		int IS_CONNECTED_TWITTER = 10;
		int IS_CONNECTED_LINKEDIN = 11;
		int IS_DISABLED = 12;
		int LAST_NAME = 13;
		int PHONE = 14;
		int REGISTRATION_ID = 15;
		int TITLE = 16;
		int TWITTER_USER_NAME = 17;
		int USER_NAME = 18;
		int WANTS_MESSAGE = 19;
		int IS_FOLLOWED_BY_CURRENT_USER = 20;
		int IS_FOLLOWING_CURRENT_USER = 21;
		int LINKED_IN_ID = 22;
		int SCORE = 23;
	}

	/**
	 * The trailing comma in the initializer is allowed by Java and adds no element, so the array
	 * has five entries, 0 to 4.
	 */
	public interface IItemRelationshipQuery {
		String PROJECTION[] = { "items._id",
				"items.id", "items.name", "items.image_url",
				"item_relationship.item_relationship_type", };

		int _ID = 0;
		int ITEM_ID = 1;
		int NAME = 2;
		int IMAGE_URL = 3;
		int ITEM_RELATIONSHIP = 4;
	}

	/**
	 * The first 25 entries come from the activity table and the last six from the joined user
	 * table.
	 */
	public interface IActivityQuery {
		String PROJECTION[] = { "activity._id",
				"activity.activity_id",
				"activity.call_to_action",
				"activity.checkin_associations",
				"activity.comments",
				"activity.created",
				"activity.images",
				"activity.likes",
				"activity.mapping_id",
				"activity.source_user_id",
				"activity.target_description",
				"activity.target_id",
				"activity.target_image_url",
				"activity.target_name",
				"activity.target_data_type",
				"activity.target_fact",
				"activity.target_fact_type",
				"activity.target_item_type",
				"activity.type",
				"activity.verb",
				"activity.activity_context",
				"activity.notes",
				"activity.activity_group_id",
				"activity.has_user_performed_current_action",
				"activity.is_promoted",

				// Columns of the joined user table
				"user.user_id",
				"user.first_name",
				"user.image_url",
				"user.last_name",
				"user.is_followed_by_current_user",
				"user.is_following_current_user", };

		int _ID = 0;
		int ACTIVITY_ID = 1;
		int CALL_TO_ACTION = 2;
		int CHECKIN_ASSOCIATIONS = 3;
		int COMMENTS = 4;
		int CREATED = 5;
		int IMAGES = 6;
		int LIKES = 7;
		int MAPPING_ID = 8;
		int SOURCE_USER_ID = 9;
		int TARGET_DESCRIPTION = 10;
		int TARGET_ID = 11;
		int TARGET_IMAGE_URL = 12;
		int TARGET_NAME = 13;
		int TARGET_DATA_TYPE = 14;
		int TARGET_FACT = 15;
		int TARGET_FACT_TYPE = 16;
		int TARGET_ITEM_TYPE = 17;
		int TYPE = 18;
		int VERB = 19;
		int ACTIVITY_CONTEXT = 20;
		int NOTES = 21;
		int ACTIVITY_GROUP_ID = 22;
		int HAS_USER_PERFORMED_CURRENT_ACTION = 23;
		int IS_PROMOTED = 24;

		// Columns of the joined user table
		int USER_ID = 25;
		/**
		 * The joined user columns keep counting from USER_ID = 25, so user.first_name, the 27th
		 * entry, is 26.
		 */
		int USER_FIRST_NAME = 26;
		int USER_IMAGE_URL = 27;
		int USER_LAST_NAME = 28;
		int USER_IS_FOLLOWED_BY_CURRENT_USER = 29;
		int USER_IS_FOLLOWING_CURRENT_USER = 30;

	}

	public interface IActivityGroupsQuery {
		String PROJECTION[] = { "activity_group._id",
				"activity_group.activity_group_id",
				"activity_group.activities", "activity_group.type",
				"activity_group.verb", "activity_group.updated",
				"activity_group.number_activity_grouped",
				"activity_group.activity_type", };

		int _ID = 0;
		int ACTIVITY_GROUP_ID = 1;
		int ACTIVITIES = 2;
		int TYPE = 3;
		int VERB = 4;
		int UPDATED = 5;
		int NUMBER_ACTIVITY_GROUPED = 6;
		int ACTIVITY_TYPE = 7;
	}

	/**
	 * These names are unqualified, so this list only works on a query where _id and the group
	 * columns are unambiguous.
	 */
	public interface IGroupsQuery {
		String PROJECTION[] = { "_id",
				"group_id", "group_name", };

		int _ID = 0;
		int GROUP_ID = 1;
		int GROUP_NAME = 2;
	}

	/**
	 * Mixes two tables: COMPLETED (2) and STARTED (3) read survey_reference columns, and the rest
	 * read surveys.
	 */
	public interface ISurveysQuery {
		String PROJECTION[] = { "surveys._id",
				"surveys.application_id",
				"survey_reference.complete",
				"survey_reference.started",
				"surveys.survey_id",
				"surveys.updated",
				"surveys.name",
				"surveys.description",
				"surveys.item_id" };

		int _ID = 0;
		int APPLICATION_ID = 1;
		int COMPLETED = 2;
		int STARTED = 3;
		int SURVEY_ID = 4;
		int UPDATED = 5;
		int NAME = 6;
		int DESCRIPTION = 7;
		int ITEM_ID = 8;
	}

	/**
	 * MIN_SELECTIONS and MAX_SELECTIONS sit at 8 and 9, after UPDATED, in the same order as the
	 * array.
	 */
	public interface ISurveyQuestionsQuery {
		String PROJECTION[] = {
				"survey_questions._id",
				"survey_questions.description",
				"survey_questions.name",
				"survey_questions.options",
				"survey_questions.question_id",
				"survey_questions.survey_id",
				"survey_questions.type",
				"survey_questions.updated",
				"survey_questions.min_selections",
				"survey_questions.max_selections",
				"survey_questions.points"
		};

		int _ID = 0;
		int DESCRIPTION = 1;
		int NAME = 2;
		int OPTIONS = 3;
		int QUESTION_ID = 4;
		int SURVEY_ID = 5;
		int TYPE = 6;
		int UPDATED = 7;
		int MIN_SELECTIONS = 8;
		int MAX_SELECTIONS = 9;
		int POINTS = 10;
	}

	/**
	 * Joins three tables: 0 to 7 come from item_ratings, 8 to 11 from items and 12 to 32 from
	 * user. The ITEM_ and USER_ prefixes mark the joined parts.
	 */
	public interface IItemRatingsQuery {
		String PROJECTION[] = {
				"item_ratings._id",
				"item_ratings.comments",
				"item_ratings.updated",
				"item_ratings.is_disabled",
				"item_ratings.item_id",
				"item_ratings.rating",
				"item_ratings.rating_id",
				"item_ratings.user_id",

				"items.list_id",
				"items.image_url",
				"items.name",
				"items.description",

				"user.user_name",
				"user.first_name",
				"user.last_name",
				"user.is_disabled",
				"user.image_url",
				"user.email_address",
				"user.wants_message",
				"user.title",
				"user.company",
				"user.phone",
				"user.city",
				"user.facebook_user_id",
				"user.twitter_user_name",
				"user.is_oauth_connected_to_facebook",
				"user.is_oauth_connected_to_linkedin",
				"user.is_oauth_connected_to_twitter",
				"user.bio",
				"user.registration_id",
				"user.points",
				"user.rank",
				"user.linked_in_id",
		};

		int _ID = 0;
		int COMMENTS = 1;
		/**
		 * CREATED reads position 2, which is "item_ratings.updated" in PROJECTION.
		 */
		int CREATED = 2;
		int IS_DISABLED = 3;
		int ITEM_ID = 4;
		int RATING = 5;
		int RATING_ID = 6;
		int USER_ID = 7;

		/**
		 * ITEM_TOPIC_ID reads position 8, which is "items.list_id".
		 */
		int ITEM_TOPIC_ID = 8;
		int ITEM_IMAGE_URL = 9;
		int ITEM_NAME = 10;
		int ITEM_DESCRIPTION = 11;

		int USER_USER_NAME = 12;
		int USER_FIRST_NAME = 13;
		int USER_LAST_NAME = 14;
		int USER_IS_DISABLED = 15;
		int USER_IMAGE_URL = 16;
		int USER_EMAIL_ADDRESS = 17;
		int USER_WANTS_MESSAGE = 18;
		int USER_TITLE = 19;
		int USER_COMPANY = 20;
		int USER_PHONE = 21;
		int USER_CITY = 22;
		int USER_FACEBOOK_USER_ID = 23;
		int USER_TWITTER_USER_NAME = 24;
		int USER_IS_CONNECTED_FACEBOOK = 25;
		int USER_IS_CONNECTED_LINKEDIN = 26;
		int USER_IS_CONNECTED_TWITTER = 27;
		int USER_BIO = 28;
		int USER_REGISTRATION_ID = 29;
		int USER_POINTS = 30;
		int USER_RANK = 31;
		int USER_LINKED_IN_ID = 32;
	}

	/**
	 * All eight columns come from the filter table, and COLOR is the last entry at 7.
	 */
	public interface IFilterQuery {
		String PROJECTION[] = { "filter._id",
				"filter.filter_id",
				"filter.filter_group_id",
				"filter.filter_name",

				"filter.filter_group_name",

				"filter.list_id",
				"filter.filer_is_applied",

				"filter.color", };

		int _ID = 0;
		int FILTER_ID = 1;
		int FILTER_GROUP_ID = 2;
		int FILTER_NAME = 3;

		int FILTER_GROUP_NAME = 4;

		int LIST_ID = 5;
		int IS_APPLIED = 6;

		int COLOR = 7;

	}

	/**
	 * There is no _id column here, so positions start with filter_group_id at 0.
	 */
	public interface IFilterGroupQuery {
		String PROJECTION[] = {
				"filter.filter_group_id",
				"filter.filter_group_name",
				"filter.filter_group_type",
				"filter.list_id", };

		int FILTER_GROUP_ID = 0;
		int FILTER_GROUP_NAME = 1;
		int FILTER_GROUP_TYPE = 2;
		int FILTER_LIST_ID = 3;
	}

	/**
	 * The "as _id" alias gives the cursor a column named _id, the name Android's CursorAdapter
	 * looks for. Count(item_id) is an aggregate, so the query needs grouping by filter to get one
	 * count per filter.
	 */
	public interface IFilterGroupItemCountQuery {
		String PROJECTION[] = {
				"filter.filter_name",
				"filter.filter_id as _id ",

				// Number of items per filter
				"Count(item_id)",

		};

		/**
		 * FILTER_ID is 1 and reads the aliased _id column, not a column named filter_id.
		 */
		int FILTER_NAME = 0;
		int FILTER_ID = 1;

		int FILTER_ITEM_COUNT = 2;
	}

	/**
	 * Notification columns come first and the joined user's name and image are at 9 to 11. UPDATED
	 * is the last entry, at 12.
	 */
	public interface INotificationQuery {
		String PROJECTION[] = { "notifications._id",
				"notifications.notification_id",
				"notifications.notification_title",
				"notifications.notification_description",
				"notifications.notification_type",
				"notifications.notification_source_id",
				"notifications.notification_target_id",
				"notifications.notification_is_hidden",
				"notifications.notification_route",
				"user.first_name",
				"user.last_name",
				"user.image_url",
				"notifications.notification_updated", };

		int _ID = 0;
		int NOTIFICATION_ID = 1;
		int TITLE = 2;
		int DESCRIPTION = 3;
		int TYPE = 4;
		/**
		 * USER_ID reads position 5, which is "notifications.notification_source_id".
		 */
		int USER_ID = 5;
		int TARGET_ID = 6;
		int IS_HIDDEN = 7;
		int ROUTE = 8;
		int FIRST_NAME = 9;
		int LAST_NAME = 10;
		int USER_IMAGE_URL = 11;
		int UPDATED = 12;
	}

	/**
	 * The constant names shorten some columns: IS_SYNCED reads lead_synced and TRY_NEXT reads
	 * lead_try_next_time.
	 */
	public interface ILeadsQuery {
		String PROJECTION[] = {
				"lead._id",
				"lead.lead_first_name",
				"lead.lead_last_name",
				"lead.lead_updated",
				"lead.lead_id",
				"lead.lead_identifer",
				"lead.lead_synced",
				"lead.lead_image_url",
				"lead.lead_title",
				"lead.lead_user_id",
				"lead.lead_notes",
				"lead.lead_email",
				"lead.lead_scanned_data",
				"lead.lead_is_syncing",
				"lead.lead_temp_id",
				"lead.lead_scanned_at",
				"lead.lead_try_next_time",
				"lead.lead_scan_type",
				"lead.lead_source",
				"lead.lead_sync_retries",
				"lead.lead_company",
		};
		int _ID = 0;
		int FIRST_NAME = 1;
		int LAST_NAME = 2;
		int UPDATED = 3;
		int LEAD_ID = 4;
		int IDENTIFIER = 5;
		int IS_SYNCED = 6;
		int IMAGE_URL = 7;
		int TITLE = 8;
		int LEAD_USER_ID = 9;
		int NOTES = 10;
		int EMAIL = 11;
		int SCANNED_DATA = 12;
		int IS_SYNCING = 13;
		int TEMP_ID = 14;
		int SCANNED_AT = 15;
		int TRY_NEXT = 16;
		int LEAD_SCANTYPE = 17;
		int LEAD_SOURCE = 18;
		int LEAD_SYNC_RETRIES = 19;
		int LEAD_COMPANY = 20;
	}

	public interface IUserSyncQuery {

		String PROJECTION[] = {
				"user_sync._id",
				"user_sync.type",
				"user_sync.action_id",
				"user_sync.mapping_id",
				"user_sync.metadata", };
		int _ID = 0;
		int TYPE = 1;
		int ACTION_ID = 2;
		int MAPPING_ID = 3;
		int METADATA = 4;
	}

	/**
	 * Combines a search table with joined user and items columns. SECTION at 9 sits between the
	 * user title and the item name, following the array order.
	 */
	public interface IGlobalSearchQuery {
		String PROJECTION[] = { "global_search_table._id",
				"global_search_table.global_search_type",
				"global_search_table.global_search_user_id",
				"global_search_table.global_search_item_id",
				"user.company",
				"user.first_name",
				"user.image_url",
				"user.last_name",
				"user.title", "global_search_table.global_search_section",
				"items.name",
				"items.summary",
				"items.start_date",
				"items.end_date",
		};
		int _ID = 0;
		int TYPE = 1;
		int USER_ID = 2;
		int ITEM_ID = 3;
		int COMPANY = 4;
		int FIRST_NAME = 5;
		int IMAGE_URL = 6;
		int LAST_NAME = 7;
		int TITLE = 8;
		int SECTION = 9;
		int ITEM_NAME = 10;
		int SUMMARY = 11;
		int START_DATE = 12;
		int END_DATE = 13;
	}

	/**
	 * These are string values, not column positions, and are unrelated to any PROJECTION.
	 */
	public interface ICheckinConstants {
		String LOCAL = "local";
		String GLOBAL = "global";
		String USER = "user";
		String FRIEND = "friend";
	}

	public interface IGroupConstants {
		String YOUR_MATCHES = "Your Matches";
		String ALL = "All";
	}

	/**
	 * Reads END_DATE (21) and START_DATE (20) by IItemsQuery position. It returns true only when
	 * both are non-zero: start 0 and end 5 gives false. Any exception while reading, for example a
	 * position past the cursor's column count, also gives false.
	 */
	public static boolean hasTimigs(Cursor cur) {
		try {
			long end = cur.getLong(UtilCursor.IItemsQuery.END_DATE);
			long start = cur.getLong(UtilCursor.IItemsQuery.START_DATE);
			if (end != 0 && start != 0) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Any non-zero DISPLAY_ORDER (15) counts, including negative values: -1 gives true and 0 gives
	 * false. A read exception gives false.
	 */
	public static boolean hasDisplayOrder(Cursor cur) {
		try {
			int order = cur.getInt(UtilCursor.IItemsQuery.DISPLAY_ORDER);
			if (order != 0) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Has no try block, so unlike hasTimigs a failed read throws to the caller. Any non-null
	 * value, including empty text, gives true.
	 */
	public static boolean hasSummary(Cursor cur) {
		String summary = cur.getString(UtilCursor.IItemsQuery.SUMMARY);
		if (summary != null)
			return true;

		return false;
	}

	/**
	 * Checks position 2, "items.description", under the same non-null rule as hasSummary, and
	 * likewise lets read errors propagate.
	 */
	public static boolean hasDescription(Cursor cur) {
		String description = cur.getString(UtilCursor.IItemsQuery.DESCRIPTION);
		if (description != null)
			return true;
		return false;
	}

	/**
	 * Returns false for every cursor; the argument is never read.
	 */
	public static boolean hasSubjectDescription(Cursor cur) {
		return false;
	}

	/**
	 * Only exactly 1 maps to true, so 0, 2 and -1 all give false.
	 */
	public static boolean getBoolanFromInt(int val) {
		if (val == 1)
			return true;

		return false;
	}

	/**
	 * Looks up the sort integer stored for the list whose list_id equals topicID and converts it
	 * to ListSortOrder by ordinal. For example, a stored 2 returns ListSortOrder.values()[2]. A
	 * missing row or an out-of-range value returns UNKNOWN. Each call builds a new DataBaseHelper
	 * from the given context.
	 */
	public static ListSortOrder getSortOrder(String topicID, Context mContext) {
	
		DataBaseHelper databaseHelper = new DataBaseHelper(mContext);
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// The ? placeholder binds topicID as a query argument, so its text is not spliced into the
		// SQL.
		Cursor c = db.query("list", new String[]{"sort"}, "list_id = ?", new String[] { topicID }, null, null, null);

		// moveToFirst is false when no list matches. If several rows match, only the first is
		// read.
		if(c.moveToFirst()){
			int sort = c.getInt(c.getColumnIndex("sort"));
			// The upper bound check sends a stored value equal to or above the enum's size to
			// UNKNOWN instead of indexing past the values array.
			if(sort < ListSortOrder.values().length){
				// The cursor must be closed here because this early return skips the close further
				// down.
				c.close();
				return ListSortOrder.values()[sort];
			}
			
		}
		// Closes the cursor on the paths that fall through: no matching row, or a sort value that
		// is too large.
		if (c != null) 
			c.close();
		
		return ListSortOrder.UNKNOWN;

	}
}
