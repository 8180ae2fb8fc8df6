/*
 * Stand-in for the app's own backend: the web pages its web views load (map.aspx and
 * photofeed.aspx with their setClickHandler hook, the micro-app error page, the privacy policy,
 * the SSO sign-in ending on callback.aspx, the password-reset page, the "web" micro-app page and
 * the documents), the OAuth endpoints the app's settings name (Twitter/LinkedIn request, access and
 * authorize URLs, Facebook authorize), the event asset package (a zip of grid icons: plain coloured squares)
 * and the images (placeholders and uploads). Plain sign-in services and pages. See README, "Stand-ins".
 */
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.backend.BackendServer.Req;
import stubs.backend.Store.ApiError;
import stubs.backend.Store.Ev;

final class Pages {

    private Pages() {
    }

    private static final Map<String, byte[]> PNG_CACHE = new ConcurrentHashMap<>();
    /** OAuth 1.0 request tokens handed out: token -> {callback, verifier, provider}. */
    private static final Map<String, String[]> REQUEST_TOKENS = new ConcurrentHashMap<>();
    private static final AtomicInteger COUNTER = new AtomicInteger(1000);

    static void handle(Store store, Req req) throws IOException {
        String path = req.path;
        String lower = path.toLowerCase();
        if (lower.equals("/map.aspx")) {
            map(store, req);
        } else if (lower.equals("/photofeed.aspx")) {
            photoFeed(store, req);
        } else if (lower.equals("/error.aspx")) {
            error(store, req);
        } else if (lower.equals("/privacy.aspx")) {
            html(req, "Privacy policy", "<h1>Privacy policy</h1><p>The DesignWest apps keep your name, e-mail address, "
                    + "profile and what you post at the events so other attendees can see it. We never sell your data. "
                    + "Write to support@localhost to see or delete your data.</p>");
        } else if (lower.equals("/resetpassword.aspx")) {
            resetPassword(store, req);
        } else if (lower.equals("/sso.aspx")) {
            sso(store, req);
        } else if (lower.equals("/callback.aspx")) {
            String token = req.q("PasswordToken");
            html(req, "Signed in", "<h1>Signed in</h1><p id=\"sso\">PasswordToken=" + esc(token) + " EmailAddress=" + esc(req.q("EmailAddress"))
                    + " GlobalUserId=" + esc(req.q("GlobalUserId")) + "</p>");
        } else if (lower.startsWith("/oauth/")) {
            oauth(store, req, path.substring("/oauth/".length()));
        } else if (lower.startsWith("/assets/") && lower.endsWith(".zip")) {
            assets(store, req, path.substring("/assets/".length(), path.length() - 4));
        } else if (lower.startsWith("/images/")) {
            req.send(200, "image/png", placeholder(path.substring("/images/".length()), path.hashCode()));
        } else if (lower.startsWith("/uploads/")) {
            String id = path.substring("/uploads/".length()).replaceAll("[-.].*$", "");
            byte[] data = store.upload(id);
            if (data == null) {
                notFound(req);
            } else {
                req.send(200, "image/jpeg", data);
            }
        } else if (lower.startsWith("/files/")) {
            String name = path.substring("/files/".length()).replaceAll("\\..*$", "").replace('-', ' ');
            html(req, name, "<h1>" + esc(name) + "</h1><p>This document of DesignWest Summit is a stand-in page.</p>");
        } else if (lower.equals("/pages/venue.aspx")) {
            html(req, "Venue", "<h1>Harbour Convention Center</h1><p>Hall 3, 1 Harbour Way. Doors open at 8:00. "
                    + "Cloakroom and coffee on the ground floor; workshops in rooms A and B upstairs.</p>");
        } else if (lower.equals("/") || lower.equals("/index.html")) {
            html(req, "Backend stand-in", "<h1>DesignWest backend stand-in</h1><ul><li><a href=\"/map.aspx\">map</a></li>"
                    + "<li><a href=\"/photofeed.aspx\">photo feed</a></li><li><a href=\"/privacy.aspx\">privacy</a></li>"
                    + "<li><a href=\"/sso.aspx?bundleid=designwest\">SSO</a></li><li><a href=\"/resetpassword.aspx\">reset password</a></li></ul>");
        } else {
            notFound(req);
        }
    }

