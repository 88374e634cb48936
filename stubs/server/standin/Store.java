// Stand-in state behind ApiServer: the app's REST backend (/oauth/v2/token, /api/v1/...) and
// LinkedIn's OAuth + v1 profile API (/linkedin/...), kept in memory and seeded from seed.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import standin.ApiServer.Fail;
import standin.ApiServer.Raw;
import standin.ApiServer.Req;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

class Store {
    /** 1x1 PNG answered for every seeded picture under /media/. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    /**
     * An issued access token: user is null for a client_credentials token, and expires is in epoch
     * seconds, compared with now() by auth.
     */
    record Tok(String token, String user, long expires) {
    }

    /**
     * A contact between a and b, found in either order by contact(); sphereId is null when no
     * swipe between them was recorded at accept time.
     */
    record Contact(String a, String b, Integer sphereId, long date) {
    }

    /**
     * A one-time LinkedIn authorization code: the identity it signs in and the redirect_uri that
     * the token exchange must send again.
     */
    record Code(JsonObject identity, String redirectUri) {
    }

    /**
     * pub is copied into every sphere view, so the password and city kept apart here are never
     * sent; a null password makes the sphere open to all.
     */
    static class Sph {
        JsonObject pub;
        String password, city;
        /** user_url → its UserSphere {id, sphere_label} */
        final Map<String, JsonObject> members = new LinkedHashMap<>();
        /** viewers who gave the password: user_url, or the token of a guest */
        final Set<String> access = new HashSet<>();
    }

    private final String seedPath, base;
    private JsonObject settings;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final List<JsonObject> identities = new ArrayList<>();
    private final Map<Integer, Sph> spheres = new LinkedHashMap<>();
    private final Map<String, Tok> tokens = new HashMap<>();
    /**
     * Refresh token to user_url; each entry is removed when used, so a refresh token works once.
     */
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Code> liCodes = new HashMap<>();
    /**
     * Tokens from the /linkedin accessToken route map to the identity object itself, the same
     * instance as in identities, so a user_url added later is seen through both.
     */
    private final Map<String, JsonObject> liTokens = new HashMap<>();
    /**
     * Pending chat requests as "from>to" keys.
     */
    private final Set<String> requests = new LinkedHashSet<>();
    /**
     * Blocks as "blocker>blocked", one direction only.
     */
    private final Set<String> blocks = new HashSet<>();
    private final List<Contact> contacts = new ArrayList<>();
    private final Map<String, List<JsonObject>> notifs = new HashMap<>();
    /**
     * Payloads of swipe, sendpush, device and abuse calls by kind; apart from /standin/recorded,
     * only swipes are read back, by lastSwipeSphere.
     */
    private final Map<String, JsonArray> recorded = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    /**
     * One counter for notification ids, UserSphere ids and upload file names; load does not reset
     * it, so ids keep growing across resets.
     */
    private int seq;

    Store(String seedPath, String base) throws IOException {
        this.seedPath = seedPath;
        this.base = base;
        load();
    }

