/*
 * Fetches the event's data dump from the v2 API and posts analytics metrics, both through the
 * request helpers of BaseService. getDataDump builds its URL with the stored time for the
 * "datadump" key. After a dump arrives, it saves the dump's most recent modification time under
 * that same key, so the next call builds on it.
 */
package me.welretor.api.model.v2.services;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.base.Response;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.v2.DataDump;
import me.welretor.api.model.v2.Metric;
import me.welretor.api.services.ResponseException;

/**
 * Event-wide calls: the data dump and the upload of analytics metrics.
 */
public class UtilitiesService extends BaseService {
	private static final String DATA_DUMP_URL = "datadump";
	private static final String METRICS_URL = "metrics";

	public DataDump getDataDump() throws ResponseException {
		String url = createApiV2Url(DATA_DUMP_URL);
		url = appendModifiedSince(url, DATA_DUMP_URL);

		Response<DataDump> response = doGet(createDataDumpParser(), url);

		DataDump dump = response.getValue();
		// The sync time is saved only when a dump was returned and it reports a time; otherwise
		// the stored time stays as it was.
		if (dump != null) {
			Date lastModified = dump.getTimeForMostRecentlyModifiedObject();
			if (lastModified != null) {
				StateManager.setAPISyncTime(WelreTorApplication.getInstance().getApplicationContext(), DATA_DUMP_URL, lastModified);
			}
		}
		return dump;
	}

	public Boolean syncMetric(List<Metric> metrics) throws ResponseException {
		String url = createApiV2Url(METRICS_URL);

		// The whole list is serialized as one JSON body with the v2 serializer, and the server's
		// boolean answer is returned.
		String data = getV2JsonSerializer().toJson(metrics);

		Response<Boolean> response = doPost(createBooleanParser(), url, data, CONTENT_TYPE_JSON);

		return response.getValue();
	}

	//***********************
	//Parsers
	//***********************

	public BaseJsonParser<DataDump> createDataDumpParser() {
		return new BaseJsonParser<DataDump>() {
			@Override
			public Response<DataDump> parse(InputStream stream) throws ResponseException {
				// The body is read as a list of dumps, and parseJSONFirstV2 turns it into a
				// response for a single dump.
				return parseJSONFirstV2(stream, new TypeToken<Response<List<DataDump>>>() {}.getType());
			}
		};
	}
}
