/*
 * Client for the v2 activity feed. It builds endpoint URLs from the path templates, sends GET,
 * POST or DELETE requests through the BaseService helpers, and decodes each JSON reply with a
 * parser from the factory methods below. The feed-list methods ask for 20 groups, optionally only
 * those modified before a given date. createCheckin returns the whole Response and
 * getActivitiesForItem returns a SupplementalResponse that also carries Showup data; the other
 * methods return only the parsed value or nothing. Write calls send Gson-serialized bodies, an
 * empty JSON object, or raw image bytes.
 */
package me.welretor.api.model.v2.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.base.Response;
import me.welretor.api.impl.base.SupplementalResponse;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.impl.json.parsers.BaseSupplementalJsonParser;
import me.welretor.api.model.activityfeed.ActivityFeedGroup;
import me.welretor.api.model.activityfeed.ActivityFeedItem;
import me.welretor.api.model.v2.CheckinComment;
import me.welretor.api.model.v2.Image;
import me.welretor.api.model.v2.LikeCheckIn;
import me.welretor.api.model.v2.requests.CheckinPost;
import me.welretor.api.model.v2.responses.ShowupSupplementResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.http.UploadProgressListener;
import me.welretor.util.ISO8601;

public class ActivityFeedV2Service extends BaseService {
	/**
	 * Path templates in which each %s takes the id passed alongside the template; the comment,
	 * image, like and single-activity paths all extend ACTIVITY_BASE_URL.
	 */
	private static final String ACTIVITY_GROUPS_URL = "activitygroups/";
	private static final String ACTIVITY_BASE_URL = "activities/";
	private static final String ACTIVITIES_FOR_ITEM_URL = "items/%s/activitygroups";
	private static final String ACTIVITIES_FOR_USER_URL = "users/%s/activitygroups";
	private static final String ACTIVITY_COMMENT_URL = ACTIVITY_BASE_URL + "%s/comments";
	private static final String ACTIVITY_IMAGE_URL = ACTIVITY_BASE_URL + "%s/images";
	private static final String ACTIVITY_LIKE_URL = ACTIVITY_BASE_URL + "%s/likes";
	private static final String ACTIVITY_ITEM_URL = ACTIVITY_BASE_URL + "%s";


	public List<ActivityFeedGroup> getActivityGroups(Date modifiedBefore) throws ResponseException {
		// Unlike the other calls, this one builds its URL with createApplicationV2Url rather than
		// createApiV2Url.
		String url = createApplicationV2Url(ACTIVITY_GROUPS_URL);

		// A null date requests 20 groups with no cutoff, while a non-null date adds a
		// modifiedBefore filter.
		url = appendCountAndModifiedBefore(url,20,modifiedBefore);

		BaseJsonParser<List<ActivityFeedGroup>> parser = createActivityFeedGroupParser();

		Response<List<ActivityFeedGroup>> response = doGet(parser, url);

		return response.getValue();
	}

	public List<ActivityFeedGroup> getActivitiesForUser(String userId, Date modifiedBefore) throws ResponseException {
		String url = createApiV2Url(ACTIVITIES_FOR_USER_URL,userId);

		url  = appendCountAndModifiedBefore(url,20,modifiedBefore);

		BaseJsonParser<List<ActivityFeedGroup>> parser = createActivityFeedGroupParser();

		Response<List<ActivityFeedGroup>> response = doGet(parser, url);

		return response.getValue();
	}

	public SupplementalResponse<List<ActivityFeedGroup>,ShowupSupplementResponse> getActivitiesForItem(String itemId,Date modifiedBefore) throws ResponseException {
		String url = createApiV2Url(ACTIVITIES_FOR_ITEM_URL, itemId);

		url = appendCountAndModifiedBefore(url,20,modifiedBefore);

		BaseSupplementalJsonParser<List<ActivityFeedGroup>,ShowupSupplementResponse> parser = createActivityFeedForItemParser();

		// doGet's result is cast to the raw SupplementalResponse type, which holds as long as the
		// parser passed in is the supplemental one built above.
		SupplementalResponse<List<ActivityFeedGroup>,ShowupSupplementResponse> response = (SupplementalResponse) doGet(parser,url);

		return response;
	}

	public ActivityFeedItem getActivity(String itemId) throws ResponseException {
		String url = createApiV2Url(ACTIVITY_ITEM_URL, itemId);

		BaseJsonParser<ActivityFeedItem> parser = createActivityFeedItemParser();

		Response<ActivityFeedItem> response = doGet(parser, url);

		return response.getValue();

	}

	public Image uploadImage(String checkinId, byte[] image, UploadProgressListener progressListener) throws ResponseException {
		String url = createApiV2Url(ACTIVITY_IMAGE_URL,checkinId);

		BaseJsonParser<Image> parser = createImageParser();

		// Sends the bytes as the body with content type image/jpeg, reporting progress to
		// progressListener, and parses the reply into an Image.
		Response<Image> response = doPost(parser,url,image,progressListener,"image/jpeg");

		return response.getValue();

	}

	public LikeCheckIn createLike(String activityId) throws ResponseException {
		String url = createApiV2Url(ACTIVITY_LIKE_URL,activityId);

		BaseJsonParser<LikeCheckIn> parser = createLikeParser();

		// An empty JSON object is sent as the body, since the like carries no fields of its own.
		Response<LikeCheckIn> response = doPost(parser, url, "{}", "Application/JSON");

		return response.getValue();
	}