    // ------------------------------------------------------------------ helpers

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String js(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\x22").replace("<", "\\x3c");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void html(Req req, String title, String body) throws IOException {
        html(req, 200, title, body, "");
    }

    private static void html(Req req, int status, String title, String body, String head) throws IOException {
        req.sendText(status, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px}li{margin:8px 0}.here{font-weight:bold;color:#1E88E5}"
                + "img{max-width:45%;margin:4px}</style>" + head + "</head><body>" + body + "</body></html>");
    }

    private static void notFound(Req req) throws IOException {
        html(req, 404, "Not found", "<h1>Not found</h1><p>" + esc(req.path) + "</p>", "");
    }

    /** The event of a web-view request: signed with the global user's token (ServerApi.signWithOauth). */
    private static Ev event(Store store, Req req) {
        JsonObject me = store.userByToken(req.q("oauth_token"));
        String app = req.q("applicationid") != null ? req.q("applicationid") : req.q("eventid");
        return store.eventFor(me, app, req.q("oauth_consumer_key"));
    }

    private static final String CLICK_HOOK = "<script>var clickHandler=null;"
            + "function setClickHandler(fn){clickHandler=fn;}"
            + "function pick(){if(clickHandler){clickHandler.apply(null,arguments);}return false;}</script>";

    // ------------------------------------------------------------------ web views

    /** Venue map: each place calls the app's handler with its item id (AndroidMapHandler.click(int)). */
    private static void map(Store store, Req req) throws IOException {
        Ev ev = event(store, req);
        String selected = req.q("itemid");
        StringBuilder b = new StringBuilder("<h1>Venue map</h1><ul id=\"places\">");
        for (String[] p : store.places(ev)) {
            boolean here = p[0].equals(selected);
            b.append("<li id=\"item-").append(esc(p[0])).append("\"").append(here ? " class=\"here\"" : "")
                    .append("><a href=\"#\" onclick=\"return pick(").append(Integer.parseInt(p[0])).append(");\">")
                    .append(esc(p[1])).append("</a> &ndash; ").append(esc(p[2])).append("</li>");
        }
        b.append("</ul>");
        html(req, 200, "Venue map", b.toString(), CLICK_HOOK);
    }

    /** Photos of the check-ins: each calls the app's handler with (checkInId, imageUrl). */
    private static void photoFeed(Store store, Req req) throws IOException {
        Ev ev = event(store, req);
        StringBuilder b = new StringBuilder("<h1>Photos</h1><div id=\"photos\">");
        int n = 0;
        for (String[] p : store.photos(ev)) {
            n++;
            b.append("<a href=\"#\" class=\"photo\" data-checkin=\"").append(esc(p[0])).append("\" onclick=\"return pick('")
                    .append(js(p[0])).append("','").append(js(p[1])).append("');\"><img src=\"").append(esc(p[1]))
                    .append("\" alt=\"").append(esc(p[2] + ": " + (p[3] == null ? "" : p[3]))).append("\"></a>");
        }
        if (n == 0) {
            b.append("<p>No photos yet.</p>");
        }
        b.append("</div>");
        html(req, 200, "Photos", b.toString(), CLICK_HOOK);
    }

    /** Micro-app error page: {errorUrl}?{eventId}&invalidRoute=<route>. */
    private static void error(Store store, Req req) throws IOException {
        String route = req.q("invalidRoute");
        String eventName = null;
        for (String k : req.query.keySet()) {
            if (store.apps.containsKey(k)) {
                eventName = Store.str(store.apps.get(k), "Name");
            }
        }
        html(req, "Not available", "<h1>Not available</h1><p>This part of " + esc(eventName == null ? "the app" : eventName)
                + " is not available.</p><p><code id=\"route\">" + esc(route) + "</code></p>");
    }

    private static void resetPassword(Store store, Req req) throws IOException {
        String email = "POST".equals(req.method) ? Store.any(req.jsonObject(), "email", "EmailAddress", "UserName") : req.q("email");
        String msg = "";
        if (email != null) {
            try {
                store.resetPassword(email);
                html(req, "Password reset", "<h1>Check your e-mail</h1><p>We sent a link to reset the password of " + esc(email) + ".</p>");
                return;
            } catch (ApiError e) {
                msg = "<p class=\"error\">" + esc(e.getMessage()) + "</p>";
            }
        }
        html(req, "Password reset", "<h1>Reset your password</h1>" + msg + "<form method=\"post\" action=\"/resetpassword.aspx\">"
                + "<input type=\"email\" name=\"email\" placeholder=\"E-mail\"> <button type=\"submit\">Send</button></form>");
    }

