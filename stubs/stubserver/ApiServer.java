/*
 * Stand-in for the app's API server (the remote REST back end under .../api/v1/ that every
 * connector in framewrok/serverapi talks to): a small in-memory server on the JDK's
 * com.sun.net.httpserver.HttpServer, serving the same paths, parameters and JSON shapes.
 * No SMS or e-mail leaves it: login codes are printed and readable through codeFor(phone),
 * e-mails are recorded in sentEmails(). The "operator" methods (markWaveQueued, notify,
 * setGuestAnswer, ...) stand for the service's own staff and automation. It never sells an RSVP
 * package: an event has none unless a test gives it one (src/test/java/stubserver/TestPackages).
 *
 * In-process (tests): ApiServer server = ApiServer.start(0); then
 *   System.setProperty("rsvp.api.url", server.url());      // "http://127.0.0.1:<port>/api/v1/"
 * On its own:
 *   javac -d /tmp/srv-classes -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar stubs/stubserver/*.java
 *   java -cp /tmp/srv-classes:~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar stubserver.ApiServer 8080
 * (no port argument = a free port; the URL is printed, login codes are printed as they are made).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    public static final String PREFIX = "/api/v1/";
    public static final long PLACE_CATEGORY_ID = 1;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    // ---------------------------------------------------------------- state

    static final class User {
        long id;
        String phone, name, surname, fName, fSurname, mName, mSurname;
        boolean isMale;
        Long eventId;
        boolean useReqBank, phoneHandleAgree;
        String deviceToken, deviceType, osVersion, appVersion;
    }

    static final class SpEntry {
        long id, categoryId;
        int status, price;
        boolean partOfPlace;
        Long providerId;
        String customName, phone;
    }

    static final class Pkg {
        long id;
        int smsCount, callsCount;
        final Map<String, Long> dates = new HashMap<>();        // first_sms_date ... fourth_one_sms_date
        final Map<String, Boolean> queued = new HashMap<>();    // "1".."6", "4_1"
        final Map<Integer, Boolean> stopped = new HashMap<>();  // 1..6
        String fourWaveTypes = "[1]", fifthWaveTypes = "[]";
    }

    static final class Event {
        long id;
        Long date;
        String thumbUrl, email, freeText, companyName, kidName, address, location, codeForSpouse;
        boolean adsEnabled;
        int eventType;
        Long user1Id, user2Id;
        final List<SpEntry> sp = new ArrayList<>();
        Pkg rsvp;
        final List<String[]> webUsers = new ArrayList<>();   // {email, is_ads_enabled}
        final List<Long> leads = new ArrayList<>();          // times a lead was left
    }

    static final class Guest {
        long id, eventId, relationId;
        String name, phone, freeSide, relationFreeText, callerRemark, guestComment;
        int invited = 1, approved, side, status, phoneRounds;
        boolean smsable = true, callable = true, callScheduled;
        long createdAt, updatedAt;
        Long tableId, seatId;
    }

    static final class Relation {
        long id, eventId;   // eventId 0 = global
        String name, color;
        int singlePrice, couplePrice;
    }

    static final class Table {
        long id, eventId;
        String name;
        int number;
        Integer chairs;
    }

    static final class Notif {
        long id, userId, linkableId, createdAt;
        int typeId;
        String body, clientAction;
        boolean read, seen;
    }

    static final class Category {
        long id;
        String name;
        int monthsBefore, avgPrice;
        boolean easyToGive, placeRelated;
    }

    static final class Provider {
        long id, categoryId;
        String name, email, phone, address, website, description, offer, priceCategory;
        int minPrice, maxPrice;
        boolean recommended;
    }

    /** An e-mail the real server would have sent: kind is "guest_xls", "template" or "guests_to_email". */
    public static final class SentEmail {
        public final String kind, to, body;
        public final long eventId;

        SentEmail(String kind, String to, long eventId, String body) {
            this.kind = kind;
            this.to = to;
            this.eventId = eventId;
            this.body = body;
        }

        @Override
        public String toString() {
            return kind + " -> " + to;
        }
    }

    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    long nextId = 1000;   // users, events, guests, tables, seats, sp entries, packages, notifications
    private long nextRelationId = 1;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<Long, Event> events = new LinkedHashMap<>();
    private final Map<Long, Guest> guests = new LinkedHashMap<>();
    private final Map<Long, Relation> relations = new LinkedHashMap<>();
    private final Map<Long, Table> tables = new LinkedHashMap<>();
    private final Map<Long, Notif> notifications = new LinkedHashMap<>();
    private final Map<Long, Category> categories = new LinkedHashMap<>();
    private final Map<Long, Provider> providers = new LinkedHashMap<>();
    private final List<SentEmail> sentEmails = new ArrayList<>();
    private final List<String> requestLog = new ArrayList<>();
    private String appVersion = "2.25.35";

    private HttpServer http;
    private ExecutorService executor;

    // ---------------------------------------------------------------- life cycle

    public ApiServer() {
        seed();
    }

    /** Creates and starts a server on 127.0.0.1; port 0 = a free port. */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer();
        server.listen(port);
        return server;
    }

    public void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/api/v1/" — the value for the rsvp.api.url system property. */
    public String url() {
        return "http://127.0.0.1:" + port() + PREFIX;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ApiServer server = start(port);
        System.out.println("Stub API server listening at " + server.url());
        Thread.currentThread().join();
    }

    private void seed() {
        String[][] rel = {
                {"Family", "#E91E63", "500", "900"}, {"Friends", "#4CAF50", "300", "600"},
                {"Work", "#2196F3", "250", "500"}, {"Neighbours", "#9C27B0", "200", "400"},
                {"Army", "#795548", "250", "500"}, {"Parents' friends", "#FFC107", "400", "700"},
                {"Studies", "#00BCD4", "250", "500"}, {"Other", "#9E9E9E", "200", "400"}};
        for (String[] r : rel) {
            Relation relation = new Relation();
            relation.id = nextRelationId++;
            relation.name = r[0];
            relation.color = r[1];
            relation.singlePrice = Integer.parseInt(r[2]);
            relation.couplePrice = Integer.parseInt(r[3]);
            relations.put(relation.id, relation);
        }
        addCategory(PLACE_CATEGORY_ID, "Event venue", 12, 60000, false, true);
        addCategory(2, "Photographer", 9, 8000, true, false);
        addCategory(3, "DJ", 6, 6000, true, false);
        addCategory(4, "Catering", 8, 40000, false, true);
        addProvider(1, PLACE_CATEGORY_ID, "Garden Hall", "Tel Aviv", 40000, 90000, true);
        addProvider(2, PLACE_CATEGORY_ID, "Sea Breeze Venue", "Herzliya", 60000, 120000, true);
        addProvider(3, PLACE_CATEGORY_ID, "Olive Grove Estate", "Zichron Yaakov", 50000, 100000, false);
        addProvider(4, PLACE_CATEGORY_ID, "Royal Hall", "Jerusalem", 45000, 85000, false);
        addProvider(5, 2, "Studio Light", "Haifa", 5000, 12000, true);
        addProvider(6, 2, "Moments Photography", "Tel Aviv", 6000, 15000, false);
        addProvider(7, 3, "DJ Beat", "Ramat Gan", 4000, 9000, true);
        addProvider(8, 3, "Sound Wave", "Netanya", 3500, 8000, false);
        addProvider(9, 4, "Chef Table Catering", "Rishon LeZion", 30000, 70000, true);
    }

    private void addCategory(long id, String name, int months, int avg, boolean easy, boolean place) {
        Category c = new Category();
        c.id = id;
        c.name = name;
        c.monthsBefore = months;
        c.avgPrice = avg;
        c.easyToGive = easy;
        c.placeRelated = place;
        categories.put(id, c);
    }

    private void addProvider(long id, long category, String name, String city, int min, int max, boolean recommended) {
        Provider p = new Provider();
        p.id = id;
        p.categoryId = category;
        p.name = name;
        p.address = city;
        p.email = name.toLowerCase(Locale.US).replaceAll("[^a-z]", "") + "@example.com";
        p.phone = String.format(Locale.US, "03-55500%02d", id);
        p.website = "https://" + name.toLowerCase(Locale.US).replaceAll("[^a-z]", "") + ".example.com";
        p.description = name + ", " + city;
        p.offer = "10% off for app users";
        p.priceCategory = max > 50000 ? "$$$" : max > 10000 ? "$$" : "$";
        p.minPrice = min;
        p.maxPrice = max;
        p.recommended = recommended;
        providers.put(id, p);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static final class Params {
        final List<String[]> pairs = new ArrayList<>();

        String get(String key) {
            String v = null;
            for (String[] p : pairs) if (p[0].equals(key)) v = p[1];
            return v;
        }

        boolean has(String key) {
            return get(key) != null;
        }

        List<String> list(String key) {
            List<String> out = new ArrayList<>();
            for (String[] p : pairs) if (p[0].equals(key + "[]") || p[0].equals(key)) out.add(p[1]);
            return out;
        }

        String describe() {
            StringBuilder sb = new StringBuilder();
            for (String[] p : pairs) {
                if (p[0].equals("in_app_token") || p[0].equals("app_type")) continue;
                if (sb.length() > 0) sb.append('&');
                sb.append(p[0]).append('=').append(p[1]);
            }
            return sb.toString();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonElement body;
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.US);
            Params params = new Params();
            parseInto(params, ex.getRequestURI().getRawQuery(), false);
            if (method.equals("POST") || method.equals("PUT")) {
                parseInto(params, readBody(ex.getRequestBody()), true);
            }
            String path = ex.getRequestURI().getRawPath();
            if (!path.startsWith(PREFIX)) throw new HttpError(404, "Not found: " + path);
            String[] raw = path.substring(PREFIX.length()).split("/");
            List<String> segs = new ArrayList<>();
            for (String s : raw) if (!s.isEmpty()) segs.add(decode(s, false));
            synchronized (lock) {
                requestLog.add(method + " " + String.join("/", segs) + (params.describe().isEmpty() ? "" : " " + params.describe()));
                body = route(method, segs, params);
            }
        } catch (HttpError e) {
            code = e.code;
            body = error(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = error("Server error: " + e);
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void parseInto(Params params, String raw, boolean plusIsSpace) {
        if (raw == null || raw.isEmpty()) return;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            params.pairs.add(new String[]{decode(k, plusIsSpace), decode(v, plusIsSpace)});
        }
    }

    /** Lenient percent-decoding: a '%' not followed by two hex digits stays as it is. */
    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 3;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
                i++;
            } else {
                int cp = s.codePointAt(i);
                byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i += Character.charCount(cp);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    private static JsonObject error(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", text);
        return o;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        return o;
    }

    // ---------------------------------------------------------------- routing

    private JsonElement route(String m, List<String> s, Params p) {
        String path = String.join("/", s);
        int n = s.size();
        // no token needed
        if (m.equals("POST") && path.equals("auth/events/request_access")) return requestAccess(p);
        if (m.equals("POST") && path.equals("auth/events/validate_code")) return validateCode(p);
        if (m.equals("POST") && path.equals("auth/events/event_code")) return joinByEventCode(p);
        if (m.equals("GET") && path.equals("service/app_version")) {
            JsonObject o = new JsonObject();
            o.addProperty("android", appVersion);
            return o;
        }
        if (m.equals("GET") && path.equals("events/metadata")) return metadata(optionalUser(p));
        if (m.equals("GET") && path.equals("service_providers")) return searchProviders(p);
        if (m.equals("GET") && n == 4 && s.get(0).equals("service_providers") && s.get(1).equals("categories") && s.get(3).equals("recomended")) {
            long cat = pathId(s.get(2));
            JsonArray a = new JsonArray();
            for (Provider pr : providers.values()) if (pr.categoryId == cat && pr.recommended) a.add(providerJson(pr));
            return a;
        }
        if (m.equals("GET") && path.equals("service_providers/categories")) {
            JsonArray a = new JsonArray();
            for (Category c : categories.values()) a.add(categoryJson(c));
            return a;
        }
        if (!path.startsWith("events/")) throw new HttpError(404, "Not found: " + m + " " + path);

        User user = requireUser(p);
        Event ev = eventOf(user);

        if (path.equals("events/me")) {
            if (m.equals("GET")) return userJson(user, true);
            if (m.equals("POST")) {
                applyMe(user, ev, p);
                return userJson(user, true);
            }
        }
        if (m.equals("POST") && n == 3 && s.get(1).equals("event_sp_categories")) return setEventProvider(ev, pathId(s.get(2)), p);
        if (m.equals("POST") && path.equals("events/creator_user")) return creatorUser(user, ev, p);
        if (m.equals("POST") && path.equals("events/invited_user")) return invitedUser(user, ev, p, true);
        if (m.equals("POST") && path.equals("events/invited_user2")) return invitedUser(user, ev, p, false);

        if (path.equals("events/me/guests")) {
            if (m.equals("GET")) return guestsJson(ev);
            if (m.equals("POST")) return createGuests(ev, p);
        }
        if (m.equals("POST") && path.equals("events/me/guests/ids")) return updateGuestsById(ev, p);
        if (m.equals("POST") && path.equals("events/me/guests/rsvp_status")) return bulkStatus(ev, p);
        if (m.equals("POST") && path.equals("events/me/guests/free_relation")) return freeRelation(ev, p);
        if (m.equals("POST") && path.equals("events/me/guests/table")) return seatGuests(ev, p);
        if (m.equals("DELETE") && path.equals("events/me/guests/destroy_selected")) return destroySelected(ev, p);
        if (n == 4 && path.startsWith("events/me/guests/")) {
            Guest g = guestOf(ev, pathId(s.get(3)));
            if (m.equals("GET")) return guestJson(g);
            if (m.equals("POST")) {
                applyGuest(ev, g, p, false);
                return guestJson(g);
            }
            if (m.equals("DELETE")) return deleteGuest(ev, g);
        }
        if (m.equals("GET") && path.equals("events/me/guest_xls")) {
            String email = requireEmail(p.get("email"));
            // Nothing is mailed, where the real server would send the guest list. The CSV that
            // would have been attached is kept as the SentEmail body, so sentEmails() shows both
            // the address and the rows.
            sentEmails.add(new SentEmail("guest_xls", email, ev.id, guestsCsv(ev)));
            System.out.println("[stub server] guest list of event " + ev.id + " e-mailed to " + email);
            return ok();
        }
        if (m.equals("POST") && path.equals("events/me/send_template_to_email")) {
            String email = requireEmail(p.get("email"));
            // Only the bare CSV header row is recorded as this template's body. No file is mailed.
            sentEmails.add(new SentEmail("template", email, ev.id, CSV_HEADER));
            System.out.println("[stub server] guest-list template e-mailed to " + email);
            return ok();
        }
        if (m.equals("GET") && path.equals("events/me/invite_sms")) {
            JsonObject o = new JsonObject();
            o.addProperty("body", inviteSms(user, ev));
            return o;
        }
        if (m.equals("POST") && path.equals("events/me/rsvp")) return postRsvp(ev, p);
        if (m.equals("GET") && path.equals("events/me/rsvp")) return ev.rsvp == null ? JsonNull.INSTANCE : pkgJson(ev.rsvp);
        if (m.equals("POST") && path.equals("events/me/rsvp/lead")) {
            ev.leads.add(System.currentTimeMillis());
            System.out.println("[stub server] RSVP lead for event " + ev.id);
            return ok();
        }
        if (path.equals("events/me/notifications")) {
            if (m.equals("GET")) return notificationsJson(user);
            if (m.equals("POST")) {
                for (Notif nt : notifications.values()) if (nt.userId == user.id) nt.seen = true;
                return ok();
            }
        }
        if (m.equals("POST") && n == 4 && path.startsWith("events/me/notifications/")) {
            Notif nt = notifications.get(pathId(s.get(3)));
            if (nt == null || nt.userId != user.id) throw new HttpError(404, "Notification not found");
            nt.read = true;
            nt.seen = true;
            return notificationJson(nt);
        }
        if (path.equals("events/me/web_users")) {
            if (m.equals("POST")) {
                String email = requireEmail(p.get("email"));
                boolean ads = p.has("is_ads_enabled") && bool(p, "is_ads_enabled");
                for (String[] w : ev.webUsers) if (w[0].equalsIgnoreCase(email)) {
                    w[1] = String.valueOf(ads);
                    return webUsersJson(ev);
                }
                ev.webUsers.add(new String[]{email, String.valueOf(ads)});
                return webUsersJson(ev);
            }
            if (m.equals("GET")) return webUsersJson(ev);
        }
        if (path.equals("events/table_names")) {
            if (m.equals("GET")) return tablesJson(ev);
            if (m.equals("POST")) {
                Table t = new Table();
                t.eventId = ev.id;
                applyTable(ev, t, p, true);
                t.id = nextId++;
                tables.put(t.id, t);
                return tablesJson(ev);
            }
        }
        if (n == 3 && path.startsWith("events/table_names/")) {
            Table t = tableOf(ev, pathId(s.get(2)));
            if (m.equals("POST")) {
                applyTable(ev, t, p, false);
                return tablesJson(ev);
            }
            if (m.equals("DELETE")) {
                for (Guest g : guests.values()) if (Long.valueOf(t.id).equals(g.tableId)) unseat(g);
                tables.remove(t.id);
                return tablesJson(ev);
            }
        }
        throw new HttpError(404, "Not found: " + m + " " + path);
    }

    // ---------------------------------------------------------------- auth

    private JsonElement requestAccess(Params p) {
        String phone = normalisePhone(p.get("phone"));
        if (phone == null || phone.length() < 9) throw new HttpError(422, "Invalid phone number");
        User u = userByPhone(phone);
        if (u == null) u = newUser(phone);
        if (p.has("use_req_bank")) u.useReqBank = bool(p, "use_req_bank");
        if (p.has("is_phone_handle_agree")) u.phoneHandleAgree = bool(p, "is_phone_handle_agree");
        String code = pendingCodes.get(phone);
        if (code == null) {
            code = String.format(Locale.US, "%04d", random.nextInt(10000));
            pendingCodes.put(phone, code);
        }
        lastCodes.put(phone, code);
        // Printing takes the place of the SMS the real service sends. lastCodes keeps the code
        // after validateCode drops it from pendingCodes, so codeFor still answers once the login
        // has gone through.
        System.out.println("[stub server] SMS to " + phone + ": login code " + code);
        return ok();
    }

    private JsonElement validateCode(Params p) {
        String phone = normalisePhone(p.get("phone"));
        String code = p.get("access_code");
        String pending = phone == null ? null : pendingCodes.get(phone);
        if (pending == null) throw new HttpError(422, "No code was requested for this phone number");
        if (code == null || !pending.equals(code.trim())) throw new HttpError(422, "Wrong code");
        pendingCodes.remove(phone);
        User u = userByPhone(phone);
        eventOf(u);
        return loginResponse(u);
    }

    private JsonElement joinByEventCode(Params p) {
        String phone = normalisePhone(p.get("phone"));
        String code = p.get("event_code");
        if (phone == null || phone.length() < 9) throw new HttpError(422, "Invalid phone number");
        Event ev = null;
        for (Event e : events.values()) if (e.codeForSpouse != null && e.codeForSpouse.equals(code == null ? null : code.trim())) ev = e;
        if (ev == null) throw new HttpError(422, "Wrong event code");
        User partner = ev.user2Id == null ? null : users.get(ev.user2Id);
        User byPhone = userByPhone(phone);
        if (partner != null && phone.equals(partner.phone)) return loginResponse(partner);
        if (partner != null && partner.phone != null) throw new HttpError(422, "This event code was sent to another phone number");
        if (byPhone != null) throw new HttpError(422, "Could not add an existing User");
        if (partner == null) {
            partner = newUser(phone);
            ev.user2Id = partner.id;
        }
        partner.phone = phone;
        partner.eventId = ev.id;
        return loginResponse(partner);
    }

    private JsonObject loginResponse(User u) {
        String token = newToken(u);
        JsonObject o = userJson(u, true);
        o.addProperty("in_app_token", token);
        return o;
    }

    private String newToken(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x));
        tokens.put(sb.toString(), u.id);
        return sb.toString();
    }

    private User requireUser(Params p) {
        User u = optionalUser(p);
        if (u == null) throw new HttpError(401, p.has("in_app_token") ? "Invalid token" : "Missing in_app_token");
        return u;
    }

    private User optionalUser(Params p) {
        String token = p.get("in_app_token");
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    private User newUser(String phone) {
        User u = new User();
        u.id = nextId++;
        u.phone = phone;
        users.put(u.id, u);
        return u;
    }

    private User userByPhone(String phone) {
        if (phone == null) return null;
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    /** The user's event, made (empty, with the user as user_1 and a place entry) when missing. */
    Event eventOf(User u) {
        if (u.eventId != null && events.containsKey(u.eventId)) return events.get(u.eventId);
        Event ev = new Event();
        ev.id = nextId++;
        ev.user1Id = u.id;
        ev.codeForSpouse = newEventCode();
        SpEntry place = new SpEntry();
        place.id = nextId++;
        place.categoryId = PLACE_CATEGORY_ID;
        ev.sp.add(place);
        events.put(ev.id, ev);
        u.eventId = ev.id;
        return ev;
    }

    private String newEventCode() {
        while (true) {
            String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
            boolean used = false;
            for (Event e : events.values()) used |= code.equals(e.codeForSpouse);
            if (!used) return code;
        }
    }

    /** Digits only; "+972…" / "972…" → "0…"; any other leading "+" → "0" (as the app does). */
    static String normalisePhone(String phone) {
        if (phone == null) return null;
        String p = phone.trim().replaceAll("[^0-9+]", "");
        if (p.startsWith("+972")) p = "0" + p.substring(4);
        else if (p.startsWith("+")) p = "0" + p.substring(1);
        else if (p.startsWith("972") && p.length() == 12) p = "0" + p.substring(3);
        p = p.replace("+", "");
        if (p.length() == 9 && p.startsWith("5")) p = "0" + p;
        return p;
    }

    // ---------------------------------------------------------------- event and its users

    private void applyMe(User user, Event ev, Params p) {
        if (p.has("date")) ev.date = emptyToNull(p.get("date")) == null ? null : date(p, "date");
        if (p.has("thumb_url")) ev.thumbUrl = emptyToNull(p.get("thumb_url"));
        if (p.has("email")) ev.email = p.get("email").trim();
        if (p.has("is_ads_enabled")) ev.adsEnabled = bool(p, "is_ads_enabled");
        if (p.has("kid_name")) ev.kidName = p.get("kid_name");
        if (p.has("locality_address")) ev.address = p.get("locality_address");
        if (p.has("location")) ev.location = p.get("location");
        if (p.has("event_type")) ev.eventType = integer(p, "event_type");
        if (p.has("event_type_free_text")) ev.freeText = p.get("event_type_free_text");
        if (p.has("company_name")) ev.companyName = p.get("company_name");
        for (int i = 1; i <= 2; i++) {
            String pre = "user_" + i + "_";
            String par = "user" + i + "_";
            boolean any = false;
            for (String k : new String[]{pre + "name", pre + "surname", pre + "is_male", par + "f_name", par + "f_surname", par + "m_name", par + "m_surname"}) {
                if (p.has(k) && !p.get(k).isEmpty()) any = true;
            }
            User u = eventUser(ev, i, any);
            if (u == null) continue;
            if (p.has(pre + "name")) u.name = p.get(pre + "name");
            if (p.has(pre + "surname")) u.surname = p.get(pre + "surname");
            if (p.has(pre + "is_male")) u.isMale = bool(p, pre + "is_male");
            if (p.has(par + "f_name")) u.fName = p.get(par + "f_name");
            if (p.has(par + "f_surname")) u.fSurname = p.get(par + "f_surname");
            if (p.has(par + "m_name")) u.mName = p.get(par + "m_name");
            if (p.has(par + "m_surname")) u.mSurname = p.get(par + "m_surname");
        }
        if (p.has("device_token")) user.deviceToken = p.get("device_token");
        if (p.has("device_type")) user.deviceType = p.get("device_type");
        if (p.has("os_version")) user.osVersion = p.get("os_version");
        if (p.has("app_version")) user.appVersion = p.get("app_version");
        if (p.has("guests_to_email") && bool(p, "guests_to_email")) {
            String to = requireEmail(ev.email);
            // As with guest_xls, the list is only recorded in sentEmails rather than mailed. It
            // goes to the event's stored e-mail, which must already be a valid address.
            sentEmails.add(new SentEmail("guests_to_email", to, ev.id, guestsCsv(ev)));
            System.out.println("[stub server] guest list of event " + ev.id + " e-mailed to " + to);
        }
    }

    /** event.user_1 / user_2; a phone-less user is made when create is set and the slot is empty. */
    private User eventUser(Event ev, int which, boolean create) {
        Long id = which == 1 ? ev.user1Id : ev.user2Id;
        if (id != null && users.containsKey(id)) return users.get(id);
        if (!create) return null;
        User u = newUser(null);
        u.eventId = ev.id;
        if (which == 1) ev.user1Id = u.id;
        else ev.user2Id = u.id;
        return u;
    }

    private JsonElement creatorUser(User user, Event ev, Params p) {
        if (p.has("name")) user.name = p.get("name");
        if (p.has("surname")) user.surname = p.get("surname");
        if (p.has("is_male")) user.isMale = bool(p, "is_male");
        if (ev.user1Id != null && ev.user1Id != user.id && Long.valueOf(user.id).equals(ev.user2Id)) ev.user2Id = ev.user1Id;
        ev.user1Id = user.id;
        return userJson(user, true);
    }

    private JsonElement invitedUser(User user, Event ev, Params p, boolean withPhone) {
        User partner = eventUser(ev, 2, false);
        if (withPhone) {
            String phone = normalisePhone(p.get("phone"));
            if (phone == null || phone.length() < 9) throw new HttpError(422, "Invalid phone number");
            User existing = userByPhone(phone);
            if (existing != null && (partner == null || existing.id != partner.id)) throw new HttpError(422, "Could not add an existing User");
            if (partner != null && partner.phone != null && !partner.phone.equals(phone)) {
                ev.user2Id = null;   // another partner replaces the invited one
                partner = null;
            }
            if (partner == null) partner = eventUser(ev, 2, true);
            partner.phone = phone;
        } else if (partner == null) {
            partner = eventUser(ev, 2, true);
        }
        if (p.has("name")) partner.name = p.get("name");
        if (p.has("surname")) partner.surname = p.get("surname");
        if (p.has("is_male")) partner.isMale = bool(p, "is_male");
        if (ev.codeForSpouse == null) ev.codeForSpouse = newEventCode();
        return userJson(user, true);
    }

    private String inviteSms(User user, Event ev) {
        String inviter = user.name == null || user.name.isEmpty() ? "Your partner" : user.name;
        if (ev.codeForSpouse == null) ev.codeForSpouse = newEventCode();
        return "Hi %{spouse_name}, " + inviter + " invited you to manage your event's guest list together. "
                + "Install the RSVP app and join with the code " + ev.codeForSpouse;
    }

    private JsonElement setEventProvider(Event ev, long spId, Params p) {
        SpEntry e = null;
        for (SpEntry x : ev.sp) if (x.id == spId) e = x;
        if (e == null) throw new HttpError(404, "Service provider entry not found");
        String custom = emptyToNull(p.get("custom_service_provider_name"));
        if (custom != null) {
            e.customName = custom;
            e.providerId = null;
        } else if (p.has("service_provider_id")) {
            long id = longValue(p, "service_provider_id");
            Provider pr = providers.get(id);
            if (pr == null) throw new HttpError(422, "Unknown service provider " + id);
            e.providerId = id;
            e.customName = null;
        } else {
            throw new HttpError(422, "service_provider_id or custom_service_provider_name is required");
        }
        e.status = p.has("status") ? integer(p, "status") : 1;
        if (p.has("price")) e.price = integer(p, "price");
        if (p.has("phone")) e.phone = emptyToNull(p.get("phone"));
        return spJson(e);
    }

    // ---------------------------------------------------------------- guests

    private static final Pattern GUESTS_JSON = Pattern.compile("guests_json\\[(\\d*)\\]\\[([^\\]]+)\\]");

    /** guests_json[][k]=v pairs → one map per guest: a new guest starts when a key repeats (or the index changes). */
    static List<Map<String, String>> guestEntries(Params p) {
        List<Map<String, String>> out = new ArrayList<>();
        Map<String, String> cur = null;
        String curIndex = null;
        for (String[] pair : p.pairs) {
            Matcher mt = GUESTS_JSON.matcher(pair[0]);
            if (!mt.matches()) continue;
            String index = mt.group(1), key = mt.group(2);
            boolean fresh = cur == null || cur.containsKey(key) || (!index.isEmpty() && !index.equals(curIndex));
            if (fresh) {
                cur = new LinkedHashMap<>();
                out.add(cur);
            }
            curIndex = index;
            cur.put(key, pair[1]);
        }
        return out;
    }

    private JsonElement createGuests(Event ev, Params p) {
        List<Map<String, String>> entries = guestEntries(p);
        if (entries.isEmpty()) throw new HttpError(422, "guests_json is empty");
        List<Guest> made = new ArrayList<>();
        for (Map<String, String> e : entries) {
            Guest g = new Guest();
            g.eventId = ev.id;
            g.createdAt = System.currentTimeMillis();
            applyGuest(ev, g, entryParams(e, p), true);
            made.add(g);
        }
        for (Guest g : made) {   // all valid: store
            g.id = nextId++;
            guests.put(g.id, g);
        }
        return guestsJson(ev);
    }

    private JsonElement updateGuestsById(Event ev, Params p) {
        List<Map<String, String>> entries = guestEntries(p);
        // check everything first, then apply, so a bad entry changes nothing
        List<Guest> copies = new ArrayList<>();
        for (Map<String, String> e : entries) {
            if (!e.containsKey("id")) throw new HttpError(422, "Guest id is missing");
            Guest g = guestOf(ev, parseLong("id", e.get("id")));
            Guest copy = copyOf(g);
            applyGuest(ev, copy, entryParams(e, p), false);
            copies.add(copy);
        }
        for (Guest c : copies) guests.put(c.id, c);
        return guestsJson(ev);
    }

    private Params entryParams(Map<String, String> e, Params outer) {
        Params q = new Params();
        for (Map.Entry<String, String> x : e.entrySet()) q.pairs.add(new String[]{x.getKey(), x.getValue()});
        if (outer.has("is_with_approved")) q.pairs.add(new String[]{"is_with_approved", outer.get("is_with_approved")});
        return q;
    }

    private static Guest copyOf(Guest g) {
        Guest c = new Guest();
        c.id = g.id;
        c.eventId = g.eventId;
        c.relationId = g.relationId;
        c.name = g.name;
        c.phone = g.phone;
        c.freeSide = g.freeSide;
        c.relationFreeText = g.relationFreeText;
        c.callerRemark = g.callerRemark;
        c.guestComment = g.guestComment;
        c.invited = g.invited;
        c.approved = g.approved;
        c.side = g.side;
        c.status = g.status;
        c.phoneRounds = g.phoneRounds;
        c.smsable = g.smsable;
        c.callable = g.callable;
        c.callScheduled = g.callScheduled;
        c.createdAt = g.createdAt;
        c.updatedAt = g.updatedAt;
        c.tableId = g.tableId;
        c.seatId = g.seatId;
        return c;
    }

    /**
     * Applies the keys present (GuestIn keys, and the ApiUpdateGuest aliases amount / gift_id).
     * The approved count follows the status: kept/set for status 1 (defaulting to the invited
     * count), 0 for any other status.
     */
    private void applyGuest(Event ev, Guest g, Params p, boolean creating) {
        if (p.has("name")) g.name = p.get("name").trim();
        if (p.has("phone")) {
            String phone = normalisePhone(p.get("phone"));
            if (phone.isEmpty() || phone.equals("---")) phone = "";
            if (!phone.isEmpty() && (phone.length() < 9 || phone.length() > 15)) throw new HttpError(422, "Invalid phone number: " + p.get("phone"));
            g.phone = phone;
        }
        if ((g.name == null || g.name.isEmpty()) && (g.phone == null || g.phone.isEmpty())) throw new HttpError(422, "A guest needs a name or a phone number");
        if (g.name == null) g.name = "";
        if (g.phone == null) g.phone = "";
        if (p.has("invited_guest_count")) g.invited = integer(p, "invited_guest_count");
        else if (p.has("amount")) g.invited = integer(p, "amount");
        if (g.invited < 0) throw new HttpError(422, "Invited count cannot be negative");
        if (p.has("free_side") && (!p.has("side") || p.get("side").equals("4"))) {
            g.side = 4;
            g.freeSide = p.get("free_side");
        } else if (p.has("side")) {
            g.side = integer(p, "side");
            if (g.side < 0 || g.side > 4) throw new HttpError(422, "Invalid side " + g.side);
            if (g.side != 4) g.freeSide = null;
        }
        String relKey = p.has("guest_relation_id") ? "guest_relation_id" : p.has("gift_id") ? "gift_id" : null;
        if (relKey != null) {
            long rel = emptyToNull(p.get(relKey)) == null ? 0 : longValue(p, relKey);
            if (rel > 0) {
                Relation r = relations.get(rel);
                if (r == null || (r.eventId != 0 && r.eventId != ev.id)) throw new HttpError(422, "Unknown guest relation " + rel);
                g.relationFreeText = null;
            }
            if (rel >= 0) g.relationId = rel;   // client placeholders (-1/-2) are ignored
        }
        if (p.has("guest_relation_free_text")) {
            g.relationFreeText = emptyToNull(p.get("guest_relation_free_text"));
            if (relKey == null && g.relationFreeText != null) g.relationId = 0;
        }
        if (p.has("rsvp_status")) {
            g.status = integer(p, "rsvp_status");
            if (g.status < 0 || g.status > 6) throw new HttpError(422, "Invalid rsvp_status " + g.status);
        } else if (creating && g.phone.isEmpty()) {
            g.status = 4;
        }
        if (p.has("approved_guest_count")) g.approved = integer(p, "approved_guest_count");
        if (g.status != 1) g.approved = 0;
        else if (g.approved <= 0) g.approved = g.invited;
        if (p.has("is_smsable")) g.smsable = bool(p, "is_smsable");
        if (p.has("is_callable")) g.callable = bool(p, "is_callable");
        if (p.has("caller_remark")) g.callerRemark = emptyToNull(p.get("caller_remark"));
        if (p.has("guest_comment")) g.guestComment = emptyToNull(p.get("guest_comment"));
        g.updatedAt = System.currentTimeMillis();
        if (creating) g.createdAt = g.updatedAt;
    }

    private JsonElement bulkStatus(Event ev, Params p) {
        int status = integer(p, "rsvp_status");
        if (status < 0 || status > 6) throw new HttpError(422, "Invalid rsvp_status " + status);
        List<Guest> list = new ArrayList<>();
        for (String id : p.list("guest_ids")) list.add(guestOf(ev, parseLong("guest_ids", id)));
        for (Guest g : list) {
            g.status = status;
            if (status != 1) g.approved = 0;
            else if (g.approved <= 0) g.approved = g.invited;
            g.updatedAt = System.currentTimeMillis();
        }
        return guestsJson(ev);
    }

    private boolean deletingLocked(Event ev) {
        return ev.rsvp != null && Boolean.TRUE.equals(ev.rsvp.queued.get("1"));
    }

    private JsonElement deleteGuest(Event ev, Guest g) {
        JsonObject o = new JsonObject();
        JsonArray base = new JsonArray();
        JsonArray ids = new JsonArray();
        if (deletingLocked(ev)) {
            o.addProperty("status", "error");
            base.add("Guests cannot be deleted after the first SMS wave was sent");
            ids.add(g.id);
        } else {
            if (g.status == 6) {
                guests.remove(g.id);
            } else {
                g.status = 6;
                g.approved = 0;
                g.updatedAt = System.currentTimeMillis();
            }
            o.addProperty("status", "ok");
        }
        o.add("base", base);
        o.add("ids", ids);
        return o;
    }

    private JsonElement destroySelected(Event ev, Params p) {
        JsonArray base = new JsonArray();
        JsonArray refused = new JsonArray();
        for (String raw : p.list("ids")) {
            long id = parseLong("ids", raw);
            Guest g = guests.get(id);
            if (g == null || g.eventId != ev.id) {
                base.add("Guest " + id + " not found");
                refused.add(id);
            } else if (deletingLocked(ev)) {
                base.add("Guest " + g.name + " cannot be deleted after the first SMS wave was sent");
                refused.add(id);
            } else {
                guests.remove(id);
            }
        }
        JsonObject o = ok();
        o.add("base", base);
        o.add("ids", refused);
        return o;
    }

    private JsonElement freeRelation(Event ev, Params p) {
        String text = emptyToNull(p.get("guest_relation_free_text"));
        if (text == null) throw new HttpError(422, "guest_relation_free_text is required");
        Relation r = new Relation();
        r.id = nextRelationId++;
        r.eventId = ev.id;
        r.name = text.trim();
        String[] palette = {"#3F51B5", "#8BC34A", "#FF9800", "#607D8B", "#CDDC39", "#673AB7"};
        r.color = palette[(int) (r.id % palette.length)];
        r.singlePrice = 250;
        r.couplePrice = 500;
        relations.put(r.id, r);
        JsonObject o = new JsonObject();
        o.add("guest_relations", relationsJson(ev));
        return o;
    }

    // ---------------------------------------------------------------- tables

    private void applyTable(Event ev, Table t, Params p, boolean creating) {
        if (p.has("name")) t.name = p.get("name").trim();
        if (p.has("number")) t.number = integer(p, "number");
        if (p.has("chairs")) t.chairs = emptyToNull(p.get("chairs")) == null ? null : integer(p, "chairs");
        if (creating && !p.has("number")) throw new HttpError(422, "Table number is required");
        if (t.name == null) t.name = "";
        if (t.number <= 0) throw new HttpError(422, "Table number must be positive");
        if (t.chairs != null && t.chairs < 0) throw new HttpError(422, "Chairs cannot be negative");
        for (Table o : tables.values()) {
            if (o.eventId == ev.id && o != t && o.number == t.number) throw new HttpError(422, "Table number " + t.number + " already exists");
        }
    }

    private JsonElement seatGuests(Event ev, Params p) {
        long tableId = longValue(p, "table_name_id");
        Table t = tableId == 0 ? null : tableOf(ev, tableId);
        List<Guest> list = new ArrayList<>();
        for (String id : p.list("guest_ids")) list.add(guestOf(ev, parseLong("guest_ids", id)));
        for (Guest g : list) {
            if (t == null) {
                unseat(g);
            } else {
                g.tableId = t.id;
                g.seatId = nextId++;
            }
            g.updatedAt = System.currentTimeMillis();
        }
        return guestsJson(ev);
    }

    private static void unseat(Guest g) {
        g.tableId = null;
        g.seatId = null;
    }

    /** Seated people as the tables screen counts them: approved count when coming, else invited count. */
    private int amountAt(Table t) {
        int sum = 0;
        for (Guest g : guests.values()) {
            if (Long.valueOf(t.id).equals(g.tableId)) sum += g.status == 1 ? g.approved : g.invited;
        }
        return sum;
    }

    // ---------------------------------------------------------------- RSVP service

    private static final String[][] WAVE_DATES = {
            {"first_sms_date", "1"}, {"second_sms_date", "2"}, {"sixth_sms_date", "6"}, {"call_date", "3"},
            {"fourth_sms_date", "4"}, {"fifth_sms_date", "5"}, {"fourth_one_sms_date", "4_1"}};

    private JsonElement postRsvp(Event ev, Params p) {
        Pkg pkg = ev.rsvp;
        // This server never sells a package, so posting wave dates or wave types always fails
        // here. The only exception is when a test has set ev.rsvp itself.
        if (pkg == null) throw new HttpError(422, "The event has no RSVP package");
        Map<String, Long> newDates = new HashMap<>();
        for (String[] w : WAVE_DATES) {
            if (!p.has(w[0])) continue;
            Long d = emptyToNull(p.get(w[0])) == null ? null : date(p, w[0]);
            Long old = pkg.dates.get(w[0]);
            boolean same = d == null ? old == null : old != null && Math.abs(old - d) < 60000;
            if (!same && Boolean.TRUE.equals(pkg.queued.get(w[1]))) {
                throw new HttpError(422, "Wave " + w[1] + " was already sent and cannot be rescheduled");
            }
            newDates.put(w[0], d);
        }
        String four = p.has("four_wave_types") ? waveTypes(p, "four_wave_types") : null;
        String fifth = p.has("fifth_wave_types") ? waveTypes(p, "fifth_wave_types") : null;
        pkg.dates.putAll(newDates);
        if (four != null) pkg.fourWaveTypes = four;
        if (fifth != null) pkg.fifthWaveTypes = fifth;
        JsonObject o = ok();
        o.add("rsvp_service", pkgJson(pkg));
        return o;
    }

    private static String waveTypes(Params p, String key) {
        JsonElement e;
        try {
            e = GSON.fromJson(p.get(key), JsonElement.class);
        } catch (RuntimeException ex) {
            throw new HttpError(422, "Invalid " + key);
        }
        if (e == null || !e.isJsonArray()) throw new HttpError(422, "Invalid " + key);
        List<Integer> out = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) {
            int v;
            try {
                v = x.getAsInt();
            } catch (RuntimeException ex) {
                throw new HttpError(422, "Invalid " + key);
            }
            if (v < 0 || v > 3) throw new HttpError(422, "Invalid category " + v + " in " + key);
            if (!out.contains(v)) out.add(v);
        }
        Collections.sort(out);
        return GSON.toJson(out);
    }

    // ---------------------------------------------------------------- service providers

    private JsonElement searchProviders(Params p) {
        String query = p.get("query") == null ? "" : p.get("query").trim().toLowerCase(Locale.ROOT);
        Long cat = emptyToNull(p.get("service_provider_category_id")) == null ? null : longValue(p, "service_provider_category_id");
        JsonArray a = new JsonArray();
        for (Provider pr : providers.values()) {
            if (cat != null && pr.categoryId != cat) continue;
            if (!query.isEmpty() && !pr.name.toLowerCase(Locale.ROOT).contains(query)) continue;
            a.add(providerJson(pr));
        }
        return a;
    }

    private JsonElement metadata(User user) {
        JsonObject o = new JsonObject();
        Event ev = user == null ? null : eventOf(user);
        o.add("guest_relations", relationsJson(ev));
        o.addProperty("place_category_id", PLACE_CATEGORY_ID);
        return o;
    }

    // ---------------------------------------------------------------- JSON writers

    static String fmt(Long millis) {
        if (millis == null) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        f.setTimeZone(UTC);
        return f.format(new Date(millis)) + "+00:00";
    }

    private JsonObject userJson(User u, boolean withEvent) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("phone", u.phone);
        o.addProperty("name", u.name);
        o.addProperty("surname", u.surname);
        o.addProperty("is_male", u.isMale);
        o.addProperty("user_f_name", u.fName);
        o.addProperty("user_f_surname", u.fSurname);
        o.addProperty("user_m_name", u.mName);
        o.addProperty("user_m_surname", u.mSurname);
        Event ev = u.eventId == null ? null : events.get(u.eventId);
        o.addProperty("event_code_for_spouse", ev == null ? null : ev.codeForSpouse);
        if (withEvent) o.add("event", ev == null ? JsonNull.INSTANCE : eventJson(ev));
        return o;
    }

    private JsonObject eventJson(Event ev) {
        JsonObject o = new JsonObject();
        o.addProperty("id", ev.id);
        o.addProperty("date", fmt(ev.date));
        o.addProperty("thumb_url", ev.thumbUrl);
        int count = 0;
        for (Guest g : guests.values()) if (g.eventId == ev.id && g.status != 6) count++;
        o.addProperty("guest_num", count);
        User u1 = ev.user1Id == null ? null : users.get(ev.user1Id);
        User u2 = ev.user2Id == null ? null : users.get(ev.user2Id);
        o.add("user_1", u1 == null ? JsonNull.INSTANCE : userJson(u1, false));
        o.add("user_2", u2 == null ? JsonNull.INSTANCE : userJson(u2, false));
        JsonArray sp = new JsonArray();
        for (SpEntry e : ev.sp) sp.add(spJson(e));
        o.add("event_sp_categories", sp);
        o.add("event_gifts", giftsJson(ev));
        JsonArray types = new JsonArray();
        if (ev.eventType > 0) {
            JsonObject t = new JsonObject();
            t.addProperty("id", ev.eventType);
            t.addProperty("name", EVENT_TYPE_NAMES[Math.min(ev.eventType, EVENT_TYPE_NAMES.length - 1)]);
            types.add(t);
        }
        o.add("event_types", types);
        o.addProperty("email", ev.email);
        o.add("rsvp_service", ev.rsvp == null ? JsonNull.INSTANCE : pkgJson(ev.rsvp));
        o.addProperty("kid_name", ev.kidName);
        o.addProperty("event_type", ev.eventType);
        o.addProperty("event_type_free_text", ev.freeText);
        o.addProperty("company_name", ev.companyName);
        o.addProperty("locality_address", ev.address);
        // not read by the app; here for tests
        o.addProperty("location", ev.location);
        o.addProperty("is_ads_enabled", ev.adsEnabled);
        return o;
    }

    private static final String[] EVENT_TYPE_NAMES = {"None", "Brit", "Wedding", "Hina", "Brita", "Bat mitzva", "Bar mitzva", "Custom", "Business", "Other"};

    /** One gift line per relation the event can use: guests of that relation, singles and couples. */
    private JsonArray giftsJson(Event ev) {
        JsonArray a = new JsonArray();
        for (Relation r : relations.values()) {
            if (r.eventId != 0 && r.eventId != ev.id) continue;
            int single = 0, couple = 0;
            for (Guest g : guests.values()) {
                if (g.eventId != ev.id || g.relationId != r.id || g.status == 6) continue;
                int people = g.status == 1 ? g.approved : g.invited;
                if (people >= 2) couple++;
                else single++;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("single_count", single);
            o.addProperty("couple_count", couple);
            o.add("special_gift_name", JsonNull.INSTANCE);
            o.addProperty("special_gift_price", 0);
            o.addProperty("special_gift_guest_count", 0);
            o.add("guest_relation", relationJson(r));
            a.add(o);
        }
        return a;
    }

    private JsonObject spJson(SpEntry e) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id);
        o.addProperty("status", e.status);
        o.addProperty("price", e.price);
        o.addProperty("custom_service_provider_name", e.customName);
        Provider pr = e.providerId == null ? null : providers.get(e.providerId);
        o.addProperty("phone", e.phone != null ? e.phone : pr == null ? null : pr.phone);
        o.addProperty("is_part_of_place", e.partOfPlace);
        Category c = categories.get(e.categoryId);
        o.add("service_provider_category", c == null ? JsonNull.INSTANCE : categoryJson(c));
        o.add("service_provider", pr == null ? JsonNull.INSTANCE : providerJson(pr));
        return o;
    }

    private JsonObject categoryJson(Category c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.add("icon_url", JsonNull.INSTANCE);
        o.add("cover_url", JsonNull.INSTANCE);
        o.addProperty("months_before_event", c.monthsBefore);
        o.addProperty("is_easy_to_give", c.easyToGive);
        o.addProperty("is_place_related", c.placeRelated);
        o.addProperty("avarage_price", c.avgPrice);
        return o;
    }

    private JsonObject providerJson(Provider pr) {
        JsonObject o = new JsonObject();
        o.addProperty("id", pr.id);
        o.addProperty("name", pr.name);
        o.addProperty("email", pr.email);
        o.addProperty("phone", pr.phone);
        JsonObject pic = new JsonObject();
        pic.add("url", JsonNull.INSTANCE);
        o.add("profile_pic_url", pic);
        o.addProperty("buisness_offer", pr.offer);
        o.addProperty("min_price", pr.minPrice);
        o.addProperty("max_price", pr.maxPrice);
        o.addProperty("price_category", pr.priceCategory);
        o.addProperty("address", pr.address);
        o.addProperty("website", pr.website);
        o.addProperty("description", pr.description);
        o.add("service_provider_category", categoryJson(categories.get(pr.categoryId)));
        o.add("service_provider_photos", new JsonArray());
        return o;
    }

    private JsonObject relationJson(Relation r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("name", r.name);
        o.addProperty("color", r.color);
        o.addProperty("single_price", r.singlePrice);
        o.addProperty("couple_price", r.couplePrice);
        return o;
    }

    private JsonArray relationsJson(Event ev) {
        JsonArray a = new JsonArray();
        for (Relation r : relations.values()) {
            if (r.eventId == 0 || (ev != null && r.eventId == ev.id)) a.add(relationJson(r));
        }
        return a;
    }

    private JsonObject pkgJson(Pkg k) {
        JsonObject o = new JsonObject();
        o.addProperty("id", k.id);
        o.addProperty("sms_wave_1_body", "Hello {name}! You are invited to our event. Coming? Reply with the number of guests, 0 if not coming");
        o.addProperty("sms_wave_2_body", "Reminder: we have not heard from you yet. Coming? Reply with the number of guests, 0 if not coming");
        o.addProperty("sms_wave_6_body", "Last reminder before we close the guest list. Reply with the number of guests, 0 if not coming");
        o.addProperty("sms_wave_4_body", "We are waiting for you at the event! Reply with the number of guests if anything changed");
        o.addProperty("sms_wave_5_body", "The event is almost here. Please confirm your arrival once more");
        o.addProperty("sms_wave_4_1_body", "Welcome! Your table number is {table_number}");
        for (String[] w : WAVE_DATES) o.addProperty(w[0], fmt(k.dates.get(w[0])));
        for (String q : new String[]{"1", "2", "3", "4", "5", "6", "4_1"}) {
            o.addProperty("is_sms_wave_" + q + "_queued", Boolean.TRUE.equals(k.queued.get(q)));
        }
        for (int i = 1; i <= 6; i++) o.addProperty("wave" + i + "_stopped", Boolean.TRUE.equals(k.stopped.get(i)));
        o.addProperty("four_wave_types", k.fourWaveTypes);
        o.addProperty("fifth_wave_types", k.fifthWaveTypes);
        o.addProperty("purchased_calls_count", k.callsCount);
        o.addProperty("purchased_sms_count", k.smsCount);
        o.addProperty("should_block_guests", Boolean.TRUE.equals(k.queued.get("1")));
        return o;
    }

    private JsonObject guestJson(Guest g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("event_id", g.eventId);
        o.addProperty("name", g.name);
        o.addProperty("invited_count", g.invited);
        o.addProperty("approved_count", g.approved);
        o.addProperty("phone", g.phone);
        o.addProperty("side", g.side);
        o.addProperty("free_side", g.freeSide);
        o.addProperty("guest_relation_id", g.relationId == 0 ? null : g.relationId);
        o.addProperty("guest_relation_free_text", g.relationFreeText);
        o.addProperty("rsvp_status", g.status);
        o.addProperty("is_smsable", g.smsable);
        o.addProperty("is_callable", g.callable);
        o.addProperty("caller_remark", g.callerRemark);
        o.addProperty("created_at", fmt(g.createdAt));
        o.addProperty("updated_at", fmt(g.updatedAt));
        o.addProperty("phone_rounds", g.phoneRounds);
        JsonArray seats = new JsonArray();
        Table t = g.tableId == null ? null : tables.get(g.tableId);
        if (t != null) {
            JsonObject s = new JsonObject();
            s.addProperty("id", g.seatId);
            s.addProperty("event_id", g.eventId);
            s.addProperty("event_guest_id", g.id);
            s.addProperty("table_name_id", t.id);
            seats.add(s);
        }
        o.add("event_guest_tables", seats);
        o.addProperty("table_number", t == null ? null : t.number);
        o.addProperty("guest_comment", g.guestComment);
        o.addProperty("is_call_scheduled", g.callScheduled);
        return o;
    }

    private JsonArray guestsJson(Event ev) {
        JsonArray a = new JsonArray();
        for (Guest g : guests.values()) if (g.eventId == ev.id) a.add(guestJson(g));
        return a;
    }

    private JsonArray tablesJson(Event ev) {
        JsonArray a = new JsonArray();
        for (Table t : tables.values()) {
            if (t.eventId != ev.id) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", t.id);
            o.addProperty("event_id", t.eventId);
            o.addProperty("name", t.name);
            o.addProperty("number", t.number);
            o.addProperty("amount_guests", amountAt(t));
            o.addProperty("chairs", t.chairs);
            a.add(o);
        }
        return a;
    }

    private JsonObject notificationJson(Notif nt) {
        JsonObject o = new JsonObject();
        o.addProperty("id", nt.id);
        o.add("sender", JsonNull.INSTANCE);
        o.addProperty("body", nt.body);
        o.addProperty("linkable_id", nt.linkableId);
        o.addProperty("linkable_type", nt.linkableId > 0 ? "EventGuest" : null);
        JsonObject type = new JsonObject();
        type.addProperty("id", nt.typeId);
        type.addProperty("name", notificationTypeName(nt.typeId));
        JsonObject thumb = new JsonObject();
        thumb.add("url", JsonNull.INSTANCE);
        type.add("thumbnail", thumb);
        if (nt.clientAction == null) {
            type.add("client_action", JsonNull.INSTANCE);
        } else {
            JsonObject action = new JsonObject();
            action.addProperty("name", nt.clientAction);
            type.add("client_action", action);
        }
        o.add("notification_type", type);
        o.addProperty("created_at", fmt(nt.createdAt));
        o.addProperty("is_read", nt.read);
        o.addProperty("is_seen", nt.seen);
        return o;
    }

    private static String notificationTypeName(int typeId) {
        switch (typeId) {
            case 15: return "guests_coming";
            case 16: return "guests_not_coming";
            case 17: return "guests_maybe";
            case 25: return "guests_wrong_phone";
            default: return "notification_" + typeId;
        }
    }

    private JsonArray notificationsJson(User u) {
        List<Notif> list = new ArrayList<>();
        for (Notif nt : notifications.values()) if (nt.userId == u.id) list.add(nt);
        Collections.sort(list, (a, b) -> a.createdAt != b.createdAt ? Long.compare(b.createdAt, a.createdAt) : Long.compare(b.id, a.id));
        JsonArray a = new JsonArray();
        for (Notif nt : list) a.add(notificationJson(nt));
        return a;
    }

    private JsonArray webUsersJson(Event ev) {
        JsonArray a = new JsonArray();
        for (String[] w : ev.webUsers) {
            JsonObject o = new JsonObject();
            o.addProperty("email", w[0]);
            o.addProperty("is_ads_enabled", Boolean.parseBoolean(w[1]));
            a.add(o);
        }
        return a;
    }

    private static final String CSV_HEADER = "name,phone,invited_count,approved_count,side,relation,rsvp_status,table_number";

    private String guestsCsv(Event ev) {
        StringBuilder sb = new StringBuilder(CSV_HEADER).append('\n');
        for (Guest g : guests.values()) {
            if (g.eventId != ev.id || g.status == 6) continue;
            Relation r = relations.get(g.relationId);
            Table t = g.tableId == null ? null : tables.get(g.tableId);
            sb.append(csv(g.name)).append(',').append(g.phone).append(',').append(g.invited).append(',').append(g.approved)
                    .append(',').append(g.side == 4 ? csv(g.freeSide) : String.valueOf(g.side))
                    .append(',').append(csv(r != null ? r.name : g.relationFreeText)).append(',').append(g.status)
                    .append(',').append(t == null ? "" : String.valueOf(t.number)).append('\n');
        }
        return sb.toString();
    }

    private static String csv(String s) {
        if (s == null) return "";
        return s.contains(",") || s.contains("\"") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    // ---------------------------------------------------------------- lookups and value parsing

    private Guest guestOf(Event ev, long id) {
        Guest g = guests.get(id);
        if (g == null || g.eventId != ev.id) throw new HttpError(404, "Guest " + id + " not found");
        return g;
    }

    private Table tableOf(Event ev, long id) {
        Table t = tables.get(id);
        if (t == null || t.eventId != ev.id) throw new HttpError(404, "Table " + id + " not found");
        return t;
    }

    private static long pathId(String s) {
        return parseLong("id", s);
    }

    private static String emptyToNull(String s) {
        return s == null || s.trim().isEmpty() || s.equals("null") ? null : s;
    }

    private static String requireEmail(String email) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new HttpError(422, "Invalid e-mail address");
        return email.trim();
    }

    static boolean bool(Params p, String key) {
        String v = p.get(key).trim().toLowerCase(Locale.US);
        if (v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on")) return true;
        if (v.equals("false") || v.equals("0") || v.equals("no") || v.equals("off") || v.isEmpty()) return false;
        throw new HttpError(400, "Invalid boolean " + key + "=" + p.get(key));
    }

    static int integer(Params p, String key) {
        return (int) parseLong(key, p.get(key));
    }

    static long longValue(Params p, String key) {
        return parseLong(key, p.get(key));
    }

    static long parseLong(String key, String v) {
        try {
            String t = v.trim();
            if (t.endsWith(".0")) t = t.substring(0, t.length() - 2);
            return Long.parseLong(t);
        } catch (RuntimeException e) {
            throw new HttpError(400, "Invalid number " + key + "=" + v);
        }
    }

    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?)?(Z|z|[+\\- ]\\d{2}(?::?\\d{2})?)?");

    static Long date(Params p, String key) {
        Long d = parseDate(p.get(key));
        if (d == null) throw new HttpError(400, "Invalid date " + key + "=" + p.get(key));
        return d;
    }

    /**
     * Epoch millis (or seconds, up to 11 digits), "yyyy-MM-dd", ISO-8601 date-time with or
     * without seconds/millis and with "Z", "+03:00", "+0300", "+03" or no offset (UTC), or
     * Date.toString() text. Null when none of these fits.
     */
    public static Long parseDate(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.matches("-?\\d+")) {
            long v = Long.parseLong(s);
            return s.replace("-", "").length() >= 12 ? v : v * 1000;
        }
        Matcher m = ISO.matcher(s);
        if (m.matches()) {
            Calendar c = Calendar.getInstance(UTC);
            c.clear();
            c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                    m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                    m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            long ms = c.getTimeInMillis();
            if (m.group(7) != null) ms += Integer.parseInt((m.group(7) + "00").substring(0, 3));
            String off = m.group(8);
            if (off != null && !off.equalsIgnoreCase("Z")) {
                int sign = off.charAt(0) == '-' ? -1 : 1;
                String digits = off.substring(1).replace(":", "");
                int minutes = Integer.parseInt(digits.substring(0, 2)) * 60 + (digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0);
                ms -= sign * minutes * 60000L;
            }
            return ms;
        }
        for (String pattern : new String[]{"EEE MMM dd HH:mm:ss zzz yyyy", "yyyy/MM/dd HH:mm", "dd/MM/yyyy HH:mm", "dd/MM/yyyy"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
                f.setTimeZone(UTC);
                f.setLenient(false);
                return f.parse(s).getTime();
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        return null;
    }

    // ================================================================ Java API (tests / start command)

    /** The last login code made for this phone (any spelling), or null. */
    public String codeFor(String phone) {
        synchronized (lock) {
            return lastCodes.get(normalisePhone(phone));
        }
    }

    /** A token for this phone's user (made, with an empty event, when new), as validate_code would give. */
    public String login(String phone) {
        synchronized (lock) {
            String norm = normalisePhone(phone);
            User u = userByPhone(norm);
            if (u == null) u = newUser(norm);
            eventOf(u);
            return newToken(u);
        }
    }

    /** A logged-in user with a complete wedding (type 2) event and an invited partner; returns the token. */
    public String createCompleteEvent(String phone) {
        return createCompleteEvent(phone, null, 2);
    }

    /**
     * A logged-in user with a complete event of the given type: user_1 (Noa Levi, this phone),
     * user_2 (Dan Levi, partnerPhone or a made-up free number), date 90 days ahead at 19:30 UTC,
     * place = seeded venue "Garden Hall", address "Tel Aviv"; kid name / company set for their
     * types. Returns the token.
     */
    public String createCompleteEvent(String phone, String partnerPhone, int eventType) {
        synchronized (lock) {
            String token = login(phone);
            User u = users.get(tokens.get(token));
            Event ev = eventOf(u);
            ev.user1Id = u.id;
            u.name = "Noa";
            u.surname = "Levi";
            u.isMale = false;
            String p2 = partnerPhone == null ? null : normalisePhone(partnerPhone);
            for (int i = 0; p2 == null; i++) {
                String candidate = String.format(Locale.US, "05290%05d", (u.id + i) % 100000);
                if (userByPhone(candidate) == null) p2 = candidate;
            }
            User partner = eventUser(ev, 2, true);
            partner.phone = p2;
            partner.name = "Dan";
            partner.surname = "Levi";
            partner.isMale = true;
            ev.eventType = eventType;
            Calendar c = Calendar.getInstance(UTC);
            c.add(Calendar.DAY_OF_YEAR, 90);
            c.set(Calendar.HOUR_OF_DAY, 19);
            c.set(Calendar.MINUTE, 30);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            ev.date = c.getTimeInMillis();
            ev.address = "Tel Aviv";
            if (eventType == 8) {
                ev.companyName = "Acme Ltd";
                ev.freeText = "Annual party";
            } else if (eventType != 2 && eventType != 3) {
                ev.kidName = "Ari";
            }
            if (eventType == 7) ev.freeText = "Family party";
            for (SpEntry e : ev.sp) {
                if (e.categoryId == PLACE_CATEGORY_ID) {
                    e.providerId = 1L;
                    e.status = 1;
                }
            }
            return token;
        }
    }

    /** Applies POST events/me parameters (same keys) to this phone's user/event, as the app would. */
    public void updateMe(String userPhone, Map<String, String> params) {
        synchronized (lock) {
            User u = requireByPhone(userPhone);
            Params p = new Params();
            for (Map.Entry<String, String> e : params.entrySet()) p.pairs.add(new String[]{e.getKey(), e.getValue()});
            applyMe(u, eventOf(u), p);
        }
    }

    public long userIdOf(String phone) {
        synchronized (lock) {
            return requireByPhone(phone).id;
        }
    }

    public long eventIdOf(String userPhone) {
        synchronized (lock) {
            return eventOf(requireByPhone(userPhone)).id;
        }
    }

    /** Adds a guest (status 0, side 0, no relation, 1 invited) to this phone's event; returns its id. */
    public long addGuest(String userPhone, String name, String guestPhone) {
        return addGuest(userPhone, name, guestPhone, 1, 0, 0, 0);
    }

    public long addGuest(String userPhone, String name, String guestPhone, int invitedCount, int rsvpStatus, int side, long relationId) {
        synchronized (lock) {
            Event ev = eventOf(requireByPhone(userPhone));
            Params p = new Params();
            p.pairs.add(new String[]{"name", name});
            p.pairs.add(new String[]{"phone", guestPhone == null ? "" : guestPhone});
            p.pairs.add(new String[]{"invited_guest_count", String.valueOf(invitedCount)});
            p.pairs.add(new String[]{"rsvp_status", String.valueOf(rsvpStatus)});
            p.pairs.add(new String[]{"side", String.valueOf(side)});
            p.pairs.add(new String[]{"guest_relation_id", String.valueOf(relationId)});
            Guest g = new Guest();
            g.eventId = ev.id;
            applyGuest(ev, g, p, true);
            g.id = nextId++;
            guests.put(g.id, g);
            return g.id;
        }
    }

    /** A guest's answer as the SMS/call service would record it (approved used for status 1). */
    public void setGuestAnswer(long guestId, int rsvpStatus, int approvedCount) {
        synchronized (lock) {
            Guest g = requireGuest(guestId);
            g.status = rsvpStatus;
            g.approved = rsvpStatus == 1 ? (approvedCount > 0 ? approvedCount : g.invited) : 0;
            g.updatedAt = System.currentTimeMillis();
        }
    }

    /** Adds a table (chairs may be null); returns its id. */
    public long addTable(String userPhone, String name, int number, Integer chairs) {
        synchronized (lock) {
            Event ev = eventOf(requireByPhone(userPhone));
            Table t = new Table();
            t.eventId = ev.id;
            t.name = name;
            t.number = number;
            t.chairs = chairs;
            Params none = new Params();
            applyTable(ev, t, none, false);
            t.id = nextId++;
            tables.put(t.id, t);
            return t.id;
        }
    }

    /** Seats a guest at a table (tableId 0 unseats). */
    public void seatGuest(long guestId, long tableId) {
        synchronized (lock) {
            Guest g = requireGuest(guestId);
            if (tableId == 0) {
                unseat(g);
                return;
            }
            Table t = tables.get(tableId);
            if (t == null || t.eventId != g.eventId) throw new IllegalArgumentException("No table " + tableId + " in the guest's event");
            g.tableId = t.id;
            g.seatId = nextId++;
        }
    }

    /** Marks a wave as queued/sent: "1".."6" (call wave = "3", UI SMS wave 3 = "6"), "4_1" (tables wave). */
    public void markWaveQueued(String userPhone, String wave, boolean queued) {
        synchronized (lock) {
            requirePkg(userPhone).queued.put(wave, queued);
        }
    }

    public void markWaveStopped(String userPhone, int wave, boolean stopped) {
        synchronized (lock) {
            requirePkg(userPhone).stopped.put(wave, stopped);
        }
    }

    /** Sets a wave date directly; key as the API names it (first_sms_date, call_date, fourth_one_sms_date, ...). */
    public void setWaveDate(String userPhone, String key, Date date) {
        synchronized (lock) {
            requirePkg(userPhone).dates.put(key, date == null ? null : date.getTime());
        }
    }

    /** Creates a notification for this phone's user; returns its id. clientAction may be null, linkableId 0 = none. */
    public long notify(String userPhone, String body, int typeId, String clientAction, long linkableId) {
        synchronized (lock) {
            Notif nt = new Notif();
            nt.id = nextId++;
            nt.userId = requireByPhone(userPhone).id;
            nt.body = body;
            nt.typeId = typeId;
            nt.clientAction = clientAction;
            nt.linkableId = linkableId;
            nt.createdAt = System.currentTimeMillis();
            notifications.put(nt.id, nt);
            return nt.id;
        }
    }

    public void setAppVersion(String version) {
        synchronized (lock) {
            appVersion = version;
        }
    }

    /** GET events/me as served (the user with its event). */
    public JsonObject userJson(String phone) {
        synchronized (lock) {
            return userJson(requireByPhone(phone), true);
        }
    }

    public JsonObject eventJson(String userPhone) {
        synchronized (lock) {
            return eventJson(eventOf(requireByPhone(userPhone)));
        }
    }

    public JsonArray guestsJson(String userPhone) {
        synchronized (lock) {
            return guestsJson(eventOf(requireByPhone(userPhone)));
        }
    }

    /** One guest as served, or null when gone. */
    public JsonObject guestJson(long guestId) {
        synchronized (lock) {
            Guest g = guests.get(guestId);
            return g == null ? null : guestJson(g);
        }
    }

    /** First guest of this phone's event with that name, or null. */
    public JsonObject findGuest(String userPhone, String name) {
        synchronized (lock) {
            Event ev = eventOf(requireByPhone(userPhone));
            for (Guest g : guests.values()) if (g.eventId == ev.id && name.equals(g.name)) return guestJson(g);
            return null;
        }
    }

    public JsonArray tablesJson(String userPhone) {
        synchronized (lock) {
            return tablesJson(eventOf(requireByPhone(userPhone)));
        }
    }

    public JsonArray notificationsJson(String userPhone) {
        synchronized (lock) {
            return notificationsJson(requireByPhone(userPhone));
        }
    }

    /** guest_relations as events/metadata serves them to this phone's user (global + the event's own). */
    public JsonArray relationsJson(String userPhone) {
        synchronized (lock) {
            return relationsJson(eventOf(requireByPhone(userPhone)));
        }
    }

    public List<String> webUserEmails(String userPhone) {
        synchronized (lock) {
            List<String> out = new ArrayList<>();
            for (String[] w : eventOf(requireByPhone(userPhone)).webUsers) out.add(w[0]);
            return out;
        }
    }

    public int leadCount(String userPhone) {
        synchronized (lock) {
            return eventOf(requireByPhone(userPhone)).leads.size();
        }
    }

    public List<SentEmail> sentEmails() {
        synchronized (lock) {
            return new ArrayList<>(sentEmails);
        }
    }

    /** Every request so far as "METHOD path key=value&..." (token and app_type left out), oldest first. */
    public List<String> requestLog() {
        synchronized (lock) {
            return new ArrayList<>(requestLog);
        }
    }

    public boolean hasUser(String phone) {
        synchronized (lock) {
            return userByPhone(normalisePhone(phone)) != null;
        }
    }

    /** The device this phone's user registered through POST events/me: device_token, device_type, os_version, app_version. */
    public Map<String, String> deviceOf(String phone) {
        synchronized (lock) {
            User u = requireByPhone(phone);
            Map<String, String> out = new LinkedHashMap<>();
            out.put("device_token", u.deviceToken);
            out.put("device_type", u.deviceType);
            out.put("os_version", u.osVersion);
            out.put("app_version", u.appVersion);
            return out;
        }
    }

    /** Drops the event's entry of a service-provider category (as an event made before that category existed). */
    public void removeEventCategory(String userPhone, long categoryId) {
        synchronized (lock) {
            eventOf(requireByPhone(userPhone)).sp.removeIf(e -> e.categoryId == categoryId);
        }
    }

    User requireByPhone(String phone) {
        User u = userByPhone(normalisePhone(phone));
        if (u == null) throw new IllegalArgumentException("No user with phone " + phone);
        return u;
    }

    private Guest requireGuest(long id) {
        Guest g = guests.get(id);
        if (g == null) throw new IllegalArgumentException("No guest " + id);
        return g;
    }

    private Pkg requirePkg(String userPhone) {
        Event ev = eventOf(requireByPhone(userPhone));
        if (ev.rsvp == null) throw new IllegalStateException("Event has no package");
        return ev.rsvp;
    }
}
