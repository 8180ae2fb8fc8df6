/*
 * Stand-in for the app's own backend: its data store. It holds what the seed (seed.json on the
 * classpath, stubs/backend/data) describes -- the bundle, its events with their configs, lists,
 * items, users, surveys, stickers, activity feed, notifications, leads -- and everything the app
 * posts (check-ins, likes, comments, favourites, ratings, show-ups, follows, leads, answers,
 * messages, metrics, uploads), so that later reads show it. See README, "Stand-ins".
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** All data of the stand-in backend; every public method is one thing the app can ask or post. */
public final class Store {

    /** A failure the API reports in its envelope: Success=false with this ErrorCode and Message. */
    public static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static final Pattern V2_DATE = Pattern.compile(
            "^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2})(?::(\\d{2}))?(?:\\.(\\d+))?(Z|[+\\- ]\\d{2}:?\\d{2})?.*$");

    final String base;
    private final long loadedAt;
    private long lastStamp;
    private int nextId = 10000;

    JsonObject bundle;
    final Map<String, JsonObject> apps = new LinkedHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> userSettings = new HashMap<>();
    final Map<String, Ev> events = new LinkedHashMap<>();
    /** event the user linked to last (linkUser); requests without an application id use it */
    final Map<String, String> currentEvent = new HashMap<>();
    final Map<String, String> guestByInstall = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final List<JsonObject> metrics = new ArrayList<>();
    final List<JsonObject> declaredInterest = new ArrayList<>();
    final List<JsonObject> passwordResets = new ArrayList<>();
    final List<JsonObject> logouts = new ArrayList<>();
    final List<JsonObject> oauthRequests = new ArrayList<>();

    /** One event (application) of the bundle with its own data. */
    static final class Ev {
        String id;
        final Map<String, Integer> points = new HashMap<>();
        JsonArray lists, userGroups, filterGroups, filters, itemRelationships, itemFiles, files,
                surveys, surveyQuestions, stickers;
        final Map<String, JsonObject> items = new LinkedHashMap<>();
        final List<JsonObject> stickerAwards = new ArrayList<>();
        final List<JsonObject> follows = new ArrayList<>();
        final List<JsonObject> favorites = new ArrayList<>();
        final List<JsonObject> ratings = new ArrayList<>();
        final List<JsonObject> showups = new ArrayList<>();
        final List<JsonObject> likes = new ArrayList<>();
        final List<JsonObject> comments = new ArrayList<>();
        final List<JsonObject> notifications = new ArrayList<>();
        final List<JsonObject> leads = new ArrayList<>();
        final List<JsonObject> answers = new ArrayList<>();
        final List<JsonObject> messages = new ArrayList<>();
        final List<JsonObject> groups = new ArrayList<>();
        final Map<String, JsonObject> activities = new LinkedHashMap<>();
        final Map<String, JsonObject> groupOfActivity = new HashMap<>();
    }

    Store(String base) {
        this.base = base;
        this.loadedAt = System.currentTimeMillis();
        this.lastStamp = loadedAt;
        load();
    }

    // ------------------------------------------------------------------ seed

    private void load() {
        JsonObject seed;
        InputStream in = Store.class.getResourceAsStream("/seed.json");
        if (in == null) {
            throw new IllegalStateException("seed.json is not on the classpath (stubs/backend/data)");
        }
        try {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            in.close();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        seed = resolve(seed).getAsJsonObject();
        bundle = seed.getAsJsonObject("Bundle");
        for (JsonElement e : seed.getAsJsonArray("Applications")) {
            JsonObject a = e.getAsJsonObject();
            apps.put(str(a, "Id"), a);
        }
        for (JsonElement e : seed.getAsJsonArray("Users")) {
            JsonObject u = e.getAsJsonObject();
            u.addProperty("UserId", str(u, "Id"));
            defaults(u);
            users.put(str(u, "Id"), u);
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("UserSettings").entrySet()) {
            userSettings.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("Events").entrySet()) {
            events.put(e.getKey(), loadEvent(e.getKey(), e.getValue().getAsJsonObject()));
        }
    }

    private Ev loadEvent(String id, JsonObject d) {
        Ev ev = new Ev();
        ev.id = id;
        for (Map.Entry<String, JsonElement> p : d.getAsJsonObject("Points").entrySet()) {
            ev.points.put(p.getKey(), p.getValue().getAsInt());
        }
        ev.lists = arr(d, "Lists");
        ev.userGroups = arr(d, "UserGroups");
        ev.filterGroups = arr(d, "FilterGroups");
        ev.filters = arr(d, "Filters");
        ev.itemRelationships = arr(d, "ItemRelationships");
        ev.itemFiles = arr(d, "ItemFiles");
        ev.files = arr(d, "Files");
        ev.surveys = arr(d, "Surveys");
        ev.surveyQuestions = arr(d, "SurveyQuestions");
        ev.stickers = arr(d, "Stickers");
        for (JsonElement e : arr(d, "Items")) {
            JsonObject item = e.getAsJsonObject();
            ev.items.put(str(item, "Id"), item);
        }
        addAll(ev.stickerAwards, arr(d, "StickerAwards"));
        addAll(ev.follows, arr(d, "Follows"));
        addAll(ev.favorites, arr(d, "Favorites"));
        addAll(ev.ratings, arr(d, "Ratings"));
        addAll(ev.showups, arr(d, "ShowUps"));
        addAll(ev.likes, arr(d, "Likes"));
        addAll(ev.comments, arr(d, "Comments"));
        addAll(ev.notifications, arr(d, "Notifications"));
        addAll(ev.leads, arr(d, "Leads"));
        for (JsonElement e : arr(d, "ActivityGroups")) {
            JsonObject g = e.getAsJsonObject();
            defaults(g);
            ev.groups.add(g);
            for (JsonElement ae : g.getAsJsonArray("Activities")) {
                JsonObject a = ae.getAsJsonObject();
                a.addProperty("ActivityGroupId", str(g, "Id"));
                if (!a.has("Updated")) {
                    a.addProperty("Updated", str(a, "Created"));
                }
                defaults(a);
                ev.activities.put(str(a, "Id"), a);
                ev.groupOfActivity.put(str(a, "Id"), g);
            }
        }
        return ev;
    }

    private static void addAll(List<JsonObject> to, JsonArray from) {
        for (JsonElement e : from) {
            to.add(e.getAsJsonObject());
        }
    }

    /** Every entity carries Updated and IsDisabled, as the app's models expect. */
    private void defaults(JsonObject o) {
        if (!o.has("Updated") && o.has("Created")) {
            o.addProperty("Updated", str(o, "Created"));
        }
        if (!o.has("Updated")) {
            o.addProperty("Updated", fmt(loadedAt - 86400000L));
        }
        if (!o.has("IsDisabled")) {
            o.addProperty("IsDisabled", false);
        }
    }

    /** An array of the seed whose entities all get Updated and IsDisabled. */
    private JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        JsonArray a = e == null || e.isJsonNull() ? new JsonArray() : e.getAsJsonArray();
        for (JsonElement x : a) {
            if (x.isJsonObject()) {
                defaults(x.getAsJsonObject());
            }
        }
        return a;
    }

