/*
 * Builds the URLs, request bodies and JSON tools that concrete API services share, and hands each
 * HTTP call to the injected RequestExecutor. Every URL is the service's base URL plus the action
 * path and an allowhtml flag, with optional paging, filter and search parameters, and always ends
 * with the app's binaryVersion parameter. XML bodies are assembled in a StringBuilder by chained
 * element helpers, and JSON goes through Gson with UpperCamelCase field names. setServiceInfo and
 * setRequestsExecutor must be called before any builder or request method, because those
 * dereference the two fields. getAndStoreMaxDate writes a per-URL sync time that
 * appendModifiedSince later reads back.
 */
package me.welretor.api.impl.base;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.RequestExecutor;
import me.welretor.api.SigningMethod;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.impl.json.parsers.BaseParser;
import me.welretor.api.model.v2.BaseModel;
import me.welretor.api.model.v2.Image;
import me.welretor.api.model.v2.Item;
import me.welretor.api.services.ResponseException;
import me.welretor.http.UploadProgressListener;
import me.welretor.image.Utils;
import me.welretor.util.ISO8601;

import org.apache.commons.lang.StringEscapeUtils;

public class BaseService {

    public static final String CONTENT_TYPE_JPEG = "image/jpeg";
    public static final String CONTENT_TYPE_JSON = "Application/JSON";
    public static final String CONTENT_TYPE_RAW = "application/x-www-form-urlencoded";

    /**
     * Stays null until setRequestsExecutor is called, and every doPost, doPut, doGet and doDelete
     * call goes through it.
     */
    private RequestExecutor requestsExecutor;
    /**
     * Supplies the API and v2 base URLs, the XML namespace and the application key that the URL
     * and body builders read.
     */
    private ServiceInfo serviceInfo;

    public void setServiceInfo(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }
    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public void setRequestsExecutor(RequestExecutor requestsExecutor) {
        this.requestsExecutor = requestsExecutor;
    }

    /* Helpers for creating URLs */
    protected String createUrl(String actionUrl) {
        // The allowhtml parameter opens the query string so that every later appender can start
        // with "&", for example "<api>/items?allowhtml=true&binaryVersion=<ver>".
        String url = serviceInfo.getApiUrl() + "/" + actionUrl + "?allowhtml=true";
        return appendAppVersion(url);
    }

    /**
     * Page always comes before count. For example, count=20 and page=2 append "&page=2&count=20",
     * page=-1 and count=20 append only "&count=20", and both -1 return the url unchanged.
     */
    protected String appendPageAndCount(String url, int count, int page) {
        // a page or count of -1 is left out of the url
        if (page != -1) {
            url += "&page="+page;
            if (count != -1) {
                url += "&count="+count;
            }
        } else {
            if (count != -1) {
                url += "&count="+count;
            }
        }
        return url;
    }

    /**
     * A null activityId returns the url unchanged, and any other value is appended as given,
     * without URL encoding.
     */
    protected String appendActivityId(String url, String activityId) {
        if (activityId != null) {
            url = url + "&activityid=" + activityId;
        }
        return url;
    }

    /**
     * There is no null check, so a null packageType is appended as the text "null".
     */
    protected String appendPackageType(String url, String packageType) {
        url = url + "&packageType=" + packageType;
        return url;
    }

    /**
     * The key selects the sync time saved by getAndStoreMaxDate, which stores under the URL it is
     * given. -1 means nothing is stored, and the parameter is then left out.
     */
    protected String appendModifiedSince(String url, String key) {
        final long dateMillis = StateManager.getAPISyncTime(WelreTorApplication.getInstance().getApplicationContext(), key);
        if (dateMillis != -1L) {
            final Date date = new Date(dateMillis);
            if (date != null) {
                url += "&modifiedSince=" + ISO8601.fromDate(date);
            }
        }
        return url;
    }

    /**
     * Keywords are appended exactly as passed, so any URL encoding is up to the caller.
     */
    protected String appendSearchQuery(String url, String keywords) {
        url = url + "&q=" + keywords;
        return url;
    }

    protected String createUrl(String actionUrl, int count, int page) {
        String url = serviceInfo.getApiUrl() + "/" + actionUrl + "?allowhtml=true";
        // Paging goes in before binaryVersion, so binaryVersion stays the last parameter.
        return appendAppVersion(appendPageAndCount(url, count, page));
    }

    protected String createApplicationUrl(String actionUrl) {
        // The whole URL is used as a format pattern, so a %s in actionUrl is filled with the
        // application key.
        String url = String.format(serviceInfo.getApiUrl() + "/" + actionUrl + "?allowhtml=true", serviceInfo.getApplicationKey());
        return appendAppVersion(url);
    }

    protected String createApplicationV2Url(String actionUrl) {
        // Same as createApplicationUrl, but built on the v2 base URL.
        String url = String.format(serviceInfo.getApiV2Url() + "/" + actionUrl + "?allowhtml=true", serviceInfo.getApplicationKey());
        return appendAppVersion(url);
    }

