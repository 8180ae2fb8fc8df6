/*
 * Client calls for the v2 lead-capture endpoints: listing leads, creating one, and sending or
 * cancelling an information request for an item. Each call builds a v2 URL and sends it through
 * the inherited doGet, doPost or doDelete, signed with USER_PASSWORD_TOKEN. The reply is read by
 * the parser from createLeadListParser, so every call returns a list of leads. Only the listing
 * call also passes its URL through appendModifiedSince and records a maximum date from the result
 * afterwards.
 */
package me.welretor.api.impl.base;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.List;

import me.welretor.api.SigningMethod;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.LeadExclusionStratergy;
import me.welretor.api.model.v2.Lead;
import me.welretor.api.model.v2.requests.RequestInformationRequest;
import me.welretor.api.services.ResponseException;

public class LeadBaseService extends BaseService {

    private final String BASE_LEAD_SERVICE_URL = "leadcapture";
    private final String LEADS_URL = BASE_LEAD_SERVICE_URL + "/leads";
    private final String REQUEST_INFO_URL = "items/%s/leads";

    public List<Lead> getAllLeads() throws ResponseException {
        String url = createApiV2Url(LEADS_URL, (Object) null);
        // This runs before the request and is paired with getAndStoreMaxDate after it, and both
        // receive LEADS_URL, so the date recorded from this result goes with the same endpoint
        // string.
        url = appendModifiedSince(url, LEADS_URL);
        BaseJsonParser<List<Lead>> parser = createLeadListParser();
        Response<List<Lead>> reponse = doGet(parser, url, SigningMethod.USER_PASSWORD_TOKEN);
        List<Lead> leads = reponse.getValue();
        getAndStoreMaxDate(leads, LEADS_URL);
        return leads;
    }

    public List<Lead> createLead(Lead lead) throws ResponseException {
        String url = createApiV2Url(LEADS_URL, (Object) null);
        // UPPER_CAMEL_CASE field naming is used for the request body, and LeadExclusionStratergy
        // decides which Lead fields Gson leaves out of it.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .setExclusionStrategies(new LeadExclusionStratergy())
                .create();
        String data = gson.toJson(lead, Lead.class);
        BaseJsonParser<List<Lead>> parser = createLeadListParser();
        Response<List<Lead>> response = doPost(parser, url, data, "Application/JSON", SigningMethod.USER_PASSWORD_TOKEN);
        return response.getValue();
    }

    public List<Lead> sendInformationRequest(String itemId) throws ResponseException {
        String url = createApiV2Url(REQUEST_INFO_URL, itemId);
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .create();

        RequestInformationRequest request = new RequestInformationRequest();
        // Gson omits null fields unless serializeNulls is set, which this instance does not do, so
        // setting the notes makes the Notes field appear in the posted body.
        request.setNotes("");
        String data = gson.toJson(request, RequestInformationRequest.class);
        BaseJsonParser<List<Lead>> parser = createLeadListParser();
        Response<List<Lead>> response = doPost(parser, url, data, "Application/JSON", SigningMethod.USER_PASSWORD_TOKEN);
        return response.getValue();
    }

    public List<Lead> cancelInformationRequest(String itemId) throws ResponseException {
        // The URL is built the same way as in sendInformationRequest, but it is sent as a DELETE
        // with no request body.
        String url = createApiV2Url(REQUEST_INFO_URL, itemId);
        BaseJsonParser<List<Lead>> parser = createLeadListParser();
        Response<List<Lead>> response = doDelete(parser, url, SigningMethod.USER_PASSWORD_TOKEN);
        return response.getValue();
    }


    public BaseJsonParser<List<Lead>> createLeadListParser() {
        return new BaseJsonParser<List<Lead>>() {
            @Override
            public Response<List<Lead>> parse(InputStream stream) throws ResponseException {
                // The anonymous TypeToken subclass keeps the full generic type
                // Response<List<Lead>> at runtime, so the v2 Gson instance builds a list of Lead
                // objects instead of untyped maps.
                return parseJSONv2(stream, new TypeToken<Response<List<Lead>>>(){}.getType());
            }
        };
    }
}
