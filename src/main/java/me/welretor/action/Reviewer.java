/*
 * Posts a rating with review text for an item, either after collecting the text in TextCollector's
 * dialog or directly. Both entry points store the rating parameters in fields that callApi reads
 * later on its background thread. On success the rating gets the stored user as its source, is
 * cached in UserContextCache and is handed to the onItemRating hook.
 */
package me.welretor.action;

import android.content.Context;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.ItemRating;
import me.welretor.api.model.v2.User;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCache;

public class Reviewer extends TextCollector {
	public Reviewer(Context context) {
		super(context);
	}

	private String ratingId;
	private String itemId;
	private String activityId;
	private int rating;
	private String userName;

	public void show(String ratingId, String itemId, String userName, int rating, String activityId) {
		this.ratingId = ratingId;
		this.itemId = itemId;
		this.userName = userName;
		this.rating = rating;
		this.activityId = activityId;
		// Only opens the dialog. The review is posted when the user confirms, through
		// onTextCollected.
		show(R.string.review, R.string.review_done, R.string.review_cancel);
	}

	public void postReview(String ratingId, String itemId, String userName, int rating, String review, String activityId) {
		this.ratingId = ratingId;
		this.itemId = itemId;
		this.userName = userName;
		this.rating = rating;
		this.activityId = activityId;
		performReview(review);
	}

	protected void onTextCollected(String text) {
		super.onTextCollected(text);
		performReview(text);
	}

	protected void performReview(final String review) {
		ApiCaller<ItemRating> apiCaller = new ApiCaller<ItemRating>(getContext(), "review") {
			protected ItemRating callApi(Object... args) throws ResponseException {
				// Uses the final review captured from performReview; the doCall argument is not
				// read here.
				return ServerApi.createItemRating(ratingId, itemId, rating, review, activityId);
			}

			@Override
			protected void onCallback(ItemRating itemRating, Object... args) {
				super.onCallback(itemRating, args);
				User user = StateManager.getUser(WelreTorApplication.getInstance());
				itemRating.setSource(user);
				UserContextCache.getInstance().storeRating(itemId, rating, review);
				onItemRating(itemRating);
			}
		};

		apiCaller.doCall(review);
	}

	/**
	 * Empty by default. Subclasses override it to receive the posted rating on the thread that
	 * called doCall.
	 */
	protected void onItemRating(ItemRating itemRating) {
	}
}
