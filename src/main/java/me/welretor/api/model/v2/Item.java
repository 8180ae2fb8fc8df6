/*
 * Gives one list entry three forms: fields filled from the server, an object read back from a
 * cursor over one of two projections, and the items row plus filter and survey reference rows
 * built for a batch. Dates are stored as epoch milliseconds with 0 for none, and id lists as comma
 * joined strings that are split again on read; the private helpers keep both round trips matched.
 * equals compares every field while hashCode uses only the id, which equal items always share.
 */
package me.welretor.api.model.v2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import me.welretor.api.model.AverageRating;
import me.welretor.api.model.ObjectUtils;
import me.welretor.cache.UserContextCache;
import me.welretor.db.tables.FilterReferencesTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.SurveyReferenceTable;
import me.welretor.provider.DDProvider;

import org.apache.commons.lang.StringUtils;

/**
 * An entry of a list (a session, an exhibitor, a speaker...). Stored in the items table;
 * its filters and surveys are stored as filter_reference / survey_reference rows.
 */
public class Item extends BaseModel {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private String imageUrl;
	private String listId;
	private String listName;
	private AverageRating averageRating;
	private String city;
	private String state;
	private String longitude;
	private String latitude;
	private String distance;
	private String location;
	private int currentUserRating;
	private int displayOrder;
	private boolean canMessage;
	private boolean canRequestInformation;
	private boolean hasRequestedInformation;
	private Date startDate;
	private Date endDate;
	private List<String> sessionTrackIds;
	private List<String> filterIds;
	private List<String> surveyIds;
	private String boothIdentifier;
	private String summary;

	/** Comma separated filter colours; only read from the agenda projection. */
	private String colors;

	public Item() {
	}

	/**
	 * Reads the row the cursor is positioned on.
	 *
	 * @param cursor a cursor over UtilCursor.IAgendaQuery.PROJECTION (isAgendaProjection true)
	 *        or UtilCursor.IItemsQuery.PROJECTION (isAgendaProjection false)
	 */
	public Item(Cursor cursor, boolean isAgendaProjection) {
		// The two projections order their columns differently, so the flag must match the cursor's
		// projection or fields are read from the wrong columns. Column 0 is not read in either
		// branch.
		if (isAgendaProjection) {
			this.id = cursor.getString(1);
			this.listId = cursor.getString(2);
			this.name = cursor.getString(3);
			this.description = cursor.getString(4);
			this.imageUrl = cursor.getString(5);
			this.startDate = toDate(cursor.getLong(6));
			this.endDate = toDate(cursor.getLong(7));
			this.displayOrder = cursor.getInt(8);
			this.colors = cursor.getString(9);
			// In the agenda branch ratings, location, flags and id lists stay at their defaults;
			// only the colours column is read here.
			this.summary = cursor.getString(10);
		} else {
			this.id = cursor.getString(1);
			this.description = cursor.getString(2);
			this.imageUrl = cursor.getString(3);
			this.name = cursor.getString(4);
			this.listId = cursor.getString(5);
			// Only the rate is restored from the stored float; the rest of the rating object keeps
			// its defaults.
			this.averageRating = new AverageRating();
			this.averageRating.setAverageRatingRate(cursor.getFloat(7));
			this.city = cursor.getString(8);
			this.state = cursor.getString(9);
			this.longitude = cursor.getString(10);
			this.latitude = cursor.getString(11);
			this.distance = cursor.getString(12);
			this.location = cursor.getString(13);
			this.currentUserRating = cursor.getInt(14);
			this.displayOrder = cursor.getInt(15);
			// Flags are stored as integers; any non-zero value reads as true. Columns 6 and 16 are
			// skipped in this branch.
			this.canMessage = cursor.getInt(17) != 0;
			this.canRequestInformation = cursor.getInt(18) != 0;
			this.hasRequestedInformation = cursor.getInt(19) != 0;
			this.startDate = toDate(cursor.getLong(20));
			this.endDate = toDate(cursor.getLong(21));
			// A blank column yields an empty, modifiable list rather than null.
			this.sessionTrackIds = splitIds(cursor.getString(22));
			this.filterIds = splitIds(cursor.getString(23));
			this.surveyIds = splitIds(cursor.getString(24));
			this.summary = cursor.getString(25);
			this.boothIdentifier = cursor.getString(26);
		}
	}