    /** Replaces '{base}' and the relative date tokens of the seed. */
    private JsonElement resolve(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                if (!en.getKey().startsWith("_")) {
                    o.add(en.getKey(), resolve(en.getValue()));
                }
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                a.add(resolve(x));
            }
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (s.startsWith("@D") || s.startsWith("@NOW")) {
                return new JsonPrimitive(fmt(relative(s)));
            }
            return new JsonPrimitive(s.replace("{base}", base));
        }
        return e;
    }

    private long relative(String token) {
        Matcher now = Pattern.compile("@NOW([+-]\\d+)([mhd])").matcher(token);
        if (now.matches()) {
            long n = Long.parseLong(now.group(1));
            long unit = "m".equals(now.group(2)) ? 60000L : "h".equals(now.group(2)) ? 3600000L : 86400000L;
            return loadedAt + n * unit;
        }
        Matcher day = Pattern.compile("@D([+-]\\d+)(?:T(\\d{2}):(\\d{2}))?").matcher(token);
        if (day.matches()) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(loadedAt);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(day.group(1)));
            if (day.group(2) != null) {
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(day.group(2)));
                c.set(Calendar.MINUTE, Integer.parseInt(day.group(3)));
            }
            return c.getTimeInMillis();
        }
        throw new IllegalArgumentException("bad date token in seed: " + token);
    }

    // ------------------------------------------------------------------ dates

    /** v2 date: yyyy-MM-dd'T'HH:mm:ss[.SSS] in UTC (BaseParser.DateTimeSerializerV2). */
    static String fmt(long ms) {
        SimpleDateFormat f = new SimpleDateFormat(ms % 1000 == 0 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** Parses a v2 or ISO-8601 date (also an unencoded '+' offset that arrived as a space); -1 if none. */
    static long ms(String s) {
        if (s == null) {
            return -1L;
        }
        Matcher m = V2_DATE.matcher(s.trim());
        if (!m.matches()) {
            return -1L;
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        long t = c.getTimeInMillis();
        if (m.group(7) != null) {
            String frac = (m.group(7) + "00").substring(0, 3);
            t += Integer.parseInt(frac);
        }
        String zone = m.group(8);
        if (zone != null && !"Z".equals(zone)) {
            String z = zone.replace(":", "");
            int sign = z.charAt(0) == '-' ? -1 : 1;
            int minutes = Integer.parseInt(z.substring(1, 3)) * 60 + Integer.parseInt(z.substring(3, 5));
            t -= sign * minutes * 60000L;
        }
        return t;
    }

    static long ms(JsonObject o, String key) {
        return ms(str(o, key));
    }

    /** A strictly increasing "now", so modifiedSince never misses a change made in the same millisecond. */
    synchronized String stamp() {
        long now = Math.max(System.currentTimeMillis(), lastStamp + 1);
        lastStamp = now;
        return fmt(now);
    }

    synchronized String newId() {
        return String.valueOf(++nextId);
    }

    // ------------------------------------------------------------------ small JSON helpers

    static String str(JsonObject o, String key) {
        if (o == null) {
            return null;
        }
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** First present key of several spellings (the app's request bodies are UpperCamelCase). */
    static String any(JsonObject o, String... keys) {
        for (String k : keys) {
            String v = str(o, k);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Deep copy without the server's own '$' keys. */
    static JsonObject pub(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getKey().startsWith("$")) {
                c.add(e.getKey(), pubAny(e.getValue()));
            }
        }
        return c;
    }

    private static JsonElement pubAny(JsonElement v) {
        if (v.isJsonObject()) {
            return pub(v.getAsJsonObject());
        }
        if (v.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : v.getAsJsonArray()) {
                a.add(pubAny(x));
            }
            return a;
        }
        return v.deepCopy();
    }

    static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return a;
    }

    static boolean contains(JsonArray a, String value) {
        if (a == null) {
            return false;
        }
        for (JsonElement e : a) {
            if (!e.isJsonNull() && e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject find(Iterable<JsonElement> a, String key, String value) {
        for (JsonElement e : a) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Keeps records changed after `since` (all of them, with their IsDisabled), or the live ones when since is -1. */
    private static List<JsonObject> since(List<JsonObject> list, long since) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            if (since < 0 ? !bool(o, "IsDisabled") : ms(o, "Updated") > since) {
                out.add(o);
            }
        }
        return out;
    }

    private static List<JsonObject> since(JsonArray a, long since) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : a) {
            list.add(e.getAsJsonObject());
        }
        return since(list, since);
    }

    // ------------------------------------------------------------------ who and where

    /** The caller named by the request's oauth_token: an event user id or a global user id. */
    synchronized JsonObject userByToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        JsonObject u = users.get(token);
        if (u != null) {
            return u;
        }
        for (JsonObject x : users.values()) {
            if (token.equals(str(x, "$GlobalUserId"))) {
                return x;
            }
        }
        return null;
    }

    synchronized JsonObject userByName(String name) {
        if (name == null) {
            return null;
        }
        for (JsonObject u : users.values()) {
            if (!bool(u, "IsGuest") && (name.equalsIgnoreCase(str(u, "UserName")) || name.equalsIgnoreCase(str(u, "EmailAddress")))) {
                return u;
            }
        }
        return null;
    }

    /** The event a request is about: its application id, its consumer key if that is an event, else the caller's linked event. */
    synchronized Ev eventFor(JsonObject me, String applicationId, String consumerKey) {
        if (applicationId != null && events.containsKey(applicationId)) {
            return events.get(applicationId);
        }
        if (consumerKey != null && events.containsKey(consumerKey)) {
            return events.get(consumerKey);
        }
        if (me != null && currentEvent.containsKey(str(me, "Id"))) {
            return events.get(currentEvent.get(str(me, "Id")));
        }
        return events.values().iterator().next();
    }

    private static boolean memberOf(JsonObject u, String appId) {
        return bool(u, "IsGuest") || contains(u.getAsJsonArray("$Applications"), appId);
    }

    private List<JsonObject> eventUsers(Ev ev) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : users.values()) {
            if (!bool(u, "IsGuest") && !bool(u, "IsDisabled") && memberOf(u, ev.id)) {
                out.add(u);
            }
        }
        return out;
    }

    static JsonObject requireUser(JsonObject me) {
        if (me == null) {
            throw new ApiError(1400, "Your session has expired. Please sign in again.");
        }
        return me;
    }

    /** Guests may not act: 2000 asks them to register (the event's registration is open), 2001 to sign in. */
    private void requireMember(JsonObject me) {
        if (bool(me, "IsGuest")) {
            JsonObject app = apps.get(currentEvent.get(str(me, "Id")));
            JsonObject open = app == null ? null
                    : find(app.getAsJsonObject("Configuration").getAsJsonArray("Settings"), "Name", "RegistrationEnabled");
            if (open != null && "true".equalsIgnoreCase(str(open, "Value"))) {
                throw new ApiError(2000, "Please fill in your profile to use this feature.");
            }
            throw new ApiError(2001, "Please sign in with an account to use this feature.");
        }
    }

    private JsonObject user(String id) {
        JsonObject u = users.get(id);
        if (u == null) {
            throw new ApiError(404, "User " + id + " was not found.");
        }
        return u;
    }

    private JsonObject item(Ev ev, String id) {
        JsonObject i = ev.items.get(id);
        if (i == null || bool(i, "IsDisabled")) {
            throw new ApiError(404, "Item " + id + " was not found.");
        }
        return i;
    }

    /** "me" / "current" / "" in a path stand for the caller. */
    static String self(JsonObject me, String id) {
        if (id == null || id.isEmpty() || "me".equalsIgnoreCase(id) || "current".equalsIgnoreCase(id)) {
            return str(requireUser(me), "Id");
        }
        return id;
    }

    // ------------------------------------------------------------------ rendering

    private int points(Ev ev, String userId) {
        Integer p = ev.points.get(userId);
        return p == null ? 0 : p;
    }

    private List<JsonObject> leaderboardOrder(Ev ev) {
        List<JsonObject> list = eventUsers(ev);
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int c = Integer.compare(points(ev, str(b, "Id")), points(ev, str(a, "Id")));
                return c != 0 ? c : str(a, "Id").compareTo(str(b, "Id"));
            }
        });
        return list;
    }

    /** A user as the app's User model reads it; the password token only for the caller's own link. */
    JsonObject userOut(Ev ev, JsonObject u, boolean withToken) {
        JsonObject o = pub(u);
        String id = str(u, "Id");
        int pts = points(ev, id);
        o.addProperty("Points", String.valueOf(pts));
        o.addProperty("Score", pts);
        int rank = leaderboardOrder(ev).indexOf(u);
        o.addProperty("Rank", rank < 0 ? "" : String.valueOf(rank + 1));
        if (withToken) {
            o.addProperty("PasswordToken", "utok" + id);
        } else {
            o.remove("PasswordToken");
        }
        return o;
    }

    private JsonObject listOf(Ev ev, String listId) {
        return find(ev.lists, "Id", listId);
    }

    /** An item with the caller's view of it (rating, information request) and its average rating. */
    JsonObject itemOut(Ev ev, JsonObject item, JsonObject me) {
        JsonObject o = pub(item);
        String id = str(item, "Id");
        JsonObject list = listOf(ev, str(item, "ListId"));
        o.addProperty("ListName", str(list, "Name"));
        for (String k : new String[] {"Latitude", "Longitude"}) {
            if (o.has(k) && !o.get(k).isJsonNull()) {
                o.addProperty(k, o.get(k).getAsString());
            }
        }
        int sum = 0;
        int n = 0;
        int mine = 0;
        for (JsonObject r : ev.ratings) {
            if (id.equals(str(r, "ItemId")) && !bool(r, "IsDisabled")) {
                sum += r.get("Rating").getAsInt();
                n++;
                if (me != null && str(me, "Id").equals(str(r, "UserId"))) {
                    mine = r.get("Rating").getAsInt();
                }
            }
        }
        if (n > 0) {
            // AverageRating.parse: token 1 the rate, token 4 the count
            o.addProperty("AverageRating", String.format(Locale.US, "%.1f average from %d ratings", (float) sum / n, n));
        } else {
            o.remove("AverageRating");
        }
        o.addProperty("CurrentUserRating", mine);
        boolean requested = false;
        if (me != null) {
            for (JsonObject l : ev.leads) {
                if (!bool(l, "IsDisabled") && id.equals(str(l, "$ItemId")) && str(me, "Id").equals(str(l, "$RequesterId"))) {
                    requested = true;
                }
            }
        }
        o.addProperty("HasRequestedInformation", requested);
        if (!o.has("SurveyIds") || o.get("SurveyIds").isJsonNull()) {
            o.add("SurveyIds", new JsonArray());
        }
        return o;
    }

    private JsonObject itemTarget(Ev ev, String itemId) {
        JsonObject item = ev.items.get(itemId);
        if (item == null) {
            return null;
        }
        JsonObject t = new JsonObject();
        t.addProperty("Id", itemId);
        t.addProperty("Name", str(item, "Name"));
        t.addProperty("Description", str(item, "Summary"));
        t.addProperty("ImageUrl", str(item, "ImageUrl"));
        t.addProperty("DataType", "item");
        JsonObject list = listOf(ev, str(item, "ListId"));
        t.addProperty("ItemType", str(list, "Type"));
        return t;
    }

    private JsonObject groupTarget(Ev ev, String groupId) {
        JsonObject g = find(ev.userGroups, "Id", groupId);
        if (g == null) {
            return null;
        }
        JsonObject t = new JsonObject();
        t.addProperty("Id", groupId);
        t.addProperty("Name", str(g, "Name"));
        t.addProperty("DataType", "usergroup");
        return t;
    }

    private JsonObject userTarget(Ev ev, String userId) {
        JsonObject u = users.get(userId);
        if (u == null) {
            return null;
        }
        int followers = 0;
        for (JsonObject f : ev.follows) {
            if (userId.equals(str(f, "FolloweeId")) && !bool(f, "IsDisabled")) {
                followers++;
            }
        }
        JsonObject t = new JsonObject();
        t.addProperty("Id", userId);
        t.addProperty("Name", (str(u, "FirstName") + " " + str(u, "LastName")).trim());
        t.addProperty("Description", str(u, "Title"));
        t.addProperty("ImageUrl", str(u, "ImageUrl"));
        t.addProperty("DataType", "user");
        t.addProperty("Fact", String.valueOf(followers));
        t.addProperty("FactType", "followers");
        return t;
    }

    JsonObject likeOut(Ev ev, JsonObject like) {
        JsonObject o = pub(like);
        o.remove("ActivityId");
        o.add("User", userOut(ev, users.get(str(like, "UserId")), false));
        return o;
    }

    JsonObject commentOut(Ev ev, JsonObject c) {
        JsonObject o = pub(c);
        o.remove("ActivityId");
        o.add("User", userOut(ev, users.get(str(c, "UserId")), false));
        return o;
    }

    /** An activity of the feed as ActivityFeedItem reads it, with its current likes and comments. */
    JsonObject activityOut(Ev ev, JsonObject a, JsonObject me) {
        JsonObject o = pub(a);
        String id = str(a, "Id");
        o.add("Source", userOut(ev, users.get(str(a, "$SourceId")), false));
        JsonObject target = str(a, "$TargetUserId") != null ? userTarget(ev, str(a, "$TargetUserId"))
                : str(a, "$TargetItemId") != null ? itemTarget(ev, str(a, "$TargetItemId"))
                : str(a, "$TargetGroupId") != null ? groupTarget(ev, str(a, "$TargetGroupId")) : null;
        if (target != null && o.has("ActivityContext") && o.getAsJsonObject("ActivityContext").has("Rating")) {
            target.addProperty("Fact", o.getAsJsonObject("ActivityContext").getAsJsonObject("Rating").get("Rating").getAsString());
            target.addProperty("FactType", "rating");
        }
        o.add("Target", target == null ? JsonNull.INSTANCE : target);
        JsonArray likes = new JsonArray();
        for (JsonObject l : ev.likes) {
            if (id.equals(str(l, "ActivityId")) && !bool(l, "IsDisabled")) {
                likes.add(likeOut(ev, l));
            }
        }
        o.add("Likes", likes);
        JsonArray comments = new JsonArray();
        int order = 0;
        for (JsonObject c : ev.comments) {
            if (id.equals(str(c, "ActivityId")) && !bool(c, "IsDisabled")) {
                JsonObject co = commentOut(ev, c);
                co.addProperty("DisplayOrder", order++);
                comments.add(co);
            }
        }
        o.add("Comments", comments);
        if (!o.has("Images")) {
            o.add("Images", new JsonArray());
        }
        if (!o.has("Associations")) {
            o.add("Associations", new JsonArray());
        }
        if (!o.has("ActivityContext")) {
            o.add("ActivityContext", new JsonObject());
        }
        if (!o.has("IsPromoted")) {
            o.addProperty("IsPromoted", false);
        }
        JsonArray cta = new JsonArray();
        if (target != null && "item".equals(str(target, "DataType")) && o.get("Type").getAsInt() == 2) {
            // a rating invites the reader to rate the item too
            boolean rated = false;
            for (JsonObject r : ev.ratings) {
                rated |= me != null && str(me, "Id").equals(str(r, "UserId")) && str(target, "Id").equals(str(r, "ItemId"))
                        && !bool(r, "IsDisabled");
            }
            JsonObject c = new JsonObject();
            c.addProperty("Title", "Rate");
            c.addProperty("Route", "dd://item/" + str(target, "Id"));
            c.addProperty("HasCurrentUserPerformedAction", rated);
            cta.add(c);
        }
        if (a.has("CallToAction")) {
            boolean done = me != null && contains(a.getAsJsonArray("$PerformedBy"), str(me, "Id"));
            for (JsonElement e : a.getAsJsonArray("CallToAction")) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                c.addProperty("HasCurrentUserPerformedAction", done);
                cta.add(c);
            }
        }
        o.add("CallToAction", cta);
        return o;
    }

    JsonObject groupOut(Ev ev, JsonObject g, JsonObject me) {
        JsonObject o = pub(g);
        JsonArray acts = new JsonArray();
        for (JsonElement e : g.getAsJsonArray("Activities")) {
            JsonObject a = ev.activities.get(str(e.getAsJsonObject(), "Id"));
            if (a != null && !bool(a, "IsDisabled")) {
                acts.add(activityOut(ev, a, me));
            }
        }
        o.add("Activities", acts);
        // a user's group holding one live activity is that single activity (type None)
        if (o.has("Type") && o.get("Type").getAsInt() == 1 && acts.size() == 1) {
            o.addProperty("Type", 0);
        }
        if (!o.has("IsFeedSorted")) {
            o.addProperty("IsFeedSorted", false);
        }
        return o;
    }

    private JsonObject ratingOut(Ev ev, JsonObject r, JsonObject me) {
        JsonObject o = pub(r);
        o.add("Source", userOut(ev, users.get(str(r, "UserId")), false));
        JsonObject item = ev.items.get(str(r, "ItemId"));
        o.add("Item", item == null ? JsonNull.INSTANCE : itemOut(ev, item, me));
        return o;
    }

    private JsonObject favoriteOut(Ev ev, JsonObject f, JsonObject me) {
        JsonObject o = pub(f);
        JsonObject item = ev.items.get(str(f, "ItemId"));
        o.add("Item", item == null ? JsonNull.INSTANCE : itemOut(ev, item, me));
        return o;
    }

    private JsonObject showupOut(Ev ev, JsonObject s) {
        JsonObject o = pub(s);
        JsonObject item = ev.items.get(str(s, "ItemId"));
        JsonObject small = new JsonObject();
        small.addProperty("Id", str(s, "ItemId"));
        small.addProperty("Name", str(item, "Name"));
        small.addProperty("ListId", str(item, "ListId"));
        o.add("Item", small);
        o.add("User", userOut(ev, users.get(str(s, "UserId")), false));
        return o;
    }

    private JsonObject followLinkOut(Ev ev, JsonObject f, String otherUserId) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", str(f, "Id"));
        o.add("User", userOut(ev, users.get(otherUserId), false));
        o.addProperty("Updated", str(f, "Updated"));
        o.addProperty("IsDisabled", bool(f, "IsDisabled"));
        return o;
    }

    private JsonObject notificationOut(Ev ev, JsonObject n) {
        JsonObject o = pub(n);
        JsonObject src = users.get(str(n, "$SourceId"));
        o.add("Source", src == null ? JsonNull.INSTANCE : userOut(ev, src, false));
        return o;
    }

    JsonObject leadOut(Ev ev, JsonObject l) {
        JsonObject o = pub(l);
        JsonObject capturer = users.get(str(l, "$CapturerId"));
        o.add("User", capturer == null ? JsonNull.INSTANCE : userOut(ev, capturer, false));
        return o;
    }

    // ------------------------------------------------------------------ points and badges

    private JsonObject award(Ev ev, String userId, int type, int pts, JsonArray into) {
        ev.points.put(userId, points(ev, userId) + pts);
        JsonObject a = new JsonObject();
        a.addProperty("Points", String.valueOf(pts));
        a.addProperty("Type", type);
        if (into != null) {
            into.add(a);
        }
        return a;
    }

    private int count(Ev ev, String userId, String what) {
        int n = 0;
        if ("checkins".equals(what)) {
            for (JsonObject a : ev.activities.values()) {
                if (str(a, "Id").startsWith("CHK-") && userId.equals(str(a, "$SourceId")) && !bool(a, "IsDisabled")) {
                    n++;
                }
            }
        } else if ("ratings".equals(what)) {
            for (JsonObject r : ev.ratings) {
                if (userId.equals(str(r, "UserId")) && !bool(r, "IsDisabled")) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Awards the stickers whose threshold the user now reaches; returns them as Badges. */
    private JsonArray newBadges(Ev ev, String userId) {
        JsonArray badges = new JsonArray();
        for (JsonElement e : ev.stickers) {
            JsonObject s = e.getAsJsonObject();
            String on = str(s, "$AwardOn");
            if (!"checkins".equals(on) && !"ratings".equals(on)) {
                continue;
            }
            boolean has = false;
            for (JsonObject aw : ev.stickerAwards) {
                if (userId.equals(str(aw, "UserId")) && str(s, "StickerId").equals(str(aw, "StickerId"))) {
                    has = true;
                }
            }
            if (!has && count(ev, userId, on) >= s.get("$Count").getAsInt()) {
                JsonObject aw = new JsonObject();
                aw.addProperty("UserId", userId);
                aw.addProperty("StickerId", s.get("StickerId").getAsInt());
                aw.addProperty("Created", stamp());
                ev.stickerAwards.add(aw);
                badges.add(pub(s));
                notify(ev, userId, null, 3, "New badge", "You earned the badge \"" + str(s, "Name") + "\".",
                        str(s, "StickerId"), "dd://profile/" + userId);
            }
        }
        return badges;
    }

    private void notify(Ev ev, String toUserId, String fromUserId, int type, String title, String text, String targetId, String route) {
        if (toUserId.equals(fromUserId)) {
            return;
        }
        JsonObject n = new JsonObject();
        n.addProperty("Id", "N-" + newId());
        n.addProperty("$UserId", toUserId);
        n.addProperty("Title", title);
        n.addProperty("Description", text);
        n.addProperty("Type", type);
        n.addProperty("$SourceId", fromUserId);
        n.addProperty("TargetId", targetId);
        n.addProperty("IsHidden", false);
        n.addProperty("Route", route);
        n.addProperty("Updated", stamp());
        n.addProperty("IsDisabled", false);
        ev.notifications.add(n);
    }

    private static String fullName(JsonObject u) {
        return ((str(u, "FirstName") == null ? "" : str(u, "FirstName")) + " "
                + (str(u, "LastName") == null ? "" : str(u, "LastName"))).trim();
    }

    // ------------------------------------------------------------------ sign-in (global users)

    private JsonObject globalUserOut(JsonObject u) {
        JsonObject g = new JsonObject();
        g.addProperty("Id", str(u, "$GlobalUserId"));
        g.addProperty("UserId", str(u, "$GlobalUserId"));
        g.addProperty("UserName", str(u, "UserName"));
        g.addProperty("EmailAddress", str(u, "EmailAddress"));
        g.addProperty("FirstName", str(u, "FirstName"));
        g.addProperty("LastName", str(u, "LastName"));
        g.addProperty("PasswordToken", "gtok" + str(u, "$GlobalUserId"));
        g.addProperty("IsGuest", bool(u, "IsGuest"));
        g.addProperty("Updated", str(u, "Updated"));
        g.addProperty("IsDisabled", false);
        return g;
    }

    /** E-mail sign-in: 1404 when the account needs a password, 1401 for a wrong one, 1405 without access. */
    public synchronized JsonObject authenticate(String userName, String password, String installId) {
        if (userName == null || userName.trim().isEmpty()) {
            throw new ApiError(1404, "Please enter your e-mail address and password.");
        }
        JsonObject u = userByName(userName.trim());
        if (u == null) {
            if (!bool(bundle, "OpenRegistration")) {
                throw new ApiError(1405, "There is no account for " + userName + ".");
            }
            u = newUser(userName.trim(), false);
        }
        if (bool(u, "IsDisabled") || u.getAsJsonArray("$Applications").size() == 0) {
            throw new ApiError(1405, "This account has no access to the events of this app.");
        }
        String expected = str(u, "$Password");
        if (expected != null) {
            if (password == null || password.isEmpty()) {
                throw new ApiError(1404, "This account is protected by a password.");
            }
            if (!expected.equals(password)) {
                throw new ApiError(1401, "The password is not correct.");
            }
        }
        return globalUserOut(u);
    }

    private JsonObject newUser(String email, boolean guest) {
        String id = newId();
        JsonObject u = new JsonObject();
        u.addProperty("Id", id);
        u.addProperty("UserId", id);
        u.addProperty("$GlobalUserId", "8" + id);
        JsonArray apps = new JsonArray();
        for (String a : this.apps.keySet()) {
            apps.add(a);
        }
        u.add("$Applications", apps);
        u.addProperty("UserName", guest ? "guest-" + id : email);
        u.addProperty("EmailAddress", guest ? null : email);
        u.addProperty("FirstName", guest ? "Guest" : "");
        u.addProperty("LastName", "");
        u.addProperty("ImageUrl", base + "/images/noface.png");
        u.addProperty("AllowMessaging", false);
        u.addProperty("IsExhibitor", false);
        u.addProperty("IsProfileSetup", false);
        u.addProperty("IsGuest", guest);
        u.add("UserGroups", new JsonArray());
        u.addProperty("Updated", stamp());
        u.addProperty("IsDisabled", false);
        users.put(id, u);
        return u;
    }

    /** Guest sign-in: one guest account per install id. */
    public synchronized JsonObject authenticateGuest(String installId) {
        String known = installId == null ? null : guestByInstall.get(installId);
        JsonObject u = known == null ? null : users.get(known);
        if (u == null) {
            u = newUser(null, true);
            if (installId != null) {
                guestByInstall.put(installId, str(u, "Id"));
            }
        }
        return globalUserOut(u);
    }

    /** Password reset: 1106 for an unknown e-mail; the request is kept (see BackendServer.state()). */
    public synchronized boolean resetPassword(String userName) {
        JsonObject u = userByName(userName);
        if (u == null) {
            throw new ApiError(1106, "There is no account with this e-mail address.");
        }
        JsonObject r = new JsonObject();
        r.addProperty("UserName", str(u, "UserName"));
        r.addProperty("Created", stamp());
        passwordResets.add(r);
        return true;
    }

    /** The bundle's events the caller may open (all when the caller is unknown). */
    public synchronized JsonArray applications(JsonObject me, String bundleId) {
        if (bundleId != null && !bundleId.equalsIgnoreCase(str(bundle, "Id"))) {
            throw new ApiError(404, "Unknown bundle " + bundleId + ".");
        }
        JsonArray out = new JsonArray();
        for (JsonObject a : apps.values()) {
            if (me == null || memberOf(me, str(a, "Id"))) {
                out.add(pub(a));
            }
        }
        return out;
    }

    public synchronized JsonObject application(String appId) {
        JsonObject a = apps.get(appId);
        if (a == null) {
            throw new ApiError(404, "Unknown event " + appId + ".");
        }
        return pub(a);
    }

    /** Links the signed-in account to an event: the event user with its password token. */
    public synchronized JsonObject linkUser(JsonObject me, String appId) {
        requireUser(me);
        if (!apps.containsKey(appId)) {
            throw new ApiError(404, "Unknown event " + appId + ".");
        }
        if (!memberOf(me, appId)) {
            throw new ApiError(1405, "This account has no access to this event.");
        }
        currentEvent.put(str(me, "Id"), appId);
        return userOut(events.get(appId), me, true);
    }

    public synchronized boolean declareInterest(JsonObject me, String body) {
        JsonObject r = new JsonObject();
        r.addProperty("UserId", me == null ? null : str(me, "Id"));
        r.addProperty("Body", body);
        r.addProperty("Created", stamp());
        declaredInterest.add(r);
        return true;
    }

    // ------------------------------------------------------------------ users

    public synchronized JsonObject settings(JsonObject me) {
        JsonObject s = userSettings.get(str(requireUser(me), "Id"));
        if (s == null) {
            s = new JsonObject();
            s.addProperty("SendToFollowers", true);
            s.addProperty("ReceiveFromFollowers", true);
            s.addProperty("AllowMessaging", bool(me, "AllowMessaging"));
        }
        return s.deepCopy();
    }

    public synchronized boolean logout(JsonObject me, String deviceId) {
        JsonObject r = new JsonObject();
        r.addProperty("UserId", str(requireUser(me), "Id"));
        r.addProperty("DeviceId", deviceId);
        r.addProperty("Created", stamp());
        logouts.add(r);
        currentEvent.remove(str(me, "Id"));
        return true;
    }

    public synchronized JsonObject getUser(Ev ev, String id) {
        return userOut(ev, user(id), false);
    }

    /** Profile update by the user itself; 316 when the e-mail belongs to another account. */
    public synchronized JsonObject updateUser(Ev ev, JsonObject me, String id, JsonObject body) {
        requireUser(me);
        if (!str(me, "Id").equals(id)) {
            throw new ApiError(403, "You can only change your own profile.");
        }
        String email = any(body, "EmailAddress");
        if (email != null && !email.trim().isEmpty()) {
            for (JsonObject other : users.values()) {
                if (other != me && (email.trim().equalsIgnoreCase(str(other, "EmailAddress"))
                        || email.trim().equalsIgnoreCase(str(other, "UserName")))) {
                    throw new ApiError(316, "This e-mail address is registered to another account.");
                }
            }
            me.addProperty("EmailAddress", email.trim());
            if (bool(me, "IsGuest") || str(me, "UserName") == null || str(me, "UserName").startsWith("guest-")) {
                me.addProperty("UserName", email.trim());
                // a guest who gives an e-mail address registers: the account is no longer a guest's
                me.addProperty("IsGuest", false);
            }
        }
        for (String k : new String[] {"FirstName", "LastName", "Title", "Company", "Phone", "City", "Bio"}) {
            String v = str(body, k);
            if (v != null) {
                me.addProperty(k, v);
            }
        }
        if (body.has("AllowMessaging") && !body.get("AllowMessaging").isJsonNull()) {
            me.addProperty("AllowMessaging", body.get("AllowMessaging").getAsBoolean());
        }
        if (body.has("UserGroups") && body.get("UserGroups").isJsonArray()) {
            // people matching: the groups the user picked, which give the matches
            me.add("UserGroups", body.getAsJsonArray("UserGroups").deepCopy());
        }
        String first = str(me, "FirstName");
        String last = str(me, "LastName");
        me.addProperty("IsProfileSetup", first != null && !first.trim().isEmpty() && last != null && !last.trim().isEmpty());
        me.addProperty("Updated", stamp());
        return userOut(ev, me, false);
    }

    /** Users of the event (not guests), changed after `since` when given. */
    public synchronized JsonArray usersInApp(Ev ev, long sinceMs, int page, int count) {
        List<JsonObject> list = eventUsers(ev);
        JsonArray out = new JsonArray();
        int skip = page > 0 && count > 0 ? (page - 1) * count : 0;
        for (JsonObject u : list) {
            if (sinceMs >= 0 && ms(u, "Updated") <= sinceMs) {
                continue;
            }
            if (skip-- > 0) {
                continue;
            }
            if (count > 0 && out.size() >= count) {
                break;
            }
            out.add(userOut(ev, u, false));
        }
        return out;
    }

    /** Users sharing a user group with the caller. */
    public synchronized JsonArray matches(Ev ev, JsonObject me) {
        requireUser(me);
        JsonArray mine = me.getAsJsonArray("UserGroups");
        JsonArray out = new JsonArray();
        for (JsonObject u : eventUsers(ev)) {
            if (u == me) {
                continue;
            }
            boolean shared = false;
            for (JsonElement g : u.getAsJsonArray("UserGroups")) {
                if (contains(mine, g.getAsString())) {
                    shared = true;
                }
            }
            if (shared) {
                out.add(userOut(ev, u, false));
            }
        }
        return out;
    }

    public synchronized JsonArray usersInGroup(Ev ev, String groupId) {
        if (find(ev.userGroups, "Id", groupId) == null) {
            throw new ApiError(404, "User group " + groupId + " was not found.");
        }
        JsonArray out = new JsonArray();
        for (JsonObject u : eventUsers(ev)) {
            if (contains(u.getAsJsonArray("UserGroups"), groupId)) {
                out.add(userOut(ev, u, false));
            }
        }
        return out;
    }

    /** Name, company or title containing every word of the query. */
    public synchronized JsonArray search(Ev ev, String q) {
        String[] words = q == null ? new String[0] : q.trim().toLowerCase(Locale.US).split("\\s+");
        JsonArray out = new JsonArray();
        for (JsonObject u : eventUsers(ev)) {
            String hay = (fullName(u) + " " + str(u, "Company") + " " + str(u, "Title") + " " + str(u, "UserName")).toLowerCase(Locale.US);
            boolean all = true;
            for (String w : words) {
                if (!w.isEmpty() && !hay.contains(w)) {
                    all = false;
                }
            }
            if (all) {
                out.add(userOut(ev, u, false));
            }
        }
        return out;
    }

    public synchronized JsonArray leaderboard(Ev ev) {
        JsonArray out = new JsonArray();
        for (JsonObject u : leaderboardOrder(ev)) {
            out.add(userOut(ev, u, false));
        }
        return out;
    }

    public synchronized JsonArray followers(Ev ev, String userId) {
        user(userId);
        JsonArray out = new JsonArray();
        for (JsonObject f : ev.follows) {
            if (userId.equals(str(f, "FolloweeId")) && !bool(f, "IsDisabled")) {
                out.add(userOut(ev, users.get(str(f, "FollowerId")), false));
            }
        }
        return out;
    }

    public synchronized JsonArray following(Ev ev, String userId) {
        user(userId);
        JsonArray out = new JsonArray();
        for (JsonObject f : ev.follows) {
            if (userId.equals(str(f, "FollowerId")) && !bool(f, "IsDisabled")) {
                out.add(userOut(ev, users.get(str(f, "FolloweeId")), false));
            }
        }
        return out;
    }

    private JsonObject followRecord(Ev ev, String follower, String followee) {
        for (JsonObject f : ev.follows) {
            if (follower.equals(str(f, "FollowerId")) && followee.equals(str(f, "FolloweeId"))) {
                return f;
            }
        }
        return null;
    }

    /** The caller follows the user: kept, shown in the feed, notified; returns the followed user. */
    public synchronized JsonObject follow(Ev ev, JsonObject me, String userId) {
        requireUser(me);
        requireMember(me);
        JsonObject other = user(userId);
        String myId = str(me, "Id");
        if (myId.equals(userId)) {
            throw new ApiError(400, "You cannot follow yourself.");
        }
        JsonObject f = followRecord(ev, myId, userId);
        if (f == null || bool(f, "IsDisabled")) {
            if (f == null) {
                f = new JsonObject();
                f.addProperty("Id", newId());
                f.addProperty("FollowerId", myId);
                f.addProperty("FolloweeId", userId);
                ev.follows.add(f);
            }
            f.addProperty("IsDisabled", false);
            f.addProperty("Updated", stamp());
            JsonObject a = newActivity(ev, "FOL-" + str(f, "Id") + "-" + newId(), str(f, "Id"), myId, 3, "is now following");
            a.addProperty("$TargetUserId", userId);
            addGroup(ev, a, 1, "followed");
            notify(ev, userId, myId, 5, "New follower", fullName(me) + " is now following you.", myId, "dd://profile/" + myId);
        }
        return userOut(ev, other, false);
    }

    public synchronized JsonObject unfollow(Ev ev, JsonObject me, String userId) {
        requireUser(me);
        JsonObject other = user(userId);
        JsonObject f = followRecord(ev, str(me, "Id"), userId);
        if (f != null && !bool(f, "IsDisabled")) {
            f.addProperty("IsDisabled", true);
            f.addProperty("Updated", stamp());
        }
        return userOut(ev, other, false);
    }

    /** Social network tokens: partner 1 Facebook, 2 Twitter, 6 LinkedIn (OAuthPartner). */
    public synchronized boolean setOAuthToken(JsonObject me, String partner, JsonObject body, boolean connect) {
        requireUser(me);
        String flag;
        switch (partner) {
            case "1":
                flag = "IsOAuthConnectedToFacebook";
                if (connect) {
                    me.addProperty("FacebookUserId", any(body, "FacebookUserId"));
                }
                break;
            case "2":
                flag = "IsOAuthConnectedToTwitter";
                if (connect) {
                    me.addProperty("TwitterUserName", any(body, "TwitterUserName"));
                }
                break;
            case "6":
                flag = "IsOAuthConnectedToLinkedIn";
                if (connect) {
                    me.addProperty("LinkedInId", any(body, "LinkedInId"));
                }
                break;
            default:
                throw new ApiError(400, "Unknown social network " + partner + ".");
        }
        me.addProperty(flag, connect);
        me.addProperty("Updated", stamp());
        JsonObject r = body == null ? new JsonObject() : body.deepCopy();
        r.addProperty("$UserId", str(me, "Id"));
        r.addProperty("$Partner", partner);
        r.addProperty("$Connect", connect);
        oauthRequests.add(r);
        return true;
    }

    /** A new profile photo: served at /uploads/<id>.jpg and set as the user's image. */
    public synchronized JsonObject uploadProfileImage(Ev ev, JsonObject me, byte[] jpeg) {
        requireUser(me);
        JsonObject img = storeUpload(jpeg, 0);
        boolean first = str(me, "ImageUrl") == null || str(me, "ImageUrl").contains("noface");
        me.addProperty("ImageUrl", str(img, "Url"));
        me.addProperty("Updated", stamp());
        if (first) {
            award(ev, str(me, "Id"), 9, 10, null);
        }
        return img;
    }

    private JsonObject storeUpload(byte[] data, int order) {
        if (data == null || data.length == 0) {
            throw new ApiError(400, "The image is empty.");
        }
        String id = newId();
        uploads.put(id, data);
        JsonObject img = new JsonObject();
        img.addProperty("Id", id);
        // the app asks for a size by replacing what follows the last '-' (Utils.formatImageSizeUrl)
        img.addProperty("Url", base + "/uploads/" + id + "-original.jpg");
        img.addProperty("ThumbnailUrl", base + "/uploads/" + id + "-original.jpg");
        img.addProperty("DisplayOrder", order);
        img.addProperty("Updated", stamp());
        img.addProperty("IsDisabled", false);
        return img;
    }

    synchronized byte[] upload(String id) {
        return uploads.get(id);
    }

    // ------------------------------------------------------------------ items

    public synchronized JsonObject getItem(Ev ev, JsonObject me, String id) {
        return itemOut(ev, item(ev, id), me);
    }

    public synchronized JsonArray ratings(Ev ev, JsonObject me, String itemId) {
        item(ev, itemId);
        JsonArray out = new JsonArray();
        for (JsonObject r : ev.ratings) {
            if (itemId.equals(str(r, "ItemId")) && !bool(r, "IsDisabled")) {
                out.add(ratingOut(ev, r, me));
            }
        }
        return out;
    }

    /** Creates or changes the caller's rating of an item (one per user and item). */
    public synchronized JsonObject rate(Ev ev, JsonObject me, String itemId, String ratingId, JsonObject body) {
        requireUser(me);
        requireMember(me);
        JsonObject item = item(ev, itemId);
        int value = body.has("Rating") ? body.get("Rating").getAsInt() : 0;
        if (value < 1 || value > 5) {
            throw new ApiError(400, "A rating is 1 to 5 stars.");
        }
        String myId = str(me, "Id");
        JsonObject r = null;
        for (JsonObject x : ev.ratings) {
            if ((ratingId != null && ratingId.equals(str(x, "Id")))
                    || (myId.equals(str(x, "UserId")) && itemId.equals(str(x, "ItemId")))) {
                r = x;
            }
        }
        boolean isNew = r == null || bool(r, "IsDisabled");
        if (r == null) {
            r = new JsonObject();
            r.addProperty("Id", newId());
            r.addProperty("UserId", myId);
            r.addProperty("ItemId", itemId);
            ev.ratings.add(r);
        }
        r.addProperty("Rating", value);
        if (isNew || body.has("Comments") || body.has("Comment")) {
            r.addProperty("Comments", any(body, "Comments", "Comment"));
        }
        r.addProperty("IsDisabled", false);
        r.addProperty("Updated", stamp());
        item.addProperty("Updated", str(r, "Updated")); // its average rating changed
        if (isNew) {
            award(ev, myId, 7, 10, null);
            JsonObject a = newActivity(ev, "RAT-" + str(r, "Id"), str(r, "Id"), myId, 2, "rated");
            a.addProperty("$TargetItemId", itemId);
            JsonObject ctx = new JsonObject();
            JsonObject rating = new JsonObject();
            rating.addProperty("Rating", value);
            rating.addProperty("Comment", str(r, "Comments"));
            ctx.add("Rating", rating);
            a.add("ActivityContext", ctx);
            addGroup(ev, a, 1, "rated");
            newBadges(ev, myId);
        } else {
            JsonObject a = ev.activities.get("RAT-" + str(r, "Id"));
            if (a != null) {
                JsonObject rating = a.getAsJsonObject("ActivityContext").getAsJsonObject("Rating");
                rating.addProperty("Rating", value);
                rating.addProperty("Comment", str(r, "Comments"));
            }
        }
        return ratingOut(ev, r, me);
    }

    /** Favourite (or agenda bookmark) of the caller; returns the item. */
    public synchronized JsonObject favorite(Ev ev, JsonObject me, String userId, String itemId, boolean add) {
        requireUser(me);
        if (!str(me, "Id").equals(userId)) {
            throw new ApiError(403, "You can only change your own favourites.");
        }
        JsonObject item = item(ev, itemId);
        JsonObject f = null;
        for (JsonObject x : ev.favorites) {
            if (userId.equals(str(x, "UserId")) && itemId.equals(str(x, "ItemId"))) {
                f = x;
            }
        }
        if (add && (f == null || bool(f, "IsDisabled"))) {
            if (f == null) {
                f = new JsonObject();
                f.addProperty("Id", newId());
                f.addProperty("UserId", userId);
                f.addProperty("ItemId", itemId);
                ev.favorites.add(f);
            }
            f.addProperty("IsDisabled", false);
            f.addProperty("Updated", stamp());
            if (!bool(me, "IsGuest")) {
                boolean agenda = "AGENDA".equalsIgnoreCase(str(listOf(ev, str(item, "ListId")), "Type"));
                JsonObject a = newActivity(ev, "FAV-" + str(f, "Id") + "-" + newId(), str(f, "Id"), userId,
                        agenda ? 7 : 6, agenda ? "added to their agenda" : "favorited");
                a.addProperty("$TargetItemId", itemId);
                addGroup(ev, a, 1, agenda ? "added to agenda" : "favorited");
            }
        } else if (!add && f != null && !bool(f, "IsDisabled")) {
            f.addProperty("IsDisabled", true);
            f.addProperty("Updated", stamp());
        }
        return itemOut(ev, item, me);
    }

    /** The organiser moves a session: its new start and end show in the next data dump. */
    public synchronized void reschedule(String eventId, String itemId, long startMs, long endMs) {
        JsonObject i = item(events.get(eventId), itemId);
        i.addProperty("StartDate", fmt(startMs));
        i.addProperty("EndDate", fmt(endMs));
        i.addProperty("Updated", stamp());
    }

    /** The caller shows up at a session (once per session). */
    public synchronized JsonObject showup(Ev ev, JsonObject me, String itemId) {
        requireUser(me);
        requireMember(me);
        item(ev, itemId);
        String myId = str(me, "Id");
        for (JsonObject s : ev.showups) {
            if (myId.equals(str(s, "UserId")) && itemId.equals(str(s, "ItemId")) && !bool(s, "IsDisabled")) {
                return showupOut(ev, s);
            }
        }
        JsonObject s = new JsonObject();
        s.addProperty("Id", newId());
        s.addProperty("UserId", myId);
        s.addProperty("ItemId", itemId);
        s.addProperty("Updated", stamp());
        s.addProperty("IsDisabled", false);
        ev.showups.add(s);
        award(ev, myId, 20, 5, null);
        return showupOut(ev, s);
    }

    public synchronized JsonArray showupsOf(Ev ev, String itemId) {
        JsonArray out = new JsonArray();
        for (JsonObject s : ev.showups) {
            if (itemId.equals(str(s, "ItemId")) && !bool(s, "IsDisabled")) {
                out.add(showupOut(ev, s));
            }
        }
        return out;
    }

    /** A message to an exhibitor item that takes messages. */
    public synchronized JsonObject message(Ev ev, JsonObject me, String itemId, JsonObject body) {
        requireUser(me);
        requireMember(me);
        JsonObject item = item(ev, itemId);
        if (!bool(item, "CanMessage")) {
            throw new ApiError(403, str(item, "Name") + " does not take messages.");
        }
        String text = any(body, "Body", "Message", "Text");
        if (text == null || text.trim().isEmpty()) {
            throw new ApiError(400, "The message is empty.");
        }
        JsonObject m = new JsonObject();
        m.addProperty("Id", newId());
        m.addProperty("ItemId", itemId);
        m.addProperty("Body", text);
        m.addProperty("UserId", str(me, "Id"));
        m.addProperty("Created", stamp());
        m.addProperty("Updated", str(m, "Created"));
        m.addProperty("IsDisabled", false);
        ev.messages.add(m);
        JsonObject o = pub(m);
        o.add("User", userOut(ev, me, false));
        return o;
    }

    // ------------------------------------------------------------------ leads

    private void requireExhibitor(JsonObject me) {
        requireUser(me);
        if (!bool(me, "IsExhibitor")) {
            throw new ApiError(403, "Lead capture is only available to exhibitors.");
        }
    }

    public synchronized JsonArray leads(Ev ev, JsonObject me, long sinceMs) {
        requireExhibitor(me);
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject l : ev.leads) {
            if (str(me, "Id").equals(str(l, "$CapturerId"))) {
                mine.add(l);
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject l : since(mine, sinceMs)) {
            out.add(leadOut(ev, l));
        }
        return out;
    }

    /** A scanned or typed lead of an exhibitor; the same TempId twice (offline retry) updates it. */
    public synchronized JsonObject createLead(Ev ev, JsonObject me, JsonObject body) {
        requireExhibitor(me);
        String tempId = str(body, "TempId");
        JsonObject lead = null;
        for (JsonObject l : ev.leads) {
            if (tempId != null && tempId.equals(str(l, "TempId")) && str(me, "Id").equals(str(l, "$CapturerId"))) {
                lead = l;
            }
        }
        if (lead == null) {
            lead = new JsonObject();
            lead.addProperty("Id", newId());
            lead.addProperty("$CapturerId", str(me, "Id"));
            lead.addProperty("TempId", tempId);
            long created = ms(str(body, "Created"));
            lead.addProperty("Created", created > 0 ? fmt(created) : stamp());
            ev.leads.add(lead);
        }
        JsonObject lu = body.has("LeadUser") && body.get("LeadUser").isJsonObject() ? body.getAsJsonObject("LeadUser").deepCopy() : new JsonObject();
        String ident = str(lu, "Identifier");
        for (JsonObject u : users.values()) {
            if (ident != null && (ident.equals(str(u, "$BadgeId")) || ident.equals(str(u, "Id")))) {
                lu.addProperty("Id", str(u, "Id"));
                lu.addProperty("ImageUrl", str(u, "ImageUrl"));
                for (String k : new String[] {"FirstName", "LastName", "EmailAddress", "Title", "Company"}) {
                    if (str(lu, k) == null || str(lu, k).isEmpty()) {
                        lu.addProperty(k, str(u, k));
                    }
                }
            }
        }
        lead.add("LeadUser", lu);
        lead.addProperty("Notes", str(body, "Notes"));
        lead.addProperty("ScannedData", str(body, "ScannedData"));
        lead.addProperty("ScanType", body.has("ScanType") ? body.get("ScanType").getAsInt() : 0);
        lead.addProperty("Source", body.has("Source") ? body.get("Source").getAsInt() : 1);
        lead.addProperty("IsDisabled", false);
        lead.addProperty("Updated", stamp());
        return leadOut(ev, lead);
    }

    /** Information request of the caller about an exhibitor item: a lead for each of its exhibitors. */
    public synchronized JsonArray requestInformation(Ev ev, JsonObject me, String itemId, JsonObject body, boolean add) {
        requireUser(me);
        requireMember(me);
        JsonObject item = item(ev, itemId);
        if (add && !bool(item, "CanRequestInformation")) {
            throw new ApiError(403, str(item, "Name") + " does not take information requests.");
        }
        String myId = str(me, "Id");
        item.addProperty("Updated", stamp()); // the caller's HasRequestedInformation changes
        JsonArray out = new JsonArray();
        for (JsonObject l : ev.leads) {
            if (itemId.equals(str(l, "$ItemId")) && myId.equals(str(l, "$RequesterId")) && !bool(l, "IsDisabled")) {
                if (!add) {
                    l.addProperty("IsDisabled", true);
                    l.addProperty("Updated", stamp());
                }
                out.add(leadOut(ev, l));
            }
        }
        if (add && out.size() == 0) {
            JsonArray owners = item.getAsJsonArray("$Owners");
            List<String> capturers = new ArrayList<>();
            if (owners != null) {
                for (JsonElement o : owners) {
                    capturers.add(o.getAsString());
                }
            }
            if (capturers.isEmpty()) {
                capturers.add(null);
            }
            for (String capturer : capturers) {
                JsonObject l = new JsonObject();
                l.addProperty("Id", newId());
                l.addProperty("$CapturerId", capturer);
                l.addProperty("$ItemId", itemId);
                l.addProperty("$RequesterId", myId);
                JsonObject lu = new JsonObject();
                lu.addProperty("Id", myId);
                lu.addProperty("Identifier", str(me, "$BadgeId"));
                for (String k : new String[] {"FirstName", "LastName", "EmailAddress", "Title", "Company", "ImageUrl"}) {
                    lu.addProperty(k, str(me, k));
                }
                l.add("LeadUser", lu);
                l.addProperty("Notes", body == null ? "" : str(body, "Notes"));
                l.addProperty("ScannedData", (String) null);
                l.addProperty("ScanType", 0);
                l.addProperty("Source", 2);
                l.addProperty("TempId", (String) null);
                l.addProperty("Created", stamp());
                l.addProperty("Updated", str(l, "Created"));
                l.addProperty("IsDisabled", false);
                ev.leads.add(l);
                out.add(leadOut(ev, l));
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ stickers

    /** The v1 sticker lists of a user: acquired ones (with their date) and the others. */
    public synchronized JsonObject stickers(Ev ev, String userId) {
        user(userId);
        JsonArray acquired = new JsonArray();
        JsonArray others = new JsonArray();
        for (JsonElement e : ev.stickers) {
            JsonObject s = e.getAsJsonObject();
            JsonObject award = null;
            for (JsonObject aw : ev.stickerAwards) {
                if (userId.equals(str(aw, "UserId")) && str(s, "StickerId").equals(str(aw, "StickerId"))) {
                    award = aw;
                }
            }
            JsonObject o = pub(s);
            o.remove("IsDisabled");
            o.addProperty("Created", award == null ? null : str(award, "Created"));
            (award == null ? others : acquired).add(o);
        }
        JsonObject out = new JsonObject();
        out.add("AcquiredOnes", acquired);
        out.add("NonAcquiredOnes", others);
        return out;
    }

    // ------------------------------------------------------------------ surveys, notifications, metrics

    public synchronized JsonObject answer(Ev ev, JsonObject me, String surveyId, String questionId, JsonObject body) {
        requireUser(me);
        JsonObject survey = find(ev.surveys, "Id", surveyId);
        JsonObject question = find(ev.surveyQuestions, "Id", questionId);
        if (survey == null || question == null || !surveyId.equals(str(question, "SurveyId"))) {
            throw new ApiError(404, "Survey question " + surveyId + "/" + questionId + " was not found.");
        }
        String itemId = str(body, "ItemId");
        if (itemId != null && itemId.isEmpty()) {
            itemId = null;
        }
        String myId = str(me, "Id");
        JsonObject a = null;
        for (JsonObject x : ev.answers) {
            if (myId.equals(str(x, "$UserId")) && questionId.equals(str(x, "QuestionId"))
                    && (itemId == null ? str(x, "ItemId") == null : itemId.equals(str(x, "ItemId")))) {
                a = x;
            }
        }
        if (a == null) {
            a = new JsonObject();
            a.addProperty("Id", newId());
            a.addProperty("$UserId", myId);
            a.addProperty("SurveyId", surveyId);
            a.addProperty("QuestionId", questionId);
            a.addProperty("ItemId", itemId);
            ev.answers.add(a);
            int pts = question.has("Points") ? question.get("Points").getAsInt() : 0;
            if (pts > 0) {
                award(ev, myId, 19, pts, null);
            }
        }
        a.addProperty("Value", str(body, "Value"));
        a.add("OptionIds", body.has("OptionIds") && body.get("OptionIds").isJsonArray() ? body.get("OptionIds").deepCopy() : new JsonArray());
        a.addProperty("Updated", stamp());
        a.addProperty("IsDisabled", false);
        return pub(a);
    }

    private boolean answeredAll(Ev ev, String userId, String surveyId, boolean any) {
        int questions = 0;
        int answered = 0;
        for (JsonElement e : ev.surveyQuestions) {
            JsonObject q = e.getAsJsonObject();
            if (!surveyId.equals(str(q, "SurveyId"))) {
                continue;
            }
            questions++;
            for (JsonObject a : ev.answers) {
                if (userId.equals(str(a, "$UserId")) && str(q, "Id").equals(str(a, "QuestionId"))) {
                    answered++;
                    break;
                }
            }
        }
        return any ? answered > 0 : questions > 0 && answered == questions;
    }

    public synchronized boolean markNotificationsRead(Ev ev, JsonObject me, String notificationId) {
        requireUser(me);
        String myId = str(me, "Id");
        boolean found = false;
        for (JsonObject n : ev.notifications) {
            boolean mine = myId.equals(str(n, "$UserId")) || "*".equals(str(n, "$UserId"));
            if (mine && (notificationId == null || notificationId.equals(str(n, "Id")))) {
                JsonArray readBy = n.has("$ReadBy") ? n.getAsJsonArray("$ReadBy") : new JsonArray();
                if (!contains(readBy, myId)) {
                    readBy.add(myId);
                }
                n.add("$ReadBy", readBy);
                found = true;
            }
        }
        if (notificationId != null && !found) {
            throw new ApiError(404, "Notification " + notificationId + " was not found.");
        }
        return true;
    }

    public synchronized boolean metrics(JsonObject me, JsonElement body) {
        if (body != null && body.isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray()) {
                if (e.isJsonObject()) {
                    metrics.add(e.getAsJsonObject());
                }
            }
        } else if (body != null && body.isJsonObject()) {
            metrics.add(body.getAsJsonObject());
        } else {
            throw new ApiError(400, "Metrics are a JSON list.");
        }
        return true;
    }

    // ------------------------------------------------------------------ dumps

    /** The event's data dump (lists, groups, items, filters, relationships, files, surveys), incremental with `since`. */
    public synchronized JsonObject dataDump(Ev ev, JsonObject me, long sinceMs) {
        JsonObject d = new JsonObject();
        d.add("Lists", toArray(pubAll(since(ev.lists, sinceMs))));
        d.add("UserGroups", toArray(pubAll(since(ev.userGroups, sinceMs))));
        JsonArray items = new JsonArray();
        for (JsonObject i : since(new ArrayList<>(ev.items.values()), sinceMs)) {
            items.add(itemOut(ev, i, me));
        }
        d.add("Items", items);
        d.add("Filters", toArray(pubAll(since(ev.filters, sinceMs))));
        d.add("FilterGroups", toArray(pubAll(since(ev.filterGroups, sinceMs))));
        d.add("ItemRelationships", toArray(pubAll(since(ev.itemRelationships, sinceMs))));
        d.add("ItemFiles", toArray(pubAll(since(ev.itemFiles, sinceMs))));
        d.add("Files", toArray(pubAll(since(ev.files, sinceMs))));
        JsonArray surveys = new JsonArray();
        for (JsonObject s : since(ev.surveys, sinceMs)) {
            JsonObject o = pub(s);
            if (me != null) {
                o.addProperty("Started", answeredAll(ev, str(me, "Id"), str(s, "Id"), true));
                o.addProperty("Completed", answeredAll(ev, str(me, "Id"), str(s, "Id"), false));
            }
            surveys.add(o);
        }
        d.add("Surveys", surveys);
        d.add("SurveyQuestions", toArray(pubAll(since(ev.surveyQuestions, sinceMs))));
        return d;
    }

    private static List<JsonObject> pubAll(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            out.add(pub(o));
        }
        return out;
    }

    /** What the caller did and got: likes, followers, following, ratings, favourites, notifications, show-ups. */
    public synchronized JsonObject userDump(Ev ev, JsonObject me, long sinceMs) {
        requireUser(me);
        String myId = str(me, "Id");
        JsonObject d = new JsonObject();
        JsonArray likes = new JsonArray();
        for (JsonObject l : since(ev.likes, sinceMs)) {
            if (myId.equals(str(l, "UserId"))) {
                likes.add(likeOut(ev, l));
            }
        }
        d.add("Likes", likes);
        JsonArray followers = new JsonArray();
        JsonArray following = new JsonArray();
        for (JsonObject f : since(ev.follows, sinceMs)) {
            if (myId.equals(str(f, "FolloweeId"))) {
                followers.add(followLinkOut(ev, f, str(f, "FollowerId")));
            }
            if (myId.equals(str(f, "FollowerId"))) {
                following.add(followLinkOut(ev, f, str(f, "FolloweeId")));
            }
        }
        d.add("Followers", followers);
        d.add("Following", following);
        JsonArray ratings = new JsonArray();
        for (JsonObject r : since(ev.ratings, sinceMs)) {
            if (myId.equals(str(r, "UserId"))) {
                ratings.add(ratingOut(ev, r, me));
            }
        }
        d.add("Ratings", ratings);
        JsonArray favorites = new JsonArray();
        for (JsonObject f : since(ev.favorites, sinceMs)) {
            if (myId.equals(str(f, "UserId"))) {
                favorites.add(favoriteOut(ev, f, me));
            }
        }
        d.add("Favorites", favorites);
        JsonArray notes = new JsonArray();
        List<JsonObject> sorted = new ArrayList<>(since(ev.notifications, sinceMs));
        Collections.sort(sorted, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(ms(b, "Updated"), ms(a, "Updated"));
            }
        });
        for (JsonObject n : sorted) {
            if (myId.equals(str(n, "$UserId")) || "*".equals(str(n, "$UserId"))) {
                JsonObject o = notificationOut(ev, n);
                if (n.has("$ReadBy") && contains(n.getAsJsonArray("$ReadBy"), myId)) {
                    o.addProperty("IsHidden", true);
                }
                notes.add(o);
            }
        }
        d.add("Notifications", notes);
        JsonArray showups = new JsonArray();
        for (JsonObject s : since(ev.showups, sinceMs)) {
            if (myId.equals(str(s, "UserId"))) {
                showups.add(showupOut(ev, s));
            }
        }
        d.add("ShowUps", showups);
        return d;
    }

    // ------------------------------------------------------------------ activity feed

    private JsonObject newActivity(Ev ev, String id, String mappingId, String sourceId, int type, String verb) {
        JsonObject a = new JsonObject();
        a.addProperty("Id", id);
        a.addProperty("MappingId", mappingId);
        a.addProperty("$SourceId", sourceId);
        a.addProperty("Type", type);
        a.addProperty("Verb", verb);
        a.addProperty("Created", stamp());
        a.addProperty("Updated", str(a, "Created"));
        a.addProperty("IsDisabled", false);
        return a;
    }

    private JsonObject addGroup(Ev ev, JsonObject a, int type, String verb) {
        JsonObject g = new JsonObject();
        g.addProperty("Id", "G-" + str(a, "Id"));
        g.addProperty("Type", type);
        g.addProperty("Verb", verb);
        g.addProperty("Updated", str(a, "Created"));
        g.addProperty("IsDisabled", false);
        JsonArray acts = new JsonArray();
        JsonObject ref = new JsonObject();
        ref.addProperty("Id", str(a, "Id"));
        acts.add(ref);
        g.add("Activities", acts);
        a.addProperty("ActivityGroupId", str(g, "Id"));
        ev.groups.add(g);
        ev.activities.put(str(a, "Id"), a);
        ev.groupOfActivity.put(str(a, "Id"), g);
        return g;
    }

    private void touch(Ev ev, JsonObject activity) {
        String now = stamp();
        activity.addProperty("Updated", now);
        JsonObject g = ev.groupOfActivity.get(str(activity, "Id"));
        if (g != null) {
            g.addProperty("Updated", now);
        }
    }

    private JsonObject activity(Ev ev, String id) {
        JsonObject a = ev.activities.get(id);
        if (a == null && id != null && !id.toUpperCase(Locale.US).startsWith("CHK-")) {
            a = ev.activities.get("CHK-" + id);
        }
        if (a == null || bool(a, "IsDisabled")) {
            throw new ApiError(404, "Activity " + id + " was not found.");
        }
        return a;
    }

    public interface GroupFilter {
        boolean keep(JsonObject activity);
    }

    /** One page of the feed: live groups holding a matching activity, newest first, older than `before`. */
    public synchronized JsonArray feed(Ev ev, JsonObject me, int count, long beforeMs, GroupFilter filter) {
        List<JsonObject> groups = new ArrayList<>();
        for (JsonObject g : ev.groups) {
            if (bool(g, "IsDisabled") || (beforeMs >= 0 && ms(g, "Updated") >= beforeMs)) {
                continue;
            }
            boolean keep = false;
            for (JsonElement e : g.getAsJsonArray("Activities")) {
                JsonObject a = ev.activities.get(str(e.getAsJsonObject(), "Id"));
                if (a != null && !bool(a, "IsDisabled") && (filter == null || filter.keep(a))) {
                    keep = true;
                }
            }
            if (keep) {
                groups.add(g);
            }
        }
        Collections.sort(groups, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(ms(b, "Updated"), ms(a, "Updated"));
            }
        });
        JsonArray out = new JsonArray();
        for (JsonObject g : groups) {
            if (count > 0 && out.size() >= count) {
                break;
            }
            out.add(groupOut(ev, g, me));
        }
        return out;
    }

    public synchronized JsonObject getActivity(Ev ev, JsonObject me, String id) {
        return activityOut(ev, activity(ev, id), me);
    }

    /** Marks a call to action of an activity as done by the caller (requests that carry activityid). */
    public synchronized void performed(Ev ev, JsonObject me, String activityId) {
        JsonObject a = me == null || activityId == null ? null : ev.activities.get(activityId);
        if (a == null) {
            return;
        }
        JsonArray by = a.has("$PerformedBy") ? a.getAsJsonArray("$PerformedBy") : new JsonArray();
        if (!contains(by, str(me, "Id"))) {
            by.add(str(me, "Id"));
        }
        a.add("$PerformedBy", by);
    }

    /** A check-in: new feed entry "CHK-<id>", points and badges in the returned Confirmation. */
    public synchronized JsonObject[] checkin(Ev ev, JsonObject me, JsonObject post) {
        requireUser(me);
        requireMember(me);
        String myId = str(me, "Id");
        String itemId = null;
        if (post.has("Target") && post.get("Target").isJsonObject()) {
            itemId = str(post.getAsJsonObject("Target"), "Id");
        } else if (post.has("TargetId")) {
            itemId = str(post, "TargetId");
        }
        if (itemId != null) {
            item(ev, itemId);
        }
        String notes = str(post, "Notes");
        int images = post.has("ExpectedImageCount") ? post.get("ExpectedImageCount").getAsInt() : 0;
        if (itemId == null && (notes == null || notes.trim().isEmpty()) && images == 0) {
            throw new ApiError(400, "A check-in needs a place, a note or a photo.");
        }
        boolean beenThere = false;
        for (JsonObject a : ev.activities.values()) {
            if (str(a, "Id").startsWith("CHK-") && myId.equals(str(a, "$SourceId")) && itemId != null
                    && itemId.equals(str(a, "$TargetItemId")) && !bool(a, "IsDisabled")) {
                beenThere = true;
            }
        }
        String checkinId = newId();
        JsonObject a = newActivity(ev, "CHK-" + checkinId, checkinId, myId, 1, itemId == null ? "posted" : "checked in at");
        if (itemId != null) {
            a.addProperty("$TargetItemId", itemId);
        }
        a.addProperty("Notes", notes);
        a.add("Images", new JsonArray());
        a.addProperty("$ExpectedImageCount", images);
        for (String k : new String[] {"Latitude", "Longitude"}) {
            if (post.has(k) && !post.get(k).isJsonNull()) {
                a.addProperty("$" + k, post.get(k).getAsDouble());
            }
        }
        for (String k : new String[] {"PostToFacebook", "PostToTwitter", "PostToLinkedIn", "Notify"}) {
            a.addProperty("$" + k, bool(post, k));
        }
        addGroup(ev, a, 1, itemId == null ? "posted" : "checked in");

        JsonArray awards = new JsonArray();
        if (itemId != null) {
            award(ev, myId, beenThere ? 2 : 1, beenThere ? 5 : 10, awards);
        }
        if (notes != null && !notes.trim().isEmpty()) {
            award(ev, myId, 12, 5, awards);
        }
        if (images > 0) {
            award(ev, myId, 11, 5, awards);
        }
        JsonArray badges = newBadges(ev, myId);
        if (bool(post, "Notify")) {
            for (JsonObject f : ev.follows) {
                if (myId.equals(str(f, "FolloweeId")) && !bool(f, "IsDisabled")) {
                    notify(ev, str(f, "FollowerId"), myId, 6, "New check-in",
                            fullName(me) + (itemId == null ? " posted an update." : " checked in at " + str(ev.items.get(itemId), "Name") + "."),
                            checkinId, "dd://checkin/" + checkinId);
                }
            }
        }
        int score = points(ev, myId);
        int leader = 0;
        for (JsonObject u : eventUsers(ev)) {
            leader = Math.max(leader, points(ev, str(u, "Id")));
        }
        JsonObject confirmation = new JsonObject();
        confirmation.add("Badges", badges);
        confirmation.add("PointAwards", awards);
        confirmation.addProperty("Score", score);
        confirmation.addProperty("LeaderScore", Math.max(leader, score));
        confirmation.addProperty("IsLeader", score >= leader);
        return new JsonObject[] {activityOut(ev, a, me), confirmation};
    }

    public synchronized JsonObject deleteCheckin(Ev ev, JsonObject me, String id) {
        requireUser(me);
        JsonObject a = activity(ev, id);
        if (!str(me, "Id").equals(str(a, "$SourceId"))) {
            throw new ApiError(403, "You can only delete your own posts.");
        }
        a.addProperty("IsDisabled", true);
        touch(ev, a);
        JsonObject g = ev.groupOfActivity.get(str(a, "Id"));
        if (g != null) {
            boolean live = false;
            for (JsonElement e : g.getAsJsonArray("Activities")) {
                JsonObject x = ev.activities.get(str(e.getAsJsonObject(), "Id"));
                live |= x != null && !bool(x, "IsDisabled");
            }
            g.addProperty("IsDisabled", !live);
        }
        JsonObject o = activityOut(ev, a, me);
        o.addProperty("IsDisabled", true);
        return o;
    }

    public synchronized JsonObject addImage(Ev ev, JsonObject me, String id, byte[] jpeg) {
        requireUser(me);
        JsonObject a = activity(ev, id);
        if (!str(me, "Id").equals(str(a, "$SourceId"))) {
            throw new ApiError(403, "You can only add photos to your own posts.");
        }
        JsonArray images = a.getAsJsonArray("Images");
        JsonObject img = storeUpload(jpeg, images.size());
        images.add(img);
        touch(ev, a);
        return img;
    }

    public synchronized JsonObject like(Ev ev, JsonObject me, String id) {
        requireUser(me);
        requireMember(me);
        JsonObject a = activity(ev, id);
        String myId = str(me, "Id");
        for (JsonObject l : ev.likes) {
            if (str(a, "Id").equals(str(l, "ActivityId")) && myId.equals(str(l, "UserId")) && !bool(l, "IsDisabled")) {
                return likeOut(ev, l);
            }
        }
        JsonObject l = new JsonObject();
        l.addProperty("Id", newId());
        l.addProperty("ActivityId", str(a, "Id"));
        l.addProperty("CheckInId", str(a, "MappingId"));
        l.addProperty("UserId", myId);
        l.addProperty("Created", stamp());
        l.addProperty("Updated", str(l, "Created"));
        l.addProperty("IsDisabled", false);
        ev.likes.add(l);
        touch(ev, a);
        award(ev, myId, 15, 1, null);
        notify(ev, str(a, "$SourceId"), myId, 4, "New like", fullName(me) + " liked your post.",
                str(a, "MappingId"), "dd://checkin/" + str(a, "MappingId"));
        return likeOut(ev, l);
    }

    public synchronized void unlike(Ev ev, JsonObject me, String id) {
        requireUser(me);
        JsonObject a = activity(ev, id);
        for (JsonObject l : ev.likes) {
            if (str(a, "Id").equals(str(l, "ActivityId")) && str(me, "Id").equals(str(l, "UserId")) && !bool(l, "IsDisabled")) {
                l.addProperty("IsDisabled", true);
                l.addProperty("Updated", stamp());
                touch(ev, a);
            }
        }
    }

    public synchronized JsonObject comment(Ev ev, JsonObject me, String id, JsonObject body) {
        requireUser(me);
        requireMember(me);
        JsonObject a = activity(ev, id);
        String text = any(body, "Comments", "Comment", "Body");
        if (text == null || text.trim().isEmpty()) {
            throw new ApiError(400, "The comment is empty.");
        }
        String myId = str(me, "Id");
        JsonObject c = new JsonObject();
        c.addProperty("Id", newId());
        c.addProperty("ActivityId", str(a, "Id"));
        c.addProperty("CheckInId", str(a, "MappingId"));
        c.addProperty("UserId", myId);
        c.addProperty("Comments", text);
        c.addProperty("Created", stamp());
        c.addProperty("Updated", str(c, "Created"));
        c.addProperty("IsDisabled", false);
        int order = 0;
        for (JsonObject x : ev.comments) {
            if (str(a, "Id").equals(str(x, "ActivityId")) && !bool(x, "IsDisabled")) {
                order++;
            }
        }
        c.addProperty("DisplayOrder", order);
        ev.comments.add(c);
        touch(ev, a);
        award(ev, myId, 17, 2, null);
        notify(ev, str(a, "$SourceId"), myId, 2, "New comment", fullName(me) + " commented on your post.",
                str(a, "MappingId"), "dd://checkin/" + str(a, "MappingId"));
        return commentOut(ev, c);
    }

    /** Images of live check-ins, newest first (the photo feed page). */
    public synchronized List<String[]> photos(Ev ev) {
        List<JsonObject> acts = new ArrayList<>();
        for (JsonObject a : ev.activities.values()) {
            if (str(a, "Id").startsWith("CHK-") && !bool(a, "IsDisabled") && a.has("Images") && a.getAsJsonArray("Images").size() > 0) {
                acts.add(a);
            }
        }
        Collections.sort(acts, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(ms(b, "Created"), ms(a, "Created"));
            }
        });
        List<String[]> out = new ArrayList<>();
        for (JsonObject a : acts) {
            for (JsonElement i : a.getAsJsonArray("Images")) {
                JsonObject u = users.get(str(a, "$SourceId"));
                out.add(new String[] {str(a, "MappingId"), str(i.getAsJsonObject(), "Url"), fullName(u), str(a, "Notes")});
            }
        }
        return out;
    }

    /** Items that have a location (the map page): id, name, location. */
    public synchronized List<String[]> places(Ev ev) {
        List<String[]> out = new ArrayList<>();
        for (JsonObject i : ev.items.values()) {
            if (!bool(i, "IsDisabled") && str(i, "Location") != null) {
                out.add(new String[] {str(i, "Id"), str(i, "Name"), str(i, "Location")});
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ the organisers' edits (tests)

    /** The organisers add an item to an event (after the app's data dump, say). */
    public synchronized void addItem(String eventId, JsonObject item) {
        JsonObject i = resolve(item).getAsJsonObject();
        defaults(i);
        i.addProperty("Updated", stamp());
        events.get(eventId).items.put(str(i, "Id"), i);
    }

    /** The organisers remove a file (a document of a file list). */
    public synchronized void removeFile(String eventId, String fileId) {
        JsonObject f = find(events.get(eventId).files, "Id", fileId);
        f.addProperty("IsDisabled", true);
        f.addProperty("Updated", stamp());
    }

    /** The organisers set one of an event's settings (Configuration.Settings). */
    public synchronized void setEventSetting(String eventId, String name, String value) {
        JsonArray settings = apps.get(eventId).getAsJsonObject("Configuration").getAsJsonArray("Settings");
        JsonObject setting = find(settings, "Name", name);
        if (setting == null) {
            setting = new JsonObject();
            setting.addProperty("Name", name);
            settings.add(setting);
        }
        setting.addProperty("Value", value);
        apps.get(eventId).addProperty("Updated", stamp());
    }

    // ------------------------------------------------------------------ inspection

    /** A snapshot of what the app has posted, for tests (BackendServer.state()). */
    public synchronized JsonObject state() {
        JsonObject s = new JsonObject();
        s.add("Metrics", toArray(metrics));
        s.add("DeclaredInterest", toArray(declaredInterest));
        s.add("PasswordResets", toArray(passwordResets));
        s.add("Logouts", toArray(logouts));
        s.add("OAuthRequests", toArray(oauthRequests));
        JsonObject evs = new JsonObject();
        for (Ev ev : events.values()) {
            JsonObject e = new JsonObject();
            e.add("Messages", toArray(ev.messages));
            e.add("SurveyAnswers", toArray(ev.answers));
            e.add("Leads", toArray(ev.leads));
            e.add("Likes", toArray(ev.likes));
            e.add("Comments", toArray(ev.comments));
            e.add("Favorites", toArray(ev.favorites));
            e.add("Ratings", toArray(ev.ratings));
            e.add("ShowUps", toArray(ev.showups));
            e.add("Follows", toArray(ev.follows));
            e.add("Notifications", toArray(ev.notifications));
            JsonArray acts = new JsonArray();
            for (JsonObject a : ev.activities.values()) {
                acts.add(a);
            }
            e.add("Activities", acts);
            JsonObject pts = new JsonObject();
            for (Map.Entry<String, Integer> p : ev.points.entrySet()) {
                pts.addProperty(p.getKey(), p.getValue());
            }
            e.add("Points", pts);
            evs.add(ev.id, e);
        }
        s.add("Events", evs);
        JsonObject us = new JsonObject();
        for (JsonObject u : users.values()) {
            us.add(str(u, "Id"), u);
        }
        s.add("Users", us);
        return s.deepCopy();
    }
}
