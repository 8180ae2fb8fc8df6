/*
 * Stand-in for the app's own backend: the v1 (WCF-style *.svc/rest/json) and v2 (REST) HTTP APIs
 * behind ServiceInfo. It routes each request of the app's services to the Store, identifies the
 * caller by the oauth_token of the signed URL (signatures are not checked), and answers in the
 * API's envelope {Success, ErrorCode, Message, Value[, Confirmation][, Supplement]}.
 * See README, "Stand-ins".
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.backend.BackendServer.Req;
import stubs.backend.Store.ApiError;
import stubs.backend.Store.Ev;

final class Api {

    private Api() {
    }

    /** One call: the request, the caller, the event, the path parameters, and what the answer carries. */
    static final class Call {
        final Req req;
        final Store store;
        final JsonObject me;
        final Ev ev;
        final Map<String, String> p = new HashMap<>();
        JsonElement confirmation;
        JsonElement supplement;

        Call(Req req, Store store) {
            this.req = req;
            this.store = store;
            this.me = store.userByToken(req.q("oauth_token"));
            this.ev = store.eventFor(me, req.q("applicationid"), req.q("oauth_consumer_key"));
        }

        String p(String name) {
            return p.get(name);
        }

        String q(String name) {
            return req.q(name);
        }

        /** modifiedSince of the query in ms, or -1 (the app does not URL-encode it). */
        long since() {
            return Store.ms(q("modifiedSince"));
        }

        int intParam(String name, int dflt) {
            try {
                return q(name) == null ? dflt : Integer.parseInt(q(name).trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
    }

    interface Handler {
        JsonElement handle(Call c);
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler h;

        Route(String method, String pattern, Handler h) {
            this.method = method;
            this.parts = pattern.split("/");
            this.h = h;
        }

        boolean matches(String method, String[] segs, Map<String, String> params) {
            if (!this.method.equals(method) || segs.length != parts.length) {
                return false;
            }
            Map<String, String> found = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    found.put(parts[i].substring(1, parts[i].length() - 1), segs[i]);
                } else if (!parts[i].equalsIgnoreCase(segs[i])) {
                    return false;
                }
            }
            params.putAll(found);
            return true;
        }
    }

    private static final List<Route> V1 = new ArrayList<>();
    private static final List<Route> V2 = new ArrayList<>();

    /** A single object travels as a one-element list (the app reads it with parseJSONFirst*). */
    static JsonArray one(JsonElement o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static void v1(String method, String pattern, Handler h) {
        V1.add(new Route(method, pattern, h));
    }

    private static void v2(String method, String pattern, Handler h) {
        V2.add(new Route(method, pattern, h));
    }

    static {
        // ---------------------------------------------------------------- v1 (AdminBaseService, StickerService)
        v1("GET", "admin.svc/rest/json/admin/applications/bundleid/{bundle}", c -> c.store.applications(null, c.p("bundle")));
        v1("GET", "admin.svc/rest/json/admin/applications/bundleid/{bundle}/{app}", c -> {
            c.store.applications(null, c.p("bundle"));
            return one(c.store.application(c.p("app")));
        });
        v1("POST", "admin.svc/rest/json/admin/declareinterest", c -> new JsonPrimitive(c.store.declareInterest(c.me, c.req.text())));
        v1("GET", "checkins.svc/rest/json/checkins/stickers/userid/{user}", c -> c.store.stickers(c.ev, Store.self(c.me, c.p("user"))));

        // ---------------------------------------------------------------- v2 sign-in and events (AdminV2Service)
        v2("POST", "globalusers/authenticate", c -> {
            JsonObject b = c.req.jsonObject();
            return one(c.store.authenticate(Store.any(b, "UserName", "EmailAddress", "Email", "Username"),
                    Store.any(b, "Password"), Store.any(b, "InstallId")));
        });
        v2("POST", "globalusers/guest", c -> one(c.store.authenticateGuest(Store.any(c.req.jsonObject(), "InstallId"))));
        v2("POST", "globalusers/resetpassword", c -> new JsonPrimitive(c.store.resetPassword(
                Store.any(c.req.jsonObject(), "UserName", "EmailAddress", "Email", "Username"))));
        v2("GET", "bundles/{bundle}/applications", c -> c.store.applications(c.me, c.p("bundle")));
        v2("GET", "applications/{app}", c -> one(c.store.application(c.p("app"))));
        v2("POST", "applications/{app}/users", c -> one(c.store.linkUser(c.me, c.p("app"))));

        // ---------------------------------------------------------------- v2 users (UserV2Service)
        v2("GET", "users/{user}/settings", c -> one(c.store.settings(c.me)));
        v2("POST", "users/{user}/logout", c -> new JsonPrimitive(c.store.logout(c.me, Store.any(c.req.jsonObject(), "DeviceId"))));
        v2("GET", "users", c -> c.store.usersInApp(c.ev, c.since(), c.intParam("page", -1), c.intParam("count", -1)));
        v2("GET", "users/matches", c -> c.store.matches(c.ev, c.me));
        v2("GET", "users/search", c -> c.store.search(c.ev, c.q("q")));
        v2("GET", "usergroups/{group}/users", c -> c.store.usersInGroup(c.ev, c.p("group")));
        v2("GET", "leaderboard", c -> c.store.leaderboard(c.ev));
        v2("GET", "users/{user}", c -> one(c.store.getUser(c.ev, Store.self(c.me, c.p("user")))));
        v2("PUT", "users/{user}", c -> one(c.store.updateUser(c.ev, c.me, Store.self(c.me, c.p("user")), c.req.jsonObject())));
        v2("GET", "users/{user}/followers", c -> c.store.followers(c.ev, Store.self(c.me, c.p("user"))));
        v2("GET", "users/{user}/following", c -> c.store.following(c.ev, Store.self(c.me, c.p("user"))));
        v2("POST", "users/{user}/followers", c -> one(c.store.follow(c.ev, c.me, c.p("user"))));
        v2("DELETE", "users/{user}/followers", c -> one(c.store.unfollow(c.ev, c.me, c.p("user"))));
        v2("POST", "users/{user}/oauth/{partner}", c -> new JsonPrimitive(c.store.setOAuthToken(c.me, c.p("partner"), c.req.jsonObject(), true)));
        v2("DELETE", "users/{user}/oauth/{partner}", c -> new JsonPrimitive(c.store.setOAuthToken(c.me, c.p("partner"), null, false)));
        v2("POST", "users/{user}/images", c -> one(c.store.uploadProfileImage(c.ev, c.me, c.req.body)));
        v2("GET", "users/{user}/dump", c -> one(c.store.userDump(c.ev, c.me, c.since())));
        v2("POST", "users/{user}/favorites", c -> one(c.store.favorite(c.ev, c.me, Store.self(c.me, c.p("user")),
                Store.any(c.req.jsonObject(), "ItemId"), true)));
        v2("DELETE", "users/{user}/favorites/{item}", c -> one(c.store.favorite(c.ev, c.me, Store.self(c.me, c.p("user")), c.p("item"), false)));

        // ---------------------------------------------------------------- v2 items (ItemsV2Service, LeadBaseService)
        v2("GET", "items/{item}", c -> one(c.store.getItem(c.ev, c.me, c.p("item"))));
        v2("GET", "items/{item}/ratings", c -> c.store.ratings(c.ev, c.me, c.p("item")));
        v2("POST", "items/{item}/ratings", c -> one(c.store.rate(c.ev, c.me, c.p("item"), null, c.req.jsonObject())));
        v2("PUT", "items/{item}/ratings/{rating}", c -> one(c.store.rate(c.ev, c.me, c.p("item"), c.p("rating"), c.req.jsonObject())));
        v2("POST", "items/{item}/showups", c -> one(c.store.showup(c.ev, c.me, c.p("item"))));
        v2("POST", "items/{item}/messages", c -> one(c.store.message(c.ev, c.me, c.p("item"), c.req.jsonObject())));
        v2("POST", "items/{item}/leads", c -> c.store.requestInformation(c.ev, c.me, c.p("item"), c.req.jsonObject(), true));
        v2("DELETE", "items/{item}/leads", c -> c.store.requestInformation(c.ev, c.me, c.p("item"), null, false));
        v2("GET", "leadcapture/leads", c -> c.store.leads(c.ev, c.me, c.since()));
        v2("POST", "leadcapture/leads", c -> one(c.store.createLead(c.ev, c.me, c.req.jsonObject())));

        // ---------------------------------------------------------------- v2 surveys, notifications, metrics, dumps
        v2("POST", "surveys/{survey}/questions/{question}/responses", c -> one(c.store.answer(c.ev, c.me, c.p("survey"), c.p("question"), c.req.jsonObject())));
        v2("POST", "notifications/read", c -> new JsonPrimitive(c.store.markNotificationsRead(c.ev, c.me, null)));
        v2("POST", "notifications/{id}/read", c -> new JsonPrimitive(c.store.markNotificationsRead(c.ev, c.me, c.p("id"))));
        v2("POST", "metrics", c -> new JsonPrimitive(c.store.metrics(c.me, c.req.json())));
        v2("GET", "datadump", c -> one(c.store.dataDump(c.ev, c.me, c.since())));

        // ---------------------------------------------------------------- v2 activity feed (ActivityFeedV2Service)
        v2("GET", "activitygroups", c -> c.store.feed(c.ev, c.me, c.intParam("count", 20), Store.ms(c.q("modifiedBefore")), null));
        v2("GET", "users/{user}/activitygroups", c -> {
            final String userId = Store.self(c.me, c.p("user"));
            return c.store.feed(c.ev, c.me, c.intParam("count", 20), Store.ms(c.q("modifiedBefore")),
                    a -> userId.equals(Store.str(a, "$SourceId")));
        });
        v2("GET", "items/{item}/activitygroups", c -> {
            final String itemId = c.p("item");
            JsonObject sup = new JsonObject();
            sup.add("ShowUps", c.store.showupsOf(c.ev, itemId));
            c.supplement = sup;
            return c.store.feed(c.ev, c.me, c.intParam("count", 20), Store.ms(c.q("modifiedBefore")),
                    a -> itemId.equals(Store.str(a, "$TargetItemId")));
        });
        v2("GET", "activities/{id}", c -> one(c.store.getActivity(c.ev, c.me, c.p("id"))));
        v2("POST", "activities", c -> {
            JsonObject[] r = c.store.checkin(c.ev, c.me, c.req.jsonObject());
            c.confirmation = r[1];
            return one(r[0]);
        });
        v2("DELETE", "activities/{id}", c -> one(c.store.deleteCheckin(c.ev, c.me, c.p("id"))));
        v2("POST", "activities/{id}/images", c -> one(c.store.addImage(c.ev, c.me, c.p("id"), c.req.body)));
        v2("POST", "activities/{id}/likes", c -> one(c.store.like(c.ev, c.me, c.p("id"))));
        v2("DELETE", "activities/{id}/likes", c -> {
            c.store.unlike(c.ev, c.me, c.p("id"));
            return new JsonArray();
        });
        v2("POST", "activities/{id}/comments", c -> one(c.store.comment(c.ev, c.me, c.p("id"), c.req.jsonObject())));
    }

    private static final Pattern V2_DATE_VALUE = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?)$");

    /** v1 dates are WCF dates: "/Date(1367936400000+0000)/". */
    static JsonElement toV1Dates(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return e;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                o.add(en.getKey(), toV1Dates(en.getValue()));
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                a.add(toV1Dates(x));
            }
            return a;
        }
        if (e.getAsJsonPrimitive().isString()) {
            Matcher m = V2_DATE_VALUE.matcher(e.getAsString());
            if (m.matches()) {
                return new JsonPrimitive("/Date(" + Store.ms(m.group(1)) + "+0000)/");
            }
        }
        return e;
    }

    static void handle(Store store, Req req) throws IOException {
        String path = req.path;
        boolean v1 = path.startsWith("/api/v1/");
        boolean v2 = path.startsWith("/api/v2/");
        String rest = v1 || v2 ? path.substring(8) : path;
        while (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        String[] segs = rest.split("/");
        for (int i = 0; i < segs.length; i++) {
            segs[i] = BackendServer.decode(segs[i]);
        }
        JsonObject env = new JsonObject();
        int status = 200;
        Route route = null;
        Call call = null;
        if (v1 || v2) {
            call = new Call(req, store);
            for (Route r : v1 ? V1 : V2) {
                if (r.matches(req.method, segs, call.p)) {
                    route = r;
                    break;
                }
            }
        }
        if (route == null) {
            status = 404;
            env.addProperty("Success", false);
            env.addProperty("ErrorCode", 404);
            env.addProperty("Message", "No such API call: " + req.method + " " + path);
            env.add("Value", JsonNull.INSTANCE);
        } else {
            try {
                if (call.me == null && call.q("oauth_token") != null && !call.q("oauth_token").isEmpty()) {
                    // signed for a session the server no longer knows (say a guest account it has dropped)
                    throw new ApiError(1400, "Your session has expired. Please sign in again.");
                }
                JsonElement value = route.h.handle(call);
                store.performed(call.ev, call.me, call.q("activityid"));
                env.addProperty("Success", true);
                env.addProperty("ErrorCode", 0);
                env.add("Message", JsonNull.INSTANCE);
                env.add("Value", v1 ? toV1Dates(value) : value);
                if (call.confirmation != null) {
                    env.add("Confirmation", call.confirmation);
                }
                if (call.supplement != null) {
                    env.add("Supplement", call.supplement);
                }
            } catch (ApiError e) {
                env.addProperty("Success", false);
                env.addProperty("ErrorCode", e.code);
                env.addProperty("Message", e.getMessage());
                env.add("Value", JsonNull.INSTANCE);
            }
        }
        req.sendText(status, "application/json", Store.GSON.toJson(env));
    }
}
