/*
 * Converts API model objects into lists of ContentProviderOperation for a later batch apply; none
 * of the methods applies them. Each parse method builds one or more inserts per object from that
 * model's content values and returns a new list for the caller to combine or apply. Some lists
 * begin with deletes that clear whole tables, so the deletes run ahead of the inserts in the same
 * batch. Only parseActivityFeedItem catches exceptions; the other methods let them propagate.
 * Several methods also mutate the models they are given, and parseItems records favorites in
 * UserContextCache while parsing.
 */
package me.welretor.cache.service;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.api.model.LeadUser;
import me.welretor.api.model.Survey;
import me.welretor.api.model.SurveyQuestion;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.v2.Item;
import me.welretor.api.model.v2.ItemRating;
import me.welretor.api.model.v2.Lead;
import me.welretor.api.model.v2.ListConfig;
import me.welretor.api.model.v2.Showup;
import me.welretor.api.model.v2.User;
import me.welretor.api.model.v2.UserGroup;
import me.welretor.cache.UserContextCache;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.db.tables.GroupTable;
import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.LeadsTable;
import me.welretor.db.tables.ListTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.db.tables.SurveyTable;
import me.welretor.db.tables.UserGroupsTable;
import me.welretor.db.tables.UserTable;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.LogUtils;

import org.apache.commons.lang.StringUtils;

public class RemoteContentHandler {

	private final static String TAG = LogUtils.getTag(RemoteContentHandler.class);

	 /**
	  * Writes null fields and uses upper camel case field names; it is used only for
	  * ActivityFeedItem content values.
	  */
	 private Gson gson = new GsonBuilder().serializeNulls().setFieldNamingPolicy( FieldNamingPolicy.UPPER_CAMEL_CASE ).create();
	
	public RemoteContentHandler() {

	}
	
	/**
	 * Yields at most two inserts: the source user, when present, and then the activity row. The
	 * item's group id may be changed along the way.
	 */
	public ArrayList<ContentProviderOperation> parseActivityFeedItem(ActivityFeedItem item) throws IOException {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		try {
			// Inserting user with values.
			if (item.getSource()!=null)
			batch.add(ContentProviderOperation.newInsert(UserTable.buildGetByUserId(item.getSource().getId()))
					.withValues(User.getContentValuesForUser(item.getSource(), false)).build());

			// A standalone item uses its own activity id as its group id; for example, activity
			// "a7" with no group is stored under group "a7".
			if (item.getActivityGroupId() == null) {
				// in the case that this item isn't a grouping of items.
				// but just an item by itself
				item.setActivityGroupId(item.getActivityId());
			}

			// Inserting activity with values.
			batch.add(ContentProviderOperation.newInsert(ActivityTable.CONTENT_URI)
					.withValues(item.getContentValues(gson)).build());
		} catch (Exception e) {
			// On any failure the exception is reported and logged, and whatever was already added
			// is returned, which can be a user insert without its activity insert.
			CrashReportUtils.reportException(e);
			Log.e(TAG, e.getMessage(), e);
		}
		return batch;
	}

	/**
	 * Overwrites every item's group id with the given one before parsing, so all items of a group
	 * share it; a null id makes each item fall back to its own activity id.
	 */
	public ArrayList<ContentProviderOperation> parseActivityFeed(List<ActivityFeedItem> activityFeed, String activityGroupId)
			throws IOException {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		for (ActivityFeedItem activity : activityFeed) {
			activity.setActivityGroupId(activityGroupId);
			batch.addAll(parseActivityFeedItem(activity));
		}
		return batch;
	}

	public ArrayList<ContentProviderOperation> parseActivityFeedGroup(List<ActivityFeedGroup> activityFeedGroup,
			Date modifiedBefore, String groupingId) throws IOException {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			
		// Only a first-page load, with no grouping id and no date, clears the group and activity
		// tables. The deletes are placed first so they run before this batch's inserts when the
		// operations are applied in order.
		if (StringUtils.isBlank(groupingId) && modifiedBefore == null) { //we are calling from the beginning
			//this wipes the activities from the table
			batch.add(ContentProviderOperation.newDelete(ActivityGroupTable.CONTENT_URI).build());
			batch.add(ContentProviderOperation.newDelete(ActivityTable.CONTENT_URI).build());
		}
		for (ActivityFeedGroup group : activityFeedGroup) {
			//Skip activity group if it is empty or the first activity is disabled
			if (group.getActivities().isEmpty() || group.getActivities().get(0).isDisabled())
				continue;
			
			// Each group row is inserted before its own activities.
			batch.add(ContentProviderOperation.newInsert(ActivityGroupTable.buildbyActivityGroupId(group.getActivityGroupId()))
					.withValues(group.getContentValues(groupingId)).build());
			// A blank group id falls back to the caller's grouping id for the activities, while
			// the group row above was still built with the group's own id.
			String groupId = group.getActivityGroupId();
			if (StringUtils.isBlank(groupId))
				groupId = groupingId;

			batch.addAll(parseActivityFeed(group.getActivities(), groupId));
			
		}
		
		return batch;
	}

	public ArrayList<ContentProviderOperation> parseList(List<ListConfig> list) throws IOException {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		for (ListConfig listconfig : list) {
			batch.add(ContentProviderOperation.newInsert(ListTable.CONTENT_URI)
					.withValues(listconfig.getContentValues()).build());
		}

		return batch;
	}