	/* 0 in the date columns means "no timing" */
	private static Date toDate(long ms) {
		// Inverse of toMs: 0 becomes null and anything else a Date, so a missing date survives the
		// round trip.
		return ms == 0 ? null : new Date(ms);
	}

	private static long toMs(Date date) {
		// Null becomes 0, which toDate reads back as null.
		return date == null ? 0 : date.getTime();
	}

	private static List<String> splitIds(String csv) {
		// Null, empty and whitespace-only strings all give an empty list.
		if (StringUtils.isBlank(csv)) {
			return new ArrayList<String>();
		}
		// StringUtils.split drops empty tokens, so "a,,b" gives [a, b]; copying into an ArrayList
		// makes the list resizable, which Arrays.asList alone is not.
		return new ArrayList<String>(Arrays.asList(StringUtils.split(csv, ",")));
	}

	private static String joinIds(List<String> ids) {
		// A null list is stored as null, an empty list as the empty string; on read both come back
		// as an empty list.
		return ids == null ? null : StringUtils.join(ids, ",");
	}

	/* ------------------- Getters and Setters ------------------ */

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getListId() {
		return listId;
	}

	public String getLocation() {
		return location;
	}

	public String getColors() {
		return colors;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public List<String> getSurveyIds() {
		// Created lazily and kept in the field, so hasSurveys never meets null; after this call a
		// later getContentValues stores the empty string instead of null.
		if (surveyIds == null) {
			surveyIds = new ArrayList<String>();
		}
		return surveyIds;
	}

	public boolean isCanMessage() {
		return canMessage;
	}

	public boolean isCanRequestInformation() {
		return canRequestInformation;
	}

	public boolean isHasRequestedInformation() {
		return hasRequestedInformation;
	}

	public void setHasRequestedInformation(boolean hasRequestedInformation) {
		this.hasRequestedInformation = hasRequestedInformation;
	}

	/* ------------------- Other Methods ------------------ */

	/** Both a start and an end date are known (as UtilCursor.hasTimigs on a cursor). */
	public boolean hasItemTimings() {
		// Both dates are needed; one alone counts as no timings.
		return startDate != null && endDate != null;
	}

	public boolean hasSurveys() {
		return !getSurveyIds().isEmpty();
	}

	public boolean hasLocation() {
		// Blank, whitespace-only and null locations all count as none.
		return StringUtils.isNotBlank(location);
	}

	/**
	 * The items row. user_fav mirrors the current user's favourites held by UserContextCache.
	 *
	 * @param complete whether the item holds its full details (the complete column)
	 */
	public ContentValues getContentValues(boolean complete) {
		ContentValues cv = new ContentValues();
		cv.put("id", getId());
		cv.put("description", description);
		cv.put("image_url", imageUrl);
		cv.put("name", name);
		cv.put("list_id", listId);
		// Taken from the cache when the row is built, not from this object, so the row shows the
		// user's favourite state at write time.
		cv.put("user_fav", UserContextCache.getInstance().isFavorite(getId()));
		// Without an average rating the column is set to 0.
		cv.put("average_rating", averageRating != null ? averageRating.getAverageRatingRate() : 0f);
		cv.put("city", city);
		cv.put("state", state);
		cv.put("longitude", longitude);
		cv.put("latitude", latitude);
		cv.put("distance", distance);
		cv.put("location", location);
		cv.put("current_user_rating", currentUserRating);
		cv.put("display_order", displayOrder);
		// The batch passes true here.
		cv.put("complete", complete);
		cv.put("can_message", canMessage);
		cv.put("can_request_information", canRequestInformation);
		cv.put("has_requested_information", hasRequestedInformation);
		// Missing dates are written as 0, the value toDate reads as none.
		cv.put("start_date", toMs(startDate));
		cv.put("end_date", toMs(endDate));
		cv.put("list_name", listName);
		cv.put("session_track_ids", joinIds(sessionTrackIds));
		cv.put("booth_identifier", boothIdentifier);
		cv.put("summary", summary);
		cv.put("filter_ids", joinIds(filterIds));
		cv.put("survey_ids", joinIds(surveyIds));
		return cv;
	}

	/**
	 * The data dump batch: the item row with a filter_reference row per filter and a
	 * survey_reference row per survey, or the delete of the item when it is disabled.
	 */
	@Override
	public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		// A disabled item yields only the delete; no insert or reference rows are added.
		if (isDisabled()) {
			batch.add(ContentProviderOperation.newDelete(ItemTable.buildItemUri(getId())).build());
		} else {
			batch.add(ContentProviderOperation.newInsert(ItemTable.CONTENT_URI)
					.withValues(getContentValues(true)).build());
			// Each filter id adds one reference row and each survey id another, so an item with
			// two filters and one survey gives four operations; null lists add none.
			if (filterIds != null) {
				for (String filterId : filterIds) {
					batch.add(ContentProviderOperation.newInsert(FilterReferencesTable.CONTENT_URI)
							.withValues(DDProvider.getContentValuesForFilterReference(getId(), filterId, listId)).build());
				}
			}
			if (surveyIds != null) {
				for (String surveyId : surveyIds) {
					batch.add(ContentProviderOperation.newInsert(SurveyReferenceTable.CONTENT_URI)
							.withValues(DDProvider.getContentValuesForSurveyReference(surveyId, getId(), false, false)).build());
				}
			}
		}
		return batch;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Item item = (Item) obj;
		// Every field, colours included, must match; two items with the same id but different
		// names are unequal, yet they share a hash code, which the hash contract allows.
		return ObjectUtils.isEqual(id, item.id)
				&& ObjectUtils.isEqual(name, item.name)
				&& ObjectUtils.isEqual(description, item.description)
				&& ObjectUtils.isEqual(imageUrl, item.imageUrl)
				&& ObjectUtils.isEqual(listId, item.listId)
				&& ObjectUtils.isEqual((Object) averageRating, item.averageRating)
				&& ObjectUtils.isEqual(city, item.city)
				&& ObjectUtils.isEqual(state, item.state)
				&& ObjectUtils.isEqual(longitude, item.longitude)
				&& ObjectUtils.isEqual(latitude, item.latitude)
				&& ObjectUtils.isEqual(distance, item.distance)
				&& ObjectUtils.isEqual(location, item.location)
				&& currentUserRating == item.currentUserRating
				&& displayOrder == item.displayOrder
				&& canMessage == item.canMessage
				&& canRequestInformation == item.canRequestInformation
				&& hasRequestedInformation == item.hasRequestedInformation
				&& ObjectUtils.isEqual((Object) startDate, item.startDate)
				&& ObjectUtils.isEqual((Object) endDate, item.endDate)
				&& ObjectUtils.isEqual((Object) sessionTrackIds, item.sessionTrackIds)
				&& ObjectUtils.isEqual((Object) filterIds, item.filterIds)
				&& ObjectUtils.isEqual((Object) surveyIds, item.surveyIds)
				&& ObjectUtils.isEqual(boothIdentifier, item.boothIdentifier)
				&& ObjectUtils.isEqual(summary, item.summary)
				&& ObjectUtils.isEqual(colors, item.colors);
	}

	@Override
	public int hashCode() {
		// Uses only the id, which equal items always share, so equal items hash alike; a null id
		// hashes to 0.
		return id == null ? 0 : id.hashCode();
	}
}