    /** (Re)reads the seed; offsets "*_offset_hours" become epoch seconds from now, "/media/..." full URLs. */
    void load() throws IOException {
        // Everything except settings and seq is emptied, tokens included, so tokens issued before
        // a reset stop working.
        for (Map<?, ?> m : List.of(users, spheres, tokens, refreshTokens, liCodes, liTokens, notifs, recorded, media)) m.clear();
        identities.clear();
        requests.clear();
        blocks.clear();
        contacts.clear();
        // The parsed seed is resolved into new objects, so the file is never changed, and all
        // offsets use the same now() value.
        JsonObject seed = resolve(new JsonParser().parse(Files.readString(Path.of(seedPath))), now()).getAsJsonObject();
        settings = seed.getAsJsonObject("settings");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            // fullname is derived from firstname and lastname here, as it is again after each
            // profile change.
            fullname(infos(u));
            users.put(url(u), u);
        }
        for (JsonElement e : seed.getAsJsonArray("identities")) identities.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("spheres")) {
            JsonObject o = e.getAsJsonObject();
            Sph s = new Sph();
            s.password = str(o, "password");
            s.city = str(o, "city");
            // members is read below; members, password and city are all kept out of the public
            // object.
            JsonElement members = o.remove("members");
            o.remove("password");
            o.remove("city");
            // userSphere iterates sphere_labels, so a sphere seeded without labels gets an empty
            // array.
            if (!o.has("sphere_labels")) o.add("sphere_labels", new JsonArray());
            s.pub = o;
            for (JsonElement m : members.getAsJsonArray()) {
                JsonObject mo = m.getAsJsonObject();
                // Each seeded member gets a fresh UserSphere id; a null or absent sphere_label_id
                // leaves the member unlabelled.
                s.members.put(str(mo, "user_url"), userSphere(s, mo.get("sphere_label_id")));
            }
            spheres.put(o.get("id").getAsInt(), s);
        }
        // Contacts load before chat requests so the user views stored in request notifications
        // already reflect seeded contacts.
        for (JsonElement e : seed.getAsJsonArray("contacts")) {
            JsonObject c = e.getAsJsonObject();
            JsonArray pair = c.getAsJsonArray("users");
            contacts.add(new Contact(pair.get(0).getAsString(), pair.get(1).getAsString(), c.get("sphere_id").getAsInt(), c.get("date").getAsLong()));
        }
        for (JsonElement e : seed.getAsJsonArray("chat_requests")) {
            JsonObject c = e.getAsJsonObject();
            // ask also creates the recipient's CHAT_ASK notification, which needs the sender
            // already in users.
            ask(str(c, "from"), str(c, "to"), c.get("date").getAsLong());
        }
        for (JsonElement e : seed.getAsJsonArray("announcements")) {
            JsonObject n = e.getAsJsonObject();
            Sph s = spheres.get(n.get("sphere_id").getAsInt());
            // push indexes the sphere's sphere_pushs array; the notification takes title, message
            // and date from that entry and its status from the seed.
            JsonObject push = s.pub.getAsJsonArray("sphere_pushs").get(n.get("push").getAsInt()).getAsJsonObject();
            notify(str(n, "user_url"), "SPHERE_ANNOUNCEMENT", str(s.pub, "name"), str(push, "title"), str(push, "message"),
                    str(s.pub, "cover"), obj("sphere", obj("id", s.pub.get("id"), "name", s.pub.get("name"), "sphere_type", s.pub.get("sphere_type"))),
                    push.get("date").getAsLong(), str(n, "status"));
        }
    }

    /**
     * A handler's JsonElement or plain value is wrapped by ApiServer in {"data": ...}, null
     * becomes an empty 200, a Raw is sent as is, and a Fail becomes an error with its code.
     */
    void routes(ApiServer.Router r) {
        // --- OAuth2: the app sends client id/secret and grant type in the query
        r.on("GET", "/oauth/v2/token", q -> {
            // A missing client_id or client_secret compares as null and fails.
            if (!str(settings, "client_id").equals(q.q("client_id")) || !str(settings, "client_secret").equals(q.q("client_secret"))) {
                throw new Fail(401, "invalid client");
            }
            // String.valueOf turns a missing grant_type into "null", which falls to default.
            switch (String.valueOf(q.q("grant_type"))) {
                case "client_credentials":
                    return issue(null);
                case "refresh_token":
                    // Removing the refresh token makes it single-use; issue then hands out a new
                    // access and refresh pair for the same user.
                    String user = refreshTokens.remove(String.valueOf(q.q("refresh_token")));
                    if (user == null) throw new Fail(400, "invalid refresh token");
                    return issue(user);
                default:
                    throw new Fail(400, "unsupported grant_type");
            }
        });

        // --- sign-in
        r.on("POST", "/api/v1/connect", q -> {
            // Any valid token, anonymous included, may sign in.
            auth(q);
            String type = q.f("type");
            if (!"facebook".equals(type) && !"linkedin".equals(type)) throw new Fail(400, "unknown connect type");
            // For linkedin, the token may be one issued by the /linkedin accessToken route;
            // otherwise it must equal a seeded identity's token.
            JsonObject id = identity(type, q.f("token"));
            if (id == null) throw new Fail(401, "connection refused: unknown " + type + " token");
            // An identity already linked to a user signs that user in with register false.
            if (id.has("user_url")) return connect(str(id, "user_url"), false);
            JsonObject p = id.getAsJsonObject("profile");
            // On first sign-in the user is built from the identity's profile; obj drops fields the
            // profile lacks.
            JsonObject u = createUser(obj("firstname", p.get("firstName"), "lastname", p.get("lastName"), "job", p.get("headline"),
                    "job_society", p.get("company"), "resume", p.get("summary"), "profil_picture", p.get("pictureUrl")),
                    obj("email", p.get("emailAddress"), "linkedin", p.get("publicProfileUrl")));
            // Linking the identity makes the next sign-in with it take the branch above.
            id.addProperty("user_url", url(u));
            return connect(url(u), true);
        });
        r.on("POST", "/api/v1/registration", q -> {
            auth(q);
            String liId = q.f("linkedinId");
            if (liId == null || liId.isEmpty()) throw new Fail(400, "linkedinId required");
            // Registration matches the LinkedIn profile id, not a token; an unknown id gets a new
            // identity holding only that id, so a second registration with the same linkedinId
            // connects to the user the first one created.
            JsonObject id = linkedinIdentity(liId);
            if (id == null) {
                id = obj("type", "linkedin", "profile", obj("id", liId));
                identities.add(id);
            }
            if (id.has("user_url")) return connect(str(id, "user_url"), false);
            JsonObject u = createUser(obj("firstname", q.f("firstname"), "lastname", q.f("lastname"), "job", q.f("job"),
                    "job_society", q.f("jobSociety"), "resume", q.f("resume"), "profil_picture", q.f("profilPicture"), "gender", q.f("gender")),
                    obj("email", q.f("email"), "linkedin", q.f("linkedin")));
            id.addProperty("user_url", url(u));
            return connect(url(u), true);
        });

        // --- users
        r.on("GET", "/api/v1/user", q -> userView(me(q), me(q)));
        r.on("POST", "/api/v1/user", q -> {
            String me = me(q);
            JsonObject infos = infos(users.get(me));
            // Pairs of form name and stored name; only fields present in the request change, and
            // an empty value is stored as is.
            String[][] fields = {{"firstname", "firstname"}, {"lastname", "lastname"}, {"job", "job"}, {"jobSociety", "job_society"}, {"resume", "resume"}};
            for (String[] f : fields) if (q.f(f[0]) != null) infos.addProperty(f[1], q.f(f[0]));
            String picture = q.f("profilPicture");
            // A data URL becomes an upload: the base64 after the first comma is MIME-decoded and
            // served as /media/<user_url>-<seq>.jpg, e.g. u-7.jpg for user u; any other value is
            // kept as the picture URL.
            if (picture != null && picture.startsWith("data:")) {
                String name = me + "-" + (++seq) + ".jpg";
                media.put(name, Base64.getMimeDecoder().decode(picture.substring(picture.indexOf(',') + 1)));
                picture = base + "/media/" + name;
            }
            if (picture != null) infos.addProperty("profil_picture", picture);
            // The LinkedIn profile URL goes into user_apps, not user_infos.
            if (q.f("linkedin") != null) users.get(me).getAsJsonObject("user_apps").addProperty("linkedin", q.f("linkedin"));
            fullname(infos);
            return userView(me, me);
        });
        r.on("POST", "/api/v1/user/gender", q -> {
            // An absent gender field is stored as JSON null, which str reads back as null.
            infos(users.get(me(q))).addProperty("gender", q.f("gender"));
            return userView(me(q), me(q));
        });
        r.on("POST", "/api/v1/user/job", q -> {
            JsonObject infos = infos(users.get(me(q)));
            // job and job_society are both written on every call, so leaving jobSociety out stores
            // JSON null for it.
            infos.addProperty("job", q.f("job"));
            infos.addProperty("job_society", q.f("jobSociety"));
            return userView(me(q), me(q));
        });
        r.on("GET", "/api/v1/user/([^/]+)", q -> {
            // Any valid token may view a profile, but the target user must exist, else 404.
            String viewer = auth(q).user();
            String other = user(q.path(1));
            // The optional sphere_id adds the user's label in that sphere; a numeric id of no
            // sphere gives no label rather than an error.
            Sph s = q.q("sphere_id") == null ? null : spheres.get(Integer.parseInt(q.q("sphere_id")));
            return profile(other, viewer, s);
        });
        r.on("POST", "/api/v1/user/([^/]+)/swipe", q -> {
            // Swipes are only recorded; accept later reads them to set the contact's sphere.
            record("swipe", obj("user_url", me(q), "target", user(q.path(1)), "sphere_id", Integer.parseInt(q.f("sphere_id")),
                    "accepted", Integer.parseInt(q.f("accepted")), "date", now()));
            return null;
        });
        r.on("GET", "/api/v1/vcard/([^/]+)", q -> {
            String viewer = auth(q).user();
            // The path is the user's qr_token, not their user_url.
            JsonObject u = users.values().stream().filter(x -> q.path(1).equals(str(x, "qr_token"))).findFirst()
                    .orElseThrow(() -> new Fail(404, "unknown QR code"));
            return obj("user", userView(url(u), viewer));
        });

        // --- spheres
        r.on("GET", "/api/v1/sphere/all", q -> {
            Tok t = auth(q);
            JsonArray a = new JsonArray();
            // Distance filtering applies only when both lat and long are given; otherwise every
            // sphere is listed.
            boolean near = q.q("lat") != null && q.q("long") != null;
            double lat = near ? Double.parseDouble(q.q("lat")) : 0, lng = near ? Double.parseDouble(q.q("long")) : 0;
            double radius = settings.get("radius_km").getAsDouble();
            for (Sph s : spheres.values()) {
                // With radius_km 50, a sphere half a degree of latitude away (about 55.6 km) is
                // skipped.
                if (near && km(lat, lng, s.pub.get("latitude").getAsDouble(), s.pub.get("longitude").getAsDouble()) > radius) {
                    continue;
                }
                a.add(sphereView(s, t, null));
            }
            return a;
        });
        r.on("GET", "/api/v1/sphere/top/city", q -> {
            auth(q);
            Map<String, Integer> count = new LinkedHashMap<>();
            // E.g. spheres in Paris, Paris and Lyon count as Paris=2, Lyon=1.
            for (Sph s : spheres.values()) count.merge(s.city, 1, Integer::sum);
            JsonArray a = new JsonArray();
            // Highest count first; the stable sort over a first-seen-order map keeps cities with
            // equal counts in seed order.
            count.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).forEach(e -> a.add(obj("city", e.getKey())));
            return a;
        });
        r.on("GET", "/api/v1/sphere/(\\d+)", q -> sphereView(sphere(q), auth(q), null));
        r.on("POST", "/api/v1/sphere/(\\d+)", q -> {
            Sph s = sphere(q);
            Tok t = auth(q);
            // grant does nothing when access is already held, else checks the password and
            // remembers the viewer; a wrong or missing password gives 403.
            grant(s, t, q.f("password"));
            return sphereView(s, t, null);
        });
        r.on("GET", "/api/v1/sphere/(\\d+)/members", q -> members(q, null));
        r.on("POST", "/api/v1/sphere/(\\d+)/members", q -> {
            // A form body may carry the sphere password; a JSON body is a label filter,
            // sphere_label_ids as [{"id": n}, ...], and grants nothing.
            if (q.json == null) {
                grant(sphere(q), auth(q), q.f("password"));
                return members(q, null);
            }
            Set<Integer> labels = new HashSet<>();
            for (JsonElement e : q.json.getAsJsonArray("sphere_label_ids")) labels.add(e.getAsJsonObject().get("id").getAsInt());
            return members(q, labels);
        });
        r.on("POST", "/api/v1/sphere/(\\d+)/usersphere", q -> {
            Sph s = sphere(q);
            String me = me(q);
            if (!hasAccess(s, auth(q))) throw new Fail(403, "password required");
            // A new UserSphere with a new id replaces any earlier one; a label id not among this
            // sphere's labels is refused.
            JsonObject us = userSphere(s, new JsonPrimitive(Integer.parseInt(q.f("sphere_label_id"))));
            if (!us.has("sphere_label")) throw new Fail(400, "unknown label for this sphere");
            s.members.put(me, us);
            return us;
        });

        // --- chat requests, contacts, notifications
        r.on("POST", "/api/v1/chat/([^/]+)/ask", q -> {
            String me = me(q), other = user(q.path(1));
            if (me.equals(other)) throw new Fail(400, "cannot ask yourself");
            // Nothing is added when the two are already contacts or the same request is pending,
            // so repeats make no duplicate notification.
            if (contact(me, other) == null && !requests.contains(me + ">" + other)) ask(me, other, now());
            return "ok";
        });
        r.on("POST", "/api/v1/chat/([^/]+)/accept", q -> {
            String me = me(q), other = user(q.path(1));
            if (contact(me, other) != null) return "ok";
            // Only a pending request from other to me can be accepted.
            if (!requests.remove(other + ">" + me)) throw new Fail(404, "no chat request from " + other);
            // The contact's sphere is the last one where either swiped the other, or null.
            contacts.add(new Contact(me, other, lastSwipeSphere(me, other), now()));
            // The accepter's CHAT_ASK notification from other is deleted, and other gets a
            // CHAT_ACCEPT notification about me.
            dropAsk(me, other);
            chatNotify(me, other, "CHAT_ACCEPT", " accepted your chat request", now());
            return "ok";
        });
        r.on("POST", "/api/v1/chat/([^/]+)/reject", q -> {
            String me = me(q), other = user(q.path(1));
            // The sender of the rejected request is not notified.
            if (!requests.remove(other + ">" + me)) throw new Fail(404, "no chat request from " + other);
            dropAsk(me, other);
            return "ok";
        });
        r.on("POST", "/api/v1/chat/([^/]+)/update", q -> {
            String me = me(q), other = user(q.path(1));
            // Only "1" blocks; any other value or none unblocks.
            if ("1".equals(q.f("blocked"))) blocks.add(me + ">" + other);
            else blocks.remove(me + ">" + other);
            return userView(other, me);
        });
        r.on("GET", "/api/v1/contact", q -> {
            String me = me(q);
            JsonArray a = new JsonArray();
            for (Contact c : contacts) {
                if (!c.a().equals(me) && !c.b().equals(me)) continue;
                // Each contact is shown as the other user, with sphere_name while that sphere
                // exists and date_contact in epoch seconds.
                JsonObject v = userView(c.a().equals(me) ? c.b() : c.a(), me);
                if (c.sphereId() != null && spheres.containsKey(c.sphereId())) v.add("sphere_name", spheres.get(c.sphereId()).pub.get("name"));
                v.addProperty("date_contact", c.date());
                a.add(v);
            }
            return a;
        });
        r.on("GET", "/api/v1/notification", q -> {
            JsonArray a = new JsonArray();
            notifs.getOrDefault(me(q), List.of()).stream()
                    .sorted(Comparator.comparingLong((JsonObject n) -> n.get("date").getAsLong()).thenComparingInt(n -> n.get("id").getAsInt()).reversed())
                    .forEach(a::add);
            return a;
        });
        r.on("POST", "/api/v1/notification/update", q -> {
            List<JsonObject> mine = notifs.getOrDefault(me(q), List.of());
            // Each {"id": n, "status": s} entry sets status {"name": s} on the caller's
            // notification with that id; unknown ids are ignored.
            for (JsonElement e : q.json.getAsJsonArray("ids")) {
                JsonObject item = e.getAsJsonObject();
                for (JsonObject n : mine) {
                    if (n.get("id").getAsInt() == item.get("id").getAsInt()) n.add("status", obj("name", item.get("status")));
                }
            }
            return null;
        });

        // --- misc
        r.on("GET", "/api/v1/mb/setting", q -> {
            auth(q);
            // obj leaves out cgu or email when the seed lacks it.
            return obj("cgu", settings.get("cgu"), "email", settings.get("email"));
        });
        r.on("POST", "/api/v1/sendpush", q -> {
            // sendpush and abuse require the target user to exist; all three calls only record and
            // answer 200 with no body.
            record("sendpush", obj("from", me(q), "user_url", user(q.f("user_url")), "message", q.f("message"), "date", now()));
            return null;
        });
        r.on("POST", "/api/v1/device/add", q -> {
            record("device", obj("user_url", me(q), "type", q.f("type"), "token", q.f("token")));
            return null;
        });
        r.on("POST", "/api/v1/abuse", q -> {
            record("abuse", obj("from", me(q), "user_url", user(q.f("user_url")), "date", now()));
            return null;
        });
        // Served without a token; an unknown name gets the placeholder PNG, and the content type
        // follows only the .jpg suffix.
        r.on("GET", "/media/(.+)", q -> new Raw(200, q.path(1).endsWith(".jpg") ? "image/jpeg" : "image/png",
                media.getOrDefault(q.path(1), PNG), null));

        // --- for tests: what was recorded (swipe, sendpush, device, abuse), and a fresh seed
        r.on("GET", "/standin/recorded/(\\w+)", q -> recorded.getOrDefault(q.path(1), new JsonArray()));
        // Reloading drops tokens, codes and uploads; seq keeps counting.
        r.on("POST", "/standin/reset", q -> {
            load();
            return "ok";
        });

        // --- LinkedIn: OAuth2 authorization page, code → token, v1 profile (LinkedIn's own shapes, not wrapped)
        r.on("GET", "/linkedin/oauth/v2/authorization", q -> {
            // One radio button per seeded LinkedIn identity; the form posts to the route below.
            StringBuilder h = new StringBuilder("<html><body><h1>Sign in with LinkedIn</h1><form method=\"post\" action=\"/linkedin/oauth/v2/authorization\">");
            for (JsonObject id : identities) {
                if (!"linkedin".equals(str(id, "type"))) continue;
                JsonObject p = id.getAsJsonObject("profile");
                h.append("<label><input type=\"radio\" name=\"identity\" value=\"").append(str(p, "id")).append("\">")
                        .append(str(p, "firstName")).append(' ').append(str(p, "lastName")).append(" (")
                        .append(p.has("emailAddress") ? str(p, "emailAddress") : "no email").append(")</label><br>");
            }
            // redirect_uri and state are carried through hidden fields to the POST route.
            h.append("<input type=\"hidden\" name=\"redirect_uri\" value=\"").append(String.valueOf(q.q("redirect_uri")).replace("\"", "&quot;"))
                    .append("\"><input type=\"hidden\" name=\"state\" value=\"").append(String.valueOf(q.q("state")).replace("\"", "&quot;"))
                    .append("\"><button type=\"submit\" name=\"allow\" value=\"1\">Allow</button>")
                    .append("<button type=\"submit\" name=\"deny\" value=\"1\">Cancel</button></form></body></html>");
            return new Raw(200, "text/html; charset=utf-8", h.toString().getBytes(StandardCharsets.UTF_8), null);
        });
        r.on("POST", "/linkedin/oauth/v2/authorization", q -> {
            String redirect = q.f("redirect_uri"), state = q.f("state");
            if (redirect == null || redirect.isEmpty()) throw new Fail(400, "redirect_uri required");
            // sep is "?" when redirect_uri has no query, else "&"; state is echoed URL-encoded
            // when given, e.g. ...?code=<code>&state=abc.
            String sep = (redirect.contains("?") ? "&" : "?"), tail = state == null ? "" : "&state=" + enc(state);
            // Cancel redirects with LinkedIn's user_cancelled_login error instead of a code.
            if (q.f("deny") != null) {
                return Raw.redirect(redirect + sep + "error=user_cancelled_login&error_description=" + enc("The user cancelled LinkedIn login") + tail);
            }
            JsonObject id = linkedinIdentity(q.f("identity"));
            if (id == null) throw new Fail(400, "choose an identity");
            // The code is bound to the chosen identity and this redirect_uri.
            String code = rnd();
            liCodes.put(code, new Code(id, redirect));
            return Raw.redirect(redirect + sep + "code=" + enc(code) + tail);
        });
        r.on("POST", "/linkedin/oauth/v2/accessToken", q -> {
            // The code is removed before the checks, so even a failed exchange consumes it.
            Code c = liCodes.remove(String.valueOf(q.f("code")));
            if (!"authorization_code".equals(q.f("grant_type")) || c == null || !c.redirectUri().equals(q.f("redirect_uri"))) {
                return Raw.json(400, obj("error", "invalid_request", "error_description", "invalid authorization code or redirect_uri"));
            }
            // expires_in 5184000 seconds is 60 days, but the token is stored with no expiry and
            // stays valid until a reset.
            String token = "li-at-" + rnd();
            liTokens.put(token, c.identity());
            return Raw.json(200, obj("access_token", token, "expires_in", 5184000));
        });
        r.on("GET", "/linkedin/v1/people/~.*", q -> {
            String auth = q.header("Authorization");
            // A Bearer Authorization header wins; else the oauth2_access_token query parameter.
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : q.q("oauth2_access_token");
            JsonObject id = identity("linkedin", token);
            if (id == null) return Raw.json(401, obj("errorCode", 0, "message", "Invalid access token.", "status", 401));
            JsonObject p = id.getAsJsonObject("profile");
            JsonArray pics = new JsonArray(), positions = new JsonArray();
            if (p.has("pictureUrl")) pics.add(p.get("pictureUrl"));
            // A position is listed only when the profile has a company, with the headline as
            // title; obj omits profile fields missing from the seed.
            if (p.has("company")) positions.add(obj("title", p.get("headline"), "isCurrent", true, "company", obj("name", p.get("company"))));
            return Raw.json(200, obj("id", p.get("id"), "firstName", p.get("firstName"), "lastName", p.get("lastName"), "headline", p.get("headline"),
                    "summary", p.get("summary"), "emailAddress", p.get("emailAddress"), "publicProfileUrl", p.get("publicProfileUrl"),
                    "pictureUrls", obj("_total", pics.size(), "values", pics), "positions", obj("_total", positions.size(), "values", positions)));
        });
    }

    // --- tokens and identities

    private JsonObject issue(String user) {
        // A 32-hex-digit token; with expires_in 3600 issued at 1000 it expires at 4600 and still
        // works at 4600, since auth rejects only expires < now.
        String access = rnd();
        int expiresIn = settings.get("expires_in").getAsInt();
        tokens.put(access, new Tok(access, user, now() + expiresIn));
        JsonObject token = obj("access_token", access, "expires_in", expiresIn, "token_type", "bearer");
        // Only a user's token can be refreshed; a client-credential token is fetched anew.
        if (user != null) {
            String refresh = rnd();
            refreshTokens.put(refresh, user);
            token.addProperty("refresh_token", refresh);
        }
        return token;
    }

    /** The valid token of the request (anonymous or a user's), else 401. */
    private Tok auth(Req q) {
        // A missing access_token becomes "null", which matches no token.
        Tok t = tokens.get(String.valueOf(q.q("access_token")));
        if (t == null) throw new Fail(401, "invalid access token");
        if (t.expires() < now()) throw new Fail(401, "access token expired");
        return t;
    }

    /** The user of the request's token; anonymous tokens are refused. */
    private String me(Req q) {
        String user = auth(q).user();
        if (user == null) throw new Fail(401, "a signed-in user is required");
        return user;
    }

    private JsonObject identity(String type, String token) {
        // Tokens from the /linkedin accessToken route are checked first, then seeded identities of
        // that type by their token field.
        if (token == null) return null;
        if ("linkedin".equals(type) && liTokens.containsKey(token)) return liTokens.get(token);
        return identities.stream().filter(i -> type.equals(str(i, "type")) && token.equals(str(i, "token"))).findFirst().orElse(null);
    }

    private JsonObject linkedinIdentity(String profileId) {
        if (profileId == null) return null;
        return identities.stream().filter(i -> "linkedin".equals(str(i, "type")) && profileId.equals(str(i.getAsJsonObject("profile"), "id")))
                .findFirst().orElse(null);
    }

    private JsonObject connect(String user, boolean register) {
        // The answer of both sign-in routes: a new user token pair, the user's own view and
        // whether the user was just created.
        return obj("token", issue(user), "user", userView(user, user), "register", register);
    }

    private JsonObject createUser(JsonObject infos, JsonObject apps) {
        // Accents are decomposed, the text lowercased, combining marks dropped, other runs of
        // characters turned into '-', and edge dashes trimmed: Éé and Ab Cd give ee-ab-cd.
        String slug = Normalizer.normalize(str(infos, "firstname") + "-" + str(infos, "lastname"), Normalizer.Form.NFD).toLowerCase()
                .replaceAll("\\p{M}", "").replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        String url = slug;
        // A taken slug gets -2, -3 and so on until free, e.g. ee-ab-cd-2.
        for (int n = 2; users.containsKey(url); n++) url = slug + "-" + n;
        infos.addProperty("user_url", url);
        fullname(infos);
        // One above the highest existing id, or 1 with no users.
        int id = users.values().stream().mapToInt(u -> u.get("id").getAsInt()).max().orElse(0) + 1;
        JsonObject u = obj("id", id, "xmpp_token", rnd(), "qr_token", rnd(), "user_infos", infos, "user_apps", apps);
        users.put(url, u);
        try {
            // The XMPP account <user_url>/<xmpp_token>; failures (no prosody here) are ignored.
            new ProcessBuilder("bash", "stubs/xmpp/prosody.sh", "register", url, str(u, "xmpp_token"))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor(30, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
        return u;
    }

    // --- views

    /** A user as the viewer sees it: own xmpp_token only for oneself, is_contact/is_blocked (false for oneself). */
    private JsonObject userView(String url, String viewer) {
        JsonObject u = users.get(url);
        JsonObject v = obj("id", u.get("id"), "user_infos", u.get("user_infos"), "user_apps", u.get("user_apps"));
        if (url.equals(viewer)) {
            v.add("xmpp_token", u.get("xmpp_token"));
        }
        // viewer is null for anonymous tokens, and then is_contact and is_blocked are left out.
        if (viewer != null) {
            v.addProperty("is_contact", contact(viewer, url) != null);
            // is_blocked tells whether the viewer blocked this user, not the reverse.
            v.addProperty("is_blocked", blocks.contains(viewer + ">" + url));
        }
        return v;
    }

    /** UserProfile: the user, their label in the sphere, and the chat state with the viewer. */
    private JsonObject profile(String url, String viewer, Sph s) {
        // Without a sphere or membership in it, sphere_label is left out.
        JsonObject us = s == null ? null : s.members.get(url);
        return obj("user", userView(url, viewer), "sphere_label", us == null ? null : us.get("sphere_label"), "notification", chatState(viewer, url));
    }

    private JsonObject chatState(String viewer, String other) {
        // Contacts give CHAT_ACCEPTED, then a request from other CHAT_ASK, then one to other
        // CHAT_ASKED; oneself, an anonymous viewer or none of these gives null, and the key is
        // omitted.
        String code = viewer == null || viewer.equals(other) ? null
                : contact(viewer, other) != null ? "CHAT_ACCEPTED"
                : requests.contains(other + ">" + viewer) ? "CHAT_ASK"
                : requests.contains(viewer + ">" + other) ? "CHAT_ASKED" : null;
        return code == null ? null : obj("notification_type", obj("code", code));
    }

    private JsonObject sphereView(Sph s, Tok t, Set<Integer> membersWithLabels) {
        JsonObject v = new JsonObject();
        // Copying pub keeps the per-viewer fields below out of the stored sphere.
        for (Map.Entry<String, JsonElement> e : s.pub.entrySet()) v.add(e.getKey(), e.getValue());
        boolean member = t.user() != null && s.members.containsKey(t.user());
        boolean access = hasAccess(s, t);
        v.addProperty("is_member", member);
        v.addProperty("has_access", access);
        v.addProperty("need_password", !access);
        // user_sphere only once the viewer has chosen a label in this sphere
        if (member && s.members.get(t.user()).has("sphere_label")) v.add("user_sphere", s.members.get(t.user()));
        // null lists no members; an empty set lists every other member; otherwise only members
        // whose label id is in the set, unlabelled ones skipped.
        if (membersWithLabels != null) {
            JsonArray a = new JsonArray();
            for (Map.Entry<String, JsonObject> m : s.members.entrySet()) {
                // The viewer is never listed among the members.
                if (m.getKey().equals(t.user())) continue;
                JsonElement label = m.getValue().get("sphere_label");
                if (!membersWithLabels.isEmpty() && (label == null || !membersWithLabels.contains(label.getAsJsonObject().get("id").getAsInt()))) continue;
                a.add(profile(m.getKey(), t.user(), s));
            }
            v.add("members", a);
        }
        return v;
    }

    /** Members need a user and access; entering the members makes the user a member. */
    private JsonObject members(Req q, Set<Integer> labels) {
        Sph s = sphere(q);
        String me = me(q);
        Tok t = auth(q);
        if (!hasAccess(s, t)) throw new Fail(403, "password required");
        // Reading the members joins the caller with an unlabelled UserSphere; an existing
        // membership is kept.
        if (!s.members.containsKey(me)) s.members.put(me, obj("id", ++seq));
        // A null label set becomes empty, so all other members are listed.
        return sphereView(s, t, labels == null ? Set.of() : labels);
    }

    private boolean hasAccess(Sph s, Tok t) {
        // Open without a password; otherwise held by a member, a user who gave the password, or a
        // guest token that gave it, which a new guest token lacks.
        return s.password == null || (t.user() != null && (s.members.containsKey(t.user()) || s.access.contains(t.user()))) || s.access.contains(t.token());
    }

    private void grant(Sph s, Tok t, String password) {
        if (hasAccess(s, t)) return;
        // password is non-null here, since hasAccess is true for open spheres; a null or wrong
        // password fails.
        if (!s.password.equals(password)) throw new Fail(403, "wrong password");
        // Users are remembered by user_url, so access outlasts their token; guests by the token
        // itself.
        s.access.add(t.user() != null ? t.user() : t.token());
    }

    private JsonObject userSphere(Sph s, JsonElement labelId) {
        // Each call takes a new id; sphere_label stays absent when no label of this sphere
        // matches, which callers check.
        JsonObject us = obj("id", ++seq);
        if (labelId != null && !labelId.isJsonNull()) {
            for (JsonElement l : s.pub.getAsJsonArray("sphere_labels")) {
                if (l.getAsJsonObject().get("id").getAsInt() == labelId.getAsInt()) us.add("sphere_label", l);
            }
        }
        return us;
    }

    // --- chat

    private void ask(String from, String to, long date) {
        requests.add(from + ">" + to);
        // Adding the request and notifying together keeps a CHAT_ASK notification beside each
        // pending request until accept or reject drops it.
        chatNotify(from, to, "CHAT_ASK", " would like to chat with you", date);
    }

    /** A new notification to "to" about "from": its name, job and picture, the message after the name. */
    private void chatNotify(String from, String to, String code, String message, long date) {
        JsonObject i = infos(users.get(from));
        // Title is the sender's full name, sub_title their job; extra_data holds the sender as the
        // recipient sees them now and is not updated later.
        notify(to, code, str(i, "fullname"), str(i, "job"), str(i, "fullname") + message,
                str(i, "profil_picture"), obj("user", userView(from, to)), date, "STATUS_NEW");
    }

    private void dropAsk(String me, String other) {
        // A user with no notifications gets a throwaway list, so nothing fails.
        notifs.getOrDefault(me, new ArrayList<>()).removeIf(n -> "CHAT_ASK".equals(str(n.getAsJsonObject("notification_type"), "code"))
                && other.equals(str(infos(n.getAsJsonObject("extra_data").getAsJsonObject("user")), "user_url")));
    }

    private Contact contact(String a, String b) {
        // (a, b) and (b, a) find the same contact.
        return contacts.stream().filter(c -> (c.a().equals(a) && c.b().equals(b)) || (c.a().equals(b) && c.b().equals(a))).findFirst().orElse(null);
    }

    /** The sphere where the two last swiped each other, or null. */
    private Integer lastSwipeSphere(String a, String b) {
        Integer sphereId = null;
        // Each match overwrites the last, so the latest swipe in either direction wins, whatever
        // its accepted value.
        for (JsonElement e : recorded.getOrDefault("swipe", new JsonArray())) {
            JsonObject s = e.getAsJsonObject();
            String from = str(s, "user_url"), to = str(s, "target");
            if ((from.equals(a) && to.equals(b)) || (from.equals(b) && to.equals(a))) sphereId = s.get("sphere_id").getAsInt();
        }
        return sphereId;
    }

    private void notify(String to, String code, String title, String subTitle, String message, String picture, JsonObject extra, long date, String status) {
        // obj drops null fields, such as a missing picture.
        notifs.computeIfAbsent(to, k -> new ArrayList<>()).add(obj("id", ++seq, "title", title, "sub_title", subTitle, "message", message,
                "picture", picture, "date", date, "status", obj("name", status), "notification_type", obj("code", code), "extra_data", extra));
    }

    // --- small helpers

    private String user(String url) {
        // Returns the url unchanged, so routes check path users inline.
        if (url == null || !users.containsKey(url)) throw new Fail(404, "unknown user " + url);
        return url;
    }

    private Sph sphere(Req q) {
        Sph s = spheres.get(Integer.parseInt(q.path(1)));
        if (s == null) throw new Fail(404, "unknown sphere " + q.path(1));
        return s;
    }

    private void record(String kind, JsonObject o) {
        recorded.computeIfAbsent(kind, k -> new JsonArray()).add(o);
    }

    private static JsonObject infos(JsonObject user) {
        return user.getAsJsonObject("user_infos");
    }

    private static String url(JsonObject user) {
        return str(infos(user), "user_url");
    }

    private static void fullname(JsonObject infos) {
        String first = str(infos, "firstname"), last = str(infos, "lastname");
        // Missing names count as empty and the result is trimmed: firstname Ab alone gives "Ab".
        infos.addProperty("fullname", ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim());
    }

    static String str(JsonObject o, String key) {
        // null for a missing object, a missing key or JSON null.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** A JSON object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            // Keys and values alternate; a null value drops its pair, so obj("n", 3, "x", null)
            // gives {"n":3}.
            if (v == null || (v instanceof JsonElement e && e.isJsonNull())) continue;
            o.add((String) kv[i], v instanceof JsonElement e ? e : ApiServer.GSON.toJsonTree(v));
        }
        return o;
    }

    private JsonElement resolve(JsonElement e, long now) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(resolve(x, now));
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                String k = x.getKey();
                // The 13-character suffix is cut off and the value becomes now plus hours in
                // seconds: "date_offset_hours": -1.5 gives "date": now - 5400.
                if (k.endsWith("_offset_hours")) o.addProperty(k.substring(0, k.length() - 13), now + Math.round(x.getValue().getAsDouble() * 3600));
                else o.add(k, resolve(x.getValue(), now));
            }
            return o;
        }
        // Such strings get the server's base URL in front, so clients fetch them from the /media/
        // route.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/media/")) return new JsonPrimitive(base + e.getAsString());
        return e;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        // Haversine distance on a 6371 km sphere; one degree of latitude apart gives about 111.2
        // km.
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static String enc(String s) {
        // Form encoding, so spaces become '+'.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String rnd() {
        // A random UUID without dashes: 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static long now() {
        // Epoch seconds, the unit of every date, expiry and offset here.
        return System.currentTimeMillis() / 1000;
    }
}