    /** SSO sign-in: a form; success redirects to callback.aspx carrying PasswordToken, EmailAddress, GlobalUserId. */
    private static void sso(Store store, Req req) throws IOException {
        String bundle = req.q("bundleid");
        String msg = "";
        if ("POST".equals(req.method)) {
            JsonObject form = req.jsonObject();
            try {
                JsonObject g = store.authenticate(Store.any(form, "email"), Store.any(form, "password"), null);
                req.redirect("/callback.aspx?PasswordToken=" + enc(Store.str(g, "PasswordToken")) + "&EmailAddress="
                        + enc(Store.str(g, "UserName")) + "&GlobalUserId=" + enc(Store.str(g, "Id")));
                return;
            } catch (ApiError e) {
                msg = "<p class=\"error\">" + esc(e.getMessage()) + "</p>";
            }
        }
        html(req, "Sign in", "<h1>Sign in to " + esc(bundle == null ? "DesignWest" : bundle) + "</h1>" + msg
                + "<form method=\"post\" action=\"/sso.aspx?bundleid=" + esc(enc(bundle)) + "\">"
                + "<p><input type=\"email\" name=\"email\" placeholder=\"E-mail\"></p>"
                + "<p><input type=\"password\" name=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>");
    }

    // ------------------------------------------------------------------ OAuth stand-ins

