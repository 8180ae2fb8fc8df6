/*
 * Holds a route: a RouteType plus optional item and survey id strings. A type string is looked up
 * in a fixed table of lowercase names, and any name outside it falls back to ERROR, which is also
 * the type before anything is set.
 */
package me.welretor.api.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Route {

    private static final String ITEM = "item";
    private static final String SURVEY = "survey";
    private static final String ERROR = "error";
    /**
     * The WEB key is the literal "http"; lookup is exact, so "https" or "HTTP" does not match.
     */
    private static final String WEB = "http";
    private static final String CHECKIN = "checkin";
    private static final String PROFILE = "profile";
    private static final String AGENDA = "agenda";
    private static final String ACTIVITY_FEED = "activityfeed";
    private static final String ACTIVITY = "activity";

    public enum RouteType {
        WEB, SURVEY, ITEM, ERROR, CHECKIN, PROFILE, AGENDA, ACTIVITY_FEED, ACTIVITY
    }

    private static final Map<String, RouteType> routeTypeMap;
    static {
        Map<String, RouteType> map = new HashMap<String, RouteType>();
        map.put(ITEM, RouteType.ITEM);
        map.put(SURVEY, RouteType.SURVEY);
        map.put(ERROR, RouteType.ERROR);
        map.put(WEB, RouteType.WEB);
        map.put(CHECKIN, RouteType.CHECKIN);
        map.put(PROFILE, RouteType.PROFILE);
        map.put(AGENDA, RouteType.AGENDA);
        map.put(ACTIVITY_FEED, RouteType.ACTIVITY_FEED);
        map.put(ACTIVITY, RouteType.ACTIVITY);

        // Wrapped read-only after filling, so the shared static table cannot be changed
        // afterwards.
        routeTypeMap = Collections.unmodifiableMap(map);
    }

    private String itemId = null;
    private RouteType type = RouteType.ERROR;
    private String surveyId = null;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public RouteType getType() {
        return type;
    }

    public void setType(RouteType type) {
        this.type = type;
    }

    public void setType(String type) {
        // Unknown or null names map to ERROR; for example "activityfeed" gives ACTIVITY_FEED, but
        // "activity_feed" gives ERROR.
        this.type = routeTypeMap.containsKey(type) ? routeTypeMap.get(type) : RouteType.ERROR;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }
}
