/*
 * Builds admin REST endpoint paths for a given service type and calls them through the helpers of
 * BaseService, parsing each reply with a parser that a subclass supplies. URL templates are fixed
 * once in the constructor. Each request fills the %s placeholders through createUrl, adds any
 * extra query parameters, then runs a GET or a POST and returns the parsed value from the
 * response.
 */
package me.welretor.api.impl.base;

import java.util.List;

import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.model.Admin;
import me.welretor.api.services.ResponseException;

public abstract class AdminBaseService extends BaseService {

    private final String BASE_ADMIN_SERVICE_URL;
    private final String ADMIN_SERVICE_URL;

    public final String GET_APPLICATIONS_IN_BUNDLE;
    public final String GET_APPLICATION_CONFIG;
    private final String START_SESSION_URL;
    private final String STOP_SESSION_URL;
    private final String DECLARE_INTEREST_URL;


    /**
     * Example: service type "v2" gives "admin.svc/rest/v2/admin/applications/bundleid/%s" for the
     * bundle listing, and the same path with a second "/%s" for a single app configuration.
     */
    public AdminBaseService(String serviceType) {
        BASE_ADMIN_SERVICE_URL = "admin.svc/rest/"+serviceType+"/admin";
        ADMIN_SERVICE_URL = BASE_ADMIN_SERVICE_URL+"/applications";
        GET_APPLICATIONS_IN_BUNDLE = ADMIN_SERVICE_URL + "/bundleid/%s";
        GET_APPLICATION_CONFIG = ADMIN_SERVICE_URL + "/bundleid/%s/%s";

        START_SESSION_URL = BASE_ADMIN_SERVICE_URL+"/StartSession";
        STOP_SESSION_URL = BASE_ADMIN_SERVICE_URL+"/EndSession";
        DECLARE_INTEREST_URL = BASE_ADMIN_SERVICE_URL+"/declareinterest";
    }
    
    public List< Admin > getApplicationsInBundle(String bundleId,String installId) throws ResponseException {
        String url = createUrl(GET_APPLICATIONS_IN_BUNDLE, bundleId);
        // createUrl already ends with "?allowhtml=true&binaryVersion=<version>", so these
        // parameters are joined with & instead of opening a new query string.
        url += "&apptypeid=3&installid="+installId;
        BaseJsonParser< List< Admin > > parser = createAdminListParser();
        Response< List< Admin > > response = doGet(parser, url);
        return response.getValue();
    }

    public List< Admin > getAppConfig(String bundleId,String appId) throws ResponseException {
        // The bundle id fills the first %s and the app id the second, in argument order.
        String url = createUrl(GET_APPLICATION_CONFIG, bundleId, appId);
        BaseJsonParser< List< Admin > > parser = createAdminListParser();
        Response< List< Admin > > response = doGet(parser, url);
        return response.getValue();
    }

    public Boolean declareInterest() throws ResponseException {
        String url = createUrl(DECLARE_INTEREST_URL);
        BaseJsonParser<Boolean> parser = createDeclareInterestParser();
        // Produces the body <Product xmlns=...><Type>Flock</Type></Product>; the closing call must
        // use the same root name that createPostBuilder opened.
        StringBuilder xmlBuilder = createPostBuilder("Product");
        addPostElement(xmlBuilder, "Type", "Flock");
        endPostElement(xmlBuilder, "Product");
        String data = xmlBuilder.toString();
        Response<Boolean> response = doPost(parser, url, data);
        return response.getValue();
    }

    protected abstract BaseJsonParser<List<Admin>> createAdminListParser();
    protected abstract BaseJsonParser<Admin> createAdminParser();
    protected abstract BaseJsonParser<Boolean> createDeclareInterestParser();
}
