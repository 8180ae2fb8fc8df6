/*
 * Holds the lists of a user's activity received in one dump: likes, follower and following links,
 * item ratings, favorites, notifications and show-ups. getTimeForMostRecentlyModifiedObject finds
 * the latest update time across all of them. getInsertBatch turns the lists into
 * ContentProviderOperations for the sync, notification, user and show-up tables. Each action
 * becomes an insert into the sync table, or a delete when disabled, through
 * buildContentProviderOperations. Every list must be set before either method runs, since both
 * iterate the lists without null checks.
 */
package me.welretor.api.model.v2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.welretor.api.impl.base.BaseService;
import me.welretor.api.model.activityfeed.Rating;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.db.tables.UserSyncTable;
import me.welretor.db.tables.UserTable;

public class UserDump extends BaseModel {

	private static final long serialVersionUID = 1L;

	private List<LikeCheckIn> likes;
	private List<FollowLink> followers;
	private List<FollowLink> following;
	private List<ItemRating> ratings;
	private List<ItemFavorite> favorites;
	private List<Notification> notifications;
	private List<Showup> showUps;

	public List<LikeCheckIn> getLikes() {
		return likes;
	}

	public void setLikes(List<LikeCheckIn> likes) {
		this.likes = likes;
	}

	public List<FollowLink> getFollowers() {
		return followers;
	}

	public void setFollowers(List<FollowLink> followers) {
		this.followers = followers;
	}

	public List<FollowLink> getFollowing() {
		return following;
	}

	public void setFollowing(List<FollowLink> following) {
		this.following = following;
	}

	public List<ItemRating> getRatings() {
		return ratings;
	}

	public void setRatings(List<ItemRating> ratings) {
		this.ratings = ratings;
	}

	public List<ItemFavorite> getFavorites() {
		return favorites;
	}

	public void setFavorites(List<ItemFavorite> favorites) {
		this.favorites = favorites;
	}

	public List<Notification> getNotifications() {
		return notifications;
	}

	public void setNotifications(List<Notification> notifications) {
		this.notifications = notifications;
	}

	public List<Showup> getShowUps() {
		return showUps;
	}

	public void setShowUps(List<Showup> showUps) {
		this.showUps = showUps;
	}

	/**
	 * Sorts each non-empty list in place with BaseService.TimingsComparator and takes the last
	 * element's update time as that list's latest. A null time on that element drops the list from
	 * consideration. Because the lists are reordered, a later getInsertBatch emits its operations
	 * in the sorted order.
	 */
	public Date getTimeForMostRecentlyModifiedObject() {
		List<Date> dates = new ArrayList<Date>();

		Date maxDate = null;

		if (!likes.isEmpty()) {
			Collections.sort(likes, new BaseService.TimingsComparator());
			Date maxDateLikes = likes.get(likes.size() - 1).getUpdated();
			if (maxDateLikes != null) {
				dates.add(maxDateLikes);
			}
		}

		if (!followers.isEmpty()) {
			Collections.sort(followers, new BaseService.TimingsComparator());
			Date maxDateFollowers = followers.get(followers.size() - 1)
					.getUpdated();
			if (maxDateFollowers != null) {
				dates.add(maxDateFollowers);
			}
		}

		if (!following.isEmpty()) {
			Collections.sort(following, new BaseService.TimingsComparator());
			Date maxDateFollowing = following.get(following.size() - 1)
					.getUpdated();
			if (maxDateFollowing != null) {
				dates.add(maxDateFollowing);
			}
		}

		if (!ratings.isEmpty()) {
			Collections.sort(ratings, new BaseService.TimingsComparator());
			Date maxDateRatings = ratings.get(ratings.size() - 1).getUpdated();
			if (maxDateRatings != null) {
				dates.add(maxDateRatings);
			}
		}

		if (!favorites.isEmpty()) {
			Collections.sort(favorites, new BaseService.TimingsComparator());
			Date maxDateFav = favorites.get(favorites.size() - 1).getUpdated();
			if (maxDateFav != null) {
				dates.add(maxDateFav);
			}
		}

		if (!notifications.isEmpty()) {
			Collections.sort(notifications, new BaseService.TimingsComparator());
			Date maxDateNotification = notifications.get(
					notifications.size() - 1).getUpdated();
			if (maxDateNotification != null) {
				dates.add(maxDateNotification);
			}
		}

		if (!showUps.isEmpty()) {
			Collections.sort(showUps, new BaseService.TimingsComparator());
			Date maxDateShowups = showUps.get(showUps.size() - 1).getUpdated();
			if (maxDateShowups != null) {
				dates.add(maxDateShowups);
			}
		}

		// The greatest collected date wins: likes ending on day 3 and ratings on day 5 give day 5.
		// The result is null when every list is empty or yields no date.
		if (!dates.isEmpty()) {
			Collections.sort(dates);
			maxDate = dates.get(dates.size() - 1);
		}

		return maxDate;
	}