    protected String createUrl(String actionUrl, Object... args) {
        // Format specifiers in actionUrl are filled from args in order.
        String url = String.format(serviceInfo.getApiUrl() + "/" + actionUrl + "?allowhtml=true", args);
        return appendAppVersion(url);
    }

    /**
     * If actionUrl already has a query, allowhtml is joined with "&" instead of "?". For example,
     * "items?type=a" gives "<v2>/items?type=a&allowhtml=true". A varargs call with no arguments
     * passes an empty array, not null, so String.format still runs.
     */
    protected String createApiV2Url(String actionUrl, Object... args) {
        String url = serviceInfo.getApiV2Url() + "/" + actionUrl;
        if (actionUrl.indexOf("?") >= 0) {
            url += "&allowhtml=true";
        } else {
            url += "?allowhtml=true";
        }
        if (args != null) {
            url = String.format(url, args);
        }
        return appendAppVersion(url);
    }

    /**
     * Every URL builder in this class ends by calling this, so binaryVersion is always the final
     * parameter.
     */
    protected String appendAppVersion(String url) {
        String appVersion = Utils.getAppVersion(WelreTorApplication.getInstance());
        return url + "&binaryVersion=" + appVersion;
    }

    protected String getApplicationKey() {
        return serviceInfo.getApplicationKey();
    }

    /**
     * UPPER_CAMEL_CASE maps a Java field such as itemId to the JSON key "ItemId".
     */
    protected GsonBuilder createPostGsonBuilder() {
        GsonBuilder builder = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        return builder;
    }

    protected Gson createPostGson() {
        GsonBuilder builder = createPostGsonBuilder();
        Gson gson = builder.create();
        return gson;
    }