	public void deleteLike(String activityId) throws ResponseException {
		String url = createApiV2Url(ACTIVITY_LIKE_URL, activityId);

		BaseJsonParser<Void> parser = createDeleteLikeParser();

		// A DELETE on the same likes path as createLike; the reply is parsed with a Void-typed
		// parser and discarded.
		doDelete(parser, url);
	}

	public CheckinComment createComment(String activityId, CheckinComment comment) throws ResponseException {
		String url = createApiV2Url(ACTIVITY_COMMENT_URL,activityId);

		Gson gson = getV2JsonSerializer();

		String data = gson.toJson(comment);

		BaseJsonParser<CheckinComment> parser = createCommentParser();

		Response<CheckinComment> response = doPost(parser, url, data, "Application/JSON");

		return response.getValue();
	}

	public ActivityFeedItem deleteCheckin(String activityId) throws ResponseException {
		String url = createApiV2Url(ACTIVITY_ITEM_URL,activityId);

		BaseJsonParser<ActivityFeedItem> parser = createActivityFeedItemParser();

		// A DELETE on the single-activity path, returning the ActivityFeedItem parsed from the
		// reply.
		Response<ActivityFeedItem> response = doDelete(parser,url);

		return response.getValue();
	}

	public Response<ActivityFeedItem> createCheckin(CheckinPost checkinPost) throws ResponseException {
		String url = createApiV2Url(ACTIVITY_BASE_URL);

		Gson gson = getV2JsonSerializer();

		String data = gson.toJson(checkinPost);

		BaseJsonParser<ActivityFeedItem> parser = createActivityFeedItemParser();

		Response<ActivityFeedItem> response = doPost(parser, url, data, "Application/JSON");

		// Returns the Response itself, unlike the other methods, leaving unwrapping to the caller.
		return response;
	}

	//***********************
	//Parsers
	//***********************

	public BaseJsonParser<List<ActivityFeedGroup>> createActivityFeedGroupParser() {
		return new BaseJsonParser<List<ActivityFeedGroup>>() {
			@Override
			public Response<List<ActivityFeedGroup>> parse(InputStream stream) throws ResponseException {
				// The anonymous TypeToken subclass keeps the full generic type at runtime, which
				// Gson needs because List<ActivityFeedGroup> is otherwise erased.
				return parseJSONv2(stream, new TypeToken<Response<List<ActivityFeedGroup>>>() {}.getType());
			}
		};
	}

	public BaseSupplementalJsonParser<List<ActivityFeedGroup>,ShowupSupplementResponse> createActivityFeedForItemParser() {
		return new BaseSupplementalJsonParser<List<ActivityFeedGroup>,ShowupSupplementResponse>() {
			@Override
			public SupplementalResponse<List<ActivityFeedGroup>,ShowupSupplementResponse> parse(InputStream stream) throws ResponseException {
				// Unlike the other parsers, this calls parseJson with a SupplementalResponse type,
				// so the reply is decoded into the group list plus a ShowupSupplementResponse.
				return parseJson(stream,new TypeToken<SupplementalResponse<List<ActivityFeedGroup>,ShowupSupplementResponse>>(){}.getType());
			}
		};
	}

	public  BaseJsonParser<ActivityFeedItem> createActivityFeedItemParser() {
		return new BaseJsonParser<ActivityFeedItem>() {
			@Override
			public Response<ActivityFeedItem> parse(InputStream stream) throws ResponseException {
				// The type token describes a list-valued Response while the method returns a
				// single-value Response, so parseJSONFirstV2 turns the list into one value. The
				// like, delete-like and comment parsers follow the same pattern.
				return parseJSONFirstV2(stream, new TypeToken<Response<List<ActivityFeedItem>>>() {}.getType());
			}
		};
	}

	public BaseJsonParser<LikeCheckIn> createLikeParser() {
		return new BaseJsonParser<LikeCheckIn>() {

			@Override
			public Response<LikeCheckIn> parse(InputStream stream) throws ResponseException {
				return parseJSONFirstV2(stream,new TypeToken<Response<List<LikeCheckIn>>>() {}.getType());
			}

		};
	}

	public BaseJsonParser<Void> createDeleteLikeParser() {
		return new BaseJsonParser<Void>() {

			@Override
			public Response<Void> parse(InputStream stream) throws ResponseException {
				return parseJSONFirstV2(stream,new TypeToken<Response<List<Void>>>() {}.getType());
			}

		};
	}

	public BaseJsonParser<CheckinComment> createCommentParser() {
		return new BaseJsonParser<CheckinComment>() {
			@Override
			public Response<CheckinComment> parse(InputStream stream) throws ResponseException {
				return parseJSONFirstV2(stream,new TypeToken<Response<List<CheckinComment>>>() {}.getType());
			}
		};
	}

	/**
	 * Joins with '&' rather than '?', so url must already carry a query string. With count 20 and
	 * no date, "base?a=1" becomes "base?a=1&count=20"; a given date is appended in ISO 8601 form.
	 */
	private String appendCountAndModifiedBefore(String url, int count, Date modifiedBefore) {
		if(modifiedBefore != null) {
			return String.format("%s&count=%d&modifiedBefore=%s", url,count, ISO8601.fromDate(modifiedBefore));
		}

		return String.format("%s&count=%d",url,count);
	}

}