    /** OAuth parameters from the Authorization header ("OAuth k=\"v\", ...") and the query/form. */
    private static Map<String, String> oauthParams(Req req) {
        Map<String, String> m = new HashMap<>();
        String auth = req.ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            for (String part : auth.substring(6).split(",")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    m.put(part.substring(0, eq).trim(), BackendServer.decode(part.substring(eq + 1).trim().replace("\"", "")));
                }
            }
        }
        for (Map.Entry<String, String> e : req.query.entrySet()) {
            m.put(e.getKey(), e.getValue());
        }
        JsonElement body = req.json();
        if (body != null && body.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    m.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
        return m;
    }

    private static void oauth(Store store, Req req, String rest) throws IOException {
        String[] parts = rest.split("/");
        String provider = parts[0].toLowerCase();
        String step = parts.length > 1 ? parts[1].toLowerCase() : "";
        Map<String, String> p = oauthParams(req);
        int n = COUNTER.incrementAndGet();
        if ("request_token".equals(step)) {
            String token = provider + "-rt-" + n;
            REQUEST_TOKENS.put(token, new String[] {p.get("oauth_callback"), "v" + n, provider});
            req.sendText(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + provider + "-rts-" + n
                    + "&oauth_callback_confirmed=true");
        } else if ("authorize".equals(step) && "facebook".equals(provider)) {
            String redirect = p.get("redirect_uri");
            if (req.q("allow") != null && redirect != null) {
                req.redirect(redirect + "#access_token=fb-token-" + n + "&expires_in=3600");
                return;
            }
            if (req.q("deny") != null && redirect != null) {
                req.redirect(redirect + "?error=access_denied&error_reason=user_denied");
                return;
            }
            html(req, "Facebook", "<h1>Connect with Facebook</h1><p>Allow the app to post on your behalf?</p>"
                    + "<p><a id=\"allow\" href=\"/oauth/facebook/authorize?allow=1&redirect_uri=" + esc(enc(redirect)) + "&client_id="
                    + esc(enc(p.get("client_id"))) + "\">Allow</a></p>"
                    + "<p><a id=\"deny\" href=\"/oauth/facebook/authorize?deny=1&redirect_uri=" + esc(enc(redirect)) + "&client_id="
                    + esc(enc(p.get("client_id"))) + "\">Cancel</a></p>");
        } else if ("authorize".equals(step)) {
            String token = p.get("oauth_token");
            String[] rt = token == null ? null : REQUEST_TOKENS.get(token);
            if (rt == null) {
                html(req, 400, "Unknown request", "<h1>This sign-in link has expired.</h1>", "");
                return;
            }
            if (req.q("allow") == null) {
                html(req, "Authorize", "<h1>Connect with " + esc(provider) + "</h1><p>Allow the app to use your account?</p>"
                        + "<p><a id=\"allow\" href=\"/oauth/" + esc(provider) + "/authorize?allow=1&oauth_token=" + esc(enc(token))
                        + "\">Allow</a></p>");
                return;
            }
            String callback = rt[0];
            if (callback != null && !callback.isEmpty() && !"oob".equals(callback)) {
                req.redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + enc(token) + "&oauth_verifier=" + rt[1]);
            } else {
                String pin = String.valueOf(1000000 + Math.abs(token.hashCode() % 9000000));
                rt[1] = pin;
                html(req, "PIN", "<h1>Enter this PIN in the app</h1><p><kbd aria-labelledby=\"code-desc\"><code>" + pin
                        + "</code></kbd></p>");
            }
        } else if ("access_token".equals(step)) {
            String token = p.get("oauth_token");
            String[] rt = token == null ? null : REQUEST_TOKENS.remove(token);
            if (rt == null || (p.get("oauth_verifier") != null && !rt[1].equals(p.get("oauth_verifier")))) {
                req.sendText(401, "text/plain", "oauth_problem=token_rejected");
                return;
            }
            req.sendText(200, "text/plain", "oauth_token=" + provider + "-at-" + n + "&oauth_token_secret=" + provider + "-ats-" + n
                    + "&user_id=" + n + "&screen_name=designwest_" + n);
        } else if ("callback".equals(step)) {
            html(req, "Connected", "<h1>Connected</h1><p>You can return to the app.</p>");
        } else {
            notFound(req);
        }
    }

    // ------------------------------------------------------------------ assets and images

    /** The event's asset package: placeholder icons for the grid and the update objects, in each density's name. */
    private static void assets(Store store, Req req, String appId) throws IOException {
        JsonObject app = store.apps.get(appId);
        if (app == null) {
            notFound(req);
            return;
        }
        Set<String> names = new LinkedHashSet<>();
        JsonObject conf = app.getAsJsonObject("Configuration");
        for (JsonElement g : conf.getAsJsonArray("Grid")) {
            String icon = Store.str(g.getAsJsonObject(), "Icon");
            if (icon != null) {
                names.add(icon);
            }
        }
        if (conf.has("UpdateObjects")) {
            for (JsonElement u : conf.getAsJsonArray("UpdateObjects")) {
                String icon = Store.str(u.getAsJsonObject(), "Icon");
                if (icon != null) {
                    names.add(icon);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        int index = 0;
        for (String name : names) {
            index++;
            // CloudConfigFileManager.getImageNameToLoad: "<icon>.png" (ldpi/mdpi), "@2x.png" (xhdpi+), "@40px.png" (update objects)
            for (String suffix : new String[] {".png", "@2x.png", "@40px.png"}) {
                zip.putNextEntry(new ZipEntry(name + suffix));
                zip.write(placeholder(name + suffix, index));
                zip.closeEntry();
            }
        }
        zip.close();
        req.send(200, "application/zip", bytes.toByteArray());
    }

    /**
     * A PNG placeholder: a solid square (2x icons bigger), written without AWT's image classes, in a colour of its
     * own: the hue steps by the golden ratio from one number to the next (a grid icon's place, an image's path), so
     * that icons and pictures side by side tell apart.
     */
    static byte[] placeholder(String name, int number) {
        String key = name + "#" + number;
        byte[] cached = PNG_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        int size = name.contains("@2x") ? 96 : name.contains("@40px") ? 40 : 64;
        int colour = java.awt.Color.HSBtoRGB((float) (number * 0.6180339887 % 1), 0.6f, 0.75f);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < size; x++) {
                    raw.write(colour >> 16);
                    raw.write(colour >> 8);
                    raw.write(colour);
                }
            }
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(idat);
            z.write(raw.toByteArray());
            z.close();
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(size);
            h.writeInt(size);
            h.writeByte(8); // bit depth
            h.writeByte(2); // colour type: RGB
            h.writeByte(0);
            h.writeByte(0);
            h.writeByte(0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            byte[] data = out.toByteArray();
            PNG_CACHE.put(key, data);
            return data;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