    /* Helpers for POST statements */
    protected StringBuilder createPostBuilder(String element) {
        // Declares the default namespace from serviceInfo and the "i" prefix that
        // addPostElementOrNil relies on. For example, createPostBuilder("Item") starts with <Item
        // xmlns="ns" xmlns:i="...">, and the caller must close it with endPostElement.
        StringBuilder xmlBuilder = new StringBuilder();
        xmlBuilder.append("<")
        .append(element)
        .append(" xmlns=\"")
        .append(serviceInfo.getApiNameSpace())
        .append("\"")
        .append(" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        return xmlBuilder;
    }

    /**
     * The value goes through String.valueOf and XML escaping, so a null value becomes the text
     * "null" and characters like < and & are escaped.
     */
    protected StringBuilder addPostElement(StringBuilder builder, String element, Object value) {
        return builder.append("<")
                .append(element)
                .append(">")
                .append(StringEscapeUtils.escapeXml(String.valueOf(value)))
                .append("</")
                .append(element)
                .append(">");
    }

    protected StringBuilder addPostElementOrNil(StringBuilder builder, String element, Object value) {
        // Null becomes an empty element marked i:nil="true", which is valid only inside a root
        // opened by createPostBuilder that declares the "i" prefix.
        if(value == null) {
            return builder.append("<")
                    .append(element)
                    .append(" i:nil=\"true\">")
                    .append("</")
                    .append(element)
                    .append(">");
        } else {
            return builder.append("<")
                    .append(element)
                    .append(">")
                    .append(StringEscapeUtils.escapeXml(String.valueOf(value)))
                    .append("</")
                    .append(element)
                    .append(">");

        }
    }

    /**
     * Writes only the opening tag, so it must be paired with endPostElement using the same name to
     * keep the XML well formed.
     */
    protected StringBuilder startPostElement(StringBuilder builder, String element) {
        return builder.append("<")
                .append(element)
                .append(">");
    }

    protected StringBuilder endPostElement(StringBuilder builder, String element) {
        return builder.append("</")
                .append(element)
                .append(">");
    }

    protected Response doPost(BaseParser parser, String url, String data) throws ResponseException {
        return requestsExecutor.doPost(parser, url, data);
    }

    protected Response doPost(BaseParser parser, String url, String data, UploadProgressListener listener) throws ResponseException {
        return requestsExecutor.doPost(parser, url, data, listener);
    }

    protected Response doPost(BaseParser parser, String url, String data, UploadProgressListener listener, String contentType) throws ResponseException {
        // The executor takes contentType before listener, the reverse of this method's parameter
        // order.
        return requestsExecutor.doPost(parser, url, data, contentType, listener);
    }

    protected Response doPost(BaseParser parser, String url, byte[] data, UploadProgressListener listener, String contentType) throws ResponseException {
        // Byte uploads are always signed with USER_PASSWORD_TOKEN, and callers cannot choose
        // another method.
        return requestsExecutor.doPost(parser, url, data, contentType, listener,SigningMethod.USER_PASSWORD_TOKEN);
    }

    protected Response doPost(BaseParser parser, String url, String data, String contentType) throws ResponseException {
        return requestsExecutor.doPost(parser, url, data, contentType);
    }

    protected Response doPost(BaseParser parser, String url, String data, String contentType, SigningMethod signingMethod) throws ResponseException {
        return requestsExecutor.doPost(parser, url, data, contentType, signingMethod);
    }
    
    protected Response doPut(BaseParser parser, String url, String data, String contentType) throws ResponseException {
        return requestsExecutor.doPut(parser, url, data, contentType);
    }

    protected Response doGet(BaseParser parser, String url) throws ResponseException {
        // GETs default to USER_PASSWORD_TOKEN signing unless the overload below is used.
        return requestsExecutor.doGet(parser, url,SigningMethod.USER_PASSWORD_TOKEN);
    }

    protected Response doGet(BaseParser parser, String url,SigningMethod signingMethod) throws ResponseException {
        return requestsExecutor.doGet(parser, url,signingMethod);
    }


    protected Response doDelete(BaseParser parser, String url) throws ResponseException {
        // No signing method is passed here, so the executor chooses it.
        return requestsExecutor.doDelete(parser, url);
    }
    
    protected Response doDelete(BaseParser parser, String url,SigningMethod signingMethod) throws ResponseException {
        return requestsExecutor.doDelete(parser, url,signingMethod);
    }

    protected Gson getJsonSerializer() {
        // Configured the same way as createPostGson, with no date format set.
        GsonBuilder builder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        Gson gson = builder.create();
        return gson;
    }

    protected Gson getV2JsonSerializer() {
        GsonBuilder builder = getV2JsonSerializerBuilder();
        return builder.create();
    }

    /**
     * The date pattern expects milliseconds and a numeric zone offset such as +0000 on both read
     * and write.
     */
    protected GsonBuilder getV2JsonSerializerBuilder() {
        GsonBuilder builder = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return builder;
    }

    /**
     * Sorts the caller's list in place with TimingsComparator, so the last element holds the
     * latest updated date. That date is then saved as the sync time under url, which
     * appendModifiedSince reads. An empty or null list stores nothing.
     */
    protected void getAndStoreMaxDate(final List<? extends BaseModel> item, final String url) {
        if ((item != null) && (!item.isEmpty())) {
            Collections.sort(item, new TimingsComparator());
            Date maxUpdatedDate = new Date(0);
            // This overwrites the Date(0) set on the line before, so the stored value always comes
            // from the last element of the sorted list.
            maxUpdatedDate = item.get(item.size() - 1).getUpdated();
            StateManager.setAPISyncTime(WelreTorApplication.getInstance().getApplicationContext(), url, maxUpdatedDate);
        }
    }

    /**
     * Orders items by updated date, oldest first. Null elements sort after all others, and items
     * whose date is null sort before dated ones. Only the sign of the ±Integer.MAX_VALUE results
     * matters.
     */
    public static class TimingsComparator implements Comparator<BaseModel> {

        public int compare(final BaseModel object1, final BaseModel object2) {
            int val;
            if (object1 == null && object2 == null) {
                val = 0;
            } else if (object1 == null) {
                val = Integer.MAX_VALUE;
            } else if (object2 == null) {
                val = -Integer.MAX_VALUE;
            } else if (object1.getUpdated() == null) {
                val = -Integer.MAX_VALUE;
            } else if (object2.getUpdated() == null) {
                val = Integer.MAX_VALUE;
            } else {
                final Date itemTiming1 = object1.getUpdated();
                final Date itemTiming2 = object2.getUpdated();
                val = itemTiming1.compareTo(itemTiming2);
            }
            return val;
        }

    }
    
    /**
     * Declares a single Image result but parses the body as a list response type and passes it to
     * parseJSONFirstV2.
     */
    protected BaseJsonParser<Image> createImageParser() {
        return new BaseJsonParser<Image>() {
            @Override
            public Response<Image> parse(InputStream stream) throws ResponseException {
                // The anonymous TypeToken subclass keeps the full generic type, which Gson needs
                // and which erasure would otherwise drop.
                Type collectionType = new TypeToken<Response<List<Image>>>(){}.getType();
                return  parseJSONFirstV2(stream, collectionType);
            }
        };
    }

    /**
     * Passes the list response type to parseJSONv2 unchanged, so the result keeps every Item.
     */
    protected BaseJsonParser<List<Item>> createItemsParser() {
        return new BaseJsonParser<List<Item>>() {
            @Override
            public Response<List<Item>> parse(InputStream stream) throws ResponseException {
                Type collectionType = new TypeToken<Response<List<Item>>>(){}.getType();
                return  parseJSONv2(stream, collectionType);
            }
        };
    }
    
    /**
     * Parses a response whose payload is a single JSON boolean.
     */
    protected BaseJsonParser<Boolean> createBooleanParser() {
        return new BaseJsonParser<Boolean>() {
            @Override
            public Response<Boolean> parse(InputStream stream) throws ResponseException {
                Type collectionType = new TypeToken<Response<Boolean>>(){}.getType();
                return  parseJSONv2(stream, collectionType);
            }
        };
    }
    
    /**
     * Like createImageParser, this reads a list of Items through parseJSONFirstV2 while declaring
     * a single Item result.
     */
    protected BaseJsonParser<Item> createItemParser() {
        return new BaseJsonParser<Item>() {
            @Override
            public Response<Item> parse(InputStream stream) throws ResponseException {
                Type collectionType = new TypeToken<Response<List<Item>>>(){}.getType();
                return  parseJSONFirstV2(stream, collectionType);
            }
        };
    }
    
}
