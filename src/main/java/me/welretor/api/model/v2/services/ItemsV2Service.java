/*
 * Wraps the item endpoints of the v2 API: reading an item and its ratings, rating it, adding or
 * removing a favorite, checking in and posting a message. Each method fills a url template through
 * createApiV2Url and adds the activity id with appendActivityId where the call takes one. It sends
 * a hand-built JSON body when needed and hands the reply to a parser. The ratings list parser
 * returns every element, while the single-object parsers read the reply as a list yet give back
 * one object through parseJSONFirstV2.
 */
package me.welretor.api.model.v2.services;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.List;

import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.base.Response;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.ItemMessage;
import me.welretor.api.model.v2.Item;
import me.welretor.api.model.v2.ItemRating;
import me.welretor.api.model.v2.Showup;
import me.welretor.api.services.ResponseException;

/**
 * Calls on items: details, ratings, favorites, show-ups and messages.
 */
public class ItemsV2Service extends BaseService {
	private static final String ITEM_URL = "items/%s";
	private static final String ITEM_RATINGS_URL = "items/%s/ratings";
	/**
	 * Has two slots, the item id first and then the rating id, matching the argument order in
	 * createItemRating.
	 */
	private static final String ITEM_RATING_URL = "items/%s/ratings/%s";
	private static final String ITEM_SHOWUPS_URL = "items/%s/showups";
	private static final String ITEM_MESSAGES_URL = "items/%s/messages";
	private static final String USER_FAVORITES_URL = "users/%s/favorites";
	private static final String USER_FAVORITE_URL = "users/%s/favorites/%s";

	public Item getItemById(String itemId, String activityId) throws ResponseException {
		String url = createApiV2Url(ITEM_URL, itemId);
		url = appendActivityId(url, activityId);

		Response<Item> response = doGet(createItemParser(), url);

		return response.getValue();
	}

	public List<ItemRating> getItemRatings(String itemId) throws ResponseException {
		String url = createApiV2Url(ITEM_RATINGS_URL, itemId);

		Response<List<ItemRating>> response = doGet(createItemRatingsParser(), url);

		return response.getValue();
	}

	/**
	 * Creates the user's rating of an item, or changes it when ratingId is given.
	 */
	public ItemRating createItemRating(String ratingId, String itemId, int rating, String review, String activityId) throws ResponseException {
		// The body is the same for a new rating and a changed one; only the verb and the url
		// differ below.
		JsonObject body = new JsonObject();
		body.addProperty("Rating", rating);
		body.addProperty("Comments", review);
		String data = getV2JsonSerializer().toJson(body);

		Response<ItemRating> response;
		// A null ratingId picks creation: with itemId "a" this posts to items/a/ratings, while a
		// ratingId of "r" puts to items/a/ratings/r instead.
		if (ratingId == null) {
			String url = createApiV2Url(ITEM_RATINGS_URL, itemId);
			url = appendActivityId(url, activityId);
			response = doPost(createItemRatingParser(), url, data, CONTENT_TYPE_JSON);
		} else {
			String url = createApiV2Url(ITEM_RATING_URL, itemId, ratingId);
			url = appendActivityId(url, activityId);
			response = doPut(createItemRatingParser(), url, data, CONTENT_TYPE_JSON);
		}

		return response.getValue();
	}

	/**
	 * Adds the favorite under the user's favorites collection, naming the item in the body rather
	 * than in the path; the reply is read as the Item.
	 */
	public Item createFavorite(String userId, String itemId, String activityId) throws ResponseException {
		String url = createApiV2Url(USER_FAVORITES_URL, userId);
		url = appendActivityId(url, activityId);

		JsonObject body = new JsonObject();
		body.addProperty("ItemId", itemId);
		String data = getV2JsonSerializer().toJson(body);

		Response<Item> response = doPost(createItemParser(), url, data, CONTENT_TYPE_JSON);

		return response.getValue();
	}

	/**
	 * Removal puts the item id in the path instead, as users/{user}/favorites/{item}, and sends no
	 * body.
	 */
	public Item deleteFavorite(String userId, String itemId, String activityId) throws ResponseException {
		String url = createApiV2Url(USER_FAVORITE_URL, userId, itemId);
		url = appendActivityId(url, activityId);

		Response<Item> response = doDelete(createItemParser(), url);

		return response.getValue();
	}

	public Showup createShowup(String itemId) throws ResponseException {
		String url = createApiV2Url(ITEM_SHOWUPS_URL, itemId);

		// The body is an empty JSON object and no activity id is appended, so the item in the path
		// is all the call sends.
		Response<Showup> response = doPost(createShowupParser(), url, "{}", CONTENT_TYPE_JSON);

		return response.getValue();
	}

	public ItemMessage sendMessage(String itemId, String body) throws ResponseException {
		String url = createApiV2Url(ITEM_MESSAGES_URL, itemId);

		// The message text goes out under the key Body.
		JsonObject message = new JsonObject();
		message.addProperty("Body", body);
		String data = getV2JsonSerializer().toJson(message);

		Response<ItemMessage> response = doPost(createItemMessageParser(), url, data, CONTENT_TYPE_JSON);

		return response.getValue();
	}

	//***********************
	//Parsers
	//***********************

	public BaseJsonParser<List<ItemRating>> createItemRatingsParser() {
		return new BaseJsonParser<List<ItemRating>>() {
			@Override
			public Response<List<ItemRating>> parse(InputStream stream) throws ResponseException {
				return parseJSONv2(stream, new TypeToken<Response<List<ItemRating>>>() {}.getType());
			}
		};
	}

	public BaseJsonParser<ItemRating> createItemRatingParser() {
		return new BaseJsonParser<ItemRating>() {
			@Override
			public Response<ItemRating> parse(InputStream stream) throws ResponseException {
				// The rating comes back wrapped in a list, so the type given is
				// Response<List<ItemRating>> even though one ItemRating is returned.
				return parseJSONFirstV2(stream, new TypeToken<Response<List<ItemRating>>>() {}.getType());
			}
		};
	}

	public BaseJsonParser<Showup> createShowupParser() {
		return new BaseJsonParser<Showup>() {
			@Override
			public Response<Showup> parse(InputStream stream) throws ResponseException {
				return parseJSONFirstV2(stream, new TypeToken<Response<List<Showup>>>() {}.getType());
			}
		};
	}

	public BaseJsonParser<ItemMessage> createItemMessageParser() {
		return new BaseJsonParser<ItemMessage>() {
			@Override
			public Response<ItemMessage> parse(InputStream stream) throws ResponseException {
				return parseJSONFirstV2(stream, new TypeToken<Response<List<ItemMessage>>>() {}.getType());
			}
		};
	}
}