	/**
	 * For each user the order is: memberships from the user's own group list, an optional
	 * membership in groupId, the user row, then at most one connection row. When both flags are
	 * true, isFollowedBy wins.
	 */
	public ArrayList<ContentProviderOperation> parseUser(List<User> mUsers, boolean isGroupUsers, long groupId,
			boolean isFollowedBy, boolean isFollowing, String currentUserId) throws IOException {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		for (User user : mUsers) {
			if (user.getUserGroups()!=null){
				for (int userGroupId : user.getUserGroups()) {
					batch.add(ContentProviderOperation.newInsert(UserGroupsTable.CONTENT_URI)
							.withValues(UserGroup.getContentValues(user.getId(), userGroupId)).build());
				}
			}
			if (isGroupUsers) {
				batch.add(ContentProviderOperation.newInsert(UserGroupsTable.CONTENT_URI)
						.withValues(UserGroup.getContentValues(user.getId(), groupId)).build());
			}
			batch.add(ContentProviderOperation.newInsert(UserTable.CONTENT_URI)
					.withValues(User.getContentValuesForUser(user)).build());
			if (isFollowedBy) {
				batch.add(ContentProviderOperation.newInsert(UserTable.buildUserFollowedByUri(String.valueOf(currentUserId)))
					.withValues(User.getContentValuesForConnection(currentUserId, user.getId())).build());
			}else if (isFollowing) {
				// The following row passes the ids in the reverse order of the followed-by row
				// above, with the listed user first.
				batch.add(ContentProviderOperation.newInsert(UserTable.buildUserFollowingUri(String.valueOf(currentUserId)))
					.withValues(User.getContentValuesForConnection( user.getId(), currentUserId)).build());
			}
		}
		return batch;
	}

	public ArrayList<ContentProviderOperation> parseUserGroups(List<UserGroup> mUserGroups) throws IOException {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		for (UserGroup userGroup : mUserGroups) {
			batch.add(ContentProviderOperation.newInsert(GroupTable.CONTENT_URI)
					.withValues(userGroup.getContentValues()).build());
		}
		return batch;
	}

	public ArrayList<ContentProviderOperation> parseLeads(List<Lead> leads) throws IOException {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		for (Lead lead : leads) {
			// A lead's user row is added only when that user has a non-blank id; the lead row is
			// always added.
			if (lead.getLeadUser() != null && StringUtils.isNotBlank(lead.getLeadUser().getId()))
				batch.add(ContentProviderOperation.newInsert(UserTable.CONTENT_URI)
						.withValues(LeadUser.getContentValuesFoLeadrUser(lead.getLeadUser())).build());
			
			// The flags are set before the values are built, so the stored row is marked synced
			// and not syncing; the caller's Lead objects are changed too.
			lead.setSynced(true);
			lead.setSyncing(false);
			batch.add(ContentProviderOperation.newInsert(LeadsTable.CONTENT_URI)
					.withValues(Lead.getContentValuesForLead(lead)).build());
		}
		return batch;
	}

	public ArrayList<ContentProviderOperation> parseItemRatings(List<ItemRating> itemRatings, String itemId)
			throws IOException {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		for (ItemRating rating : itemRatings) {
			// Each rating is stamped with itemId before its values are built. Its source user is
			// inserted once per rating, so a user with three ratings gets three user inserts.
			rating.setItemId(itemId);
			batch.add(ContentProviderOperation.newInsert(ItemRatingsTable.CONTENT_URI)
					.withValues(rating.getContentValues()).build());
			batch.add(ContentProviderOperation.newInsert(UserTable.CONTENT_URI)
					.withValues(User.getContentValuesForUser(rating.getSource())).build());
		}
		return batch;
	}

	public ArrayList<ContentProviderOperation> parseSurveys(List<Survey> surveys) throws IOException {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
	
		//Kill old info		
		batch.add(ContentProviderOperation.newDelete(SurveyTable.CONTENT_URI).build());
		// Surveys are fully replaced: both tables are cleared even for an empty list, so an empty
		// list leaves no surveys at all.
		batch.add(ContentProviderOperation.newDelete(SurveyQuestionsTable.CONTENT_URI).build());
		
		for(Survey survey : surveys){
			batch.add(ContentProviderOperation.newInsert(SurveyTable.CONTENT_URI)
					.withValues(survey.getContentValues()).build());
			
			for(SurveyQuestion question : survey.getQuestions()){
				batch.add(ContentProviderOperation.newInsert(SurveyQuestionsTable.CONTENT_URI)
						.withValues(question.getContentValues()).build());
			}
		}
		return batch;
	}

	public ArrayList<ContentProviderOperation> parseShowups(List<Showup> showups) throws IOException {

		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		for(Showup s : showups){
			batch.add(ContentProviderOperation.newInsert(ShowupTable.CONTENT_URI).withValues(s.getContentValues()).build());
		}
		return batch;
	}

	public ArrayList<ContentProviderOperation> parseItems(List<Item> items, boolean favoriteInfo, boolean complete) {
		
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		
		for(Item i : items){
			// The complete flag is passed through to decide which values the item supplies.
			ContentValues cv = i.getContentValues(complete);
			batch.add(ContentProviderOperation.newInsert(ItemTable.CONTENT_URI).withValues(cv).build());
			
			// Favorites are recorded in the cache when the batch is built, before it is applied.
			if(favoriteInfo){
				UserContextCache.getInstance().storeFavorite(i.getId());
			}
		}
		return batch;
	}

}
