/*
 * Fetches the sticker lists for a user from the check-ins REST endpoint and parses the JSON reply.
 */
package me.welretor.api.services;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;

import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.base.Response;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.StickersLists;

public class StickerService extends BaseService {

	private static final String CHECKINS_SERVICE_URL = "checkins.svc/rest/json/checkins";
	/**
	 * The %s placeholder receives the user id.
	 */
	private static final String GET_STICKERS_BY_USER_ID_URL  = CHECKINS_SERVICE_URL + "/Stickers/UserId/%s";

	/**
	 * 
	 * @param userId - the id of the user
	 * @return {@link StickersLists}
	 * @throws ResponseException
	 */
	public StickersLists getStickersByUserId(String userId) throws ResponseException {
		// Builds the full address, performs a GET and returns just the parsed value.
		final String url = createUrl(GET_STICKERS_BY_USER_ID_URL, userId);
		BaseJsonParser<StickersLists> parser = createStickersListsParser();
		Response<StickersLists> response = doGet(parser, url);
		return response.getValue();
	}

	private BaseJsonParser<StickersLists> createStickersListsParser() {
		return new BaseJsonParser<StickersLists>() {
			@Override
			public Response<StickersLists> parse(InputStream stream) throws ResponseException {
				// The anonymous TypeToken subclass keeps the generic type Response<StickersLists>
				// at runtime so Gson can build the nested objects.
				return parseJSON(stream, new TypeToken<Response<StickersLists>>() {
				}.getType());
			}
		};
	}
}