	public ArrayList<ContentProviderOperation> getInsertBatch() {
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		// Operations are appended category by category in a fixed order: likes, followers,
		// following, ratings, favorites, notifications, then show-ups.
		for (LikeCheckIn l : likes) {
			ContentProviderOperation op = buildContentProviderOperations(
					l.getId(), UserAction.LIKE_CHECKIN, l.getCheckInId(), null,
					l.isDisabled());
			batch.add(op);
		}
		for (FollowLink f : followers) {
			ContentProviderOperation op = buildContentProviderOperations(
					f.getId(), UserAction.FOLLOWER, f.getUser().getId(), null,
					f.isDisabled());
			batch.add(op);
		}
		for (FollowLink f : following) {
			ContentProviderOperation op = buildContentProviderOperations(
					f.getId(), UserAction.FOLLOWING, f.getUser().getId(), null,
					f.isDisabled());
			batch.add(op);
		}
		for (ItemRating r : ratings) {
			// the stars and review, as UserContextCache.storeRating keeps them
			Rating rating = new Rating();
			rating.setRating(r.getRating());
			rating.setComment(r.getComments());
			// Only ratings carry metadata, as the Rating serialised to JSON by Gson; every other
			// action stores null metadata.
			ContentProviderOperation op = buildContentProviderOperations(
					r.getId(), UserAction.RATING, r.getItemId(), new Gson().toJson(rating),
					r.isDisabled());
			batch.add(op);
		}
		for (ItemFavorite f : favorites) {
			ContentProviderOperation op = buildContentProviderOperations(
					f.getId(), UserAction.FAVORITE, f.getItem().getId(), null,
					f.isDisabled());
			batch.add(op);
		}

		// Notifications are inserted whether or not they are disabled. One with a source user also
		// inserts that user's row under the user's own id, flagged as not complete.
		for (Notification n : notifications) {
			ContentProviderOperation op = ContentProviderOperation
					.newInsert(NotificationsTable.CONTENT_URI)
					.withValues(Notification.getContentValuesForNotification(n))
					.build();

			batch.add(op);

			if (n.getSource() != null) {
				ContentProviderOperation userCacheOp = ContentProviderOperation
						.newInsert(
								UserTable.buildGetByUserId(n.getSource()
										.getId()))
						.withValues(
								User.getContentValuesForUser(n.getSource(), false))
						.build();
				batch.add(userCacheOp);
			}

		}
		for (Showup s : showUps) {
			ContentProviderOperation op = buildContentProviderOperations(
					s.getId(), UserAction.SHOWUP, s.getItem().getId(), null,
					s.isDisabled());
			batch.add(op);

			// The show-up row is written to its own table even when the sync entry for the same
			// show-up is a delete.
			ContentProviderOperation showupOp = ContentProviderOperation
					.newInsert(ShowupTable.CONTENT_URI)
					.withValues(s.getContentValues()).build();
			batch.add(showupOp);
		}

		return batch;
	}

	private ContentProviderOperation buildContentProviderOperations(String id,
			UserAction type, String mappingId, String metadata, boolean delete) {
		ContentProviderOperation operation;
		if (!delete) {
			ContentValues cv = new ContentValues();
			cv.put("action_id", id);
			// Stores the enum ordinal, so reordering or inserting UserAction constants changes the
			// meaning of rows already saved.
			cv.put("type", type.ordinal());
			cv.put("mapping_id", mappingId);
			cv.put("metadata", metadata);
			operation = ContentProviderOperation
					.newInsert(UserSyncTable.CONTENT_URI).withValues(cv)
					.build();
		} else {
			// The delete is addressed by action type and mapped id, not by the action's own id.
			operation = ContentProviderOperation.newDelete(
					UserSyncTable.createDeleteUri(type, mappingId)).build();
		}
		return operation;
	}

}
