/*
 * Stand-in for TeldeZo's backend web service, which cannot be had here: a small working server
 * written from the app's calls (RequestManager, the multipart uploads, GCMListenerService). It
 * listens on this machine only, keeps its state in memory (accounts, sessions, profiles, photos and
 * voice records, hobbies, languages, filters, favourites, blocks and reports, feedback, hobby
 * suggestions, conversations and messages, device tokens and the pushes sent to them) and computes
 * every answer from that state. Catalog data (languages, hobby categories, hobbies) comes from
 * catalog.json next to this file.
 *
 * Start: StandInServer.start(port) in-process (0 = a free port), or main() alone; the port comes
 * from the system property teldezo.server.port (default 8089).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer implements HttpHandler {

    public static final int DEFAULT_PORT = 8089;
    static final int OK = 200, SESSION_INVALID = 801, LIMIT = 800, SOCIAL_UNKNOWN = 810, SOCIAL_LINK = 811, FAILED = 820;
    static final int CLUB = 1;

    private final ObjectMapper mapper = new ObjectMapper();
    private HttpServer http;
    private ExecutorService executor;
    private String baseUrl;
    /** Largest upload in bytes; the setting is read at each upload, so a test can lower it for a while. */
    private static long maxUpload() {
        return Long.getLong("teldezo.server.maxUploadBytes", 5L * 1024 * 1024);
    }

    // catalog
    private List<Map<String, Object>> catLanguages, catCategories, catHobbies, catDefinedRequests;

    // state
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    private final Map<Integer, Pic> pics = new HashMap<>();
    private final Map<String, byte[]> records = new HashMap<>();
    private final List<Conv> convs = new ArrayList<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final List<Map<String, Object>> hobbySuggestions = new ArrayList<>();
    private final Map<String, List<String>> mails = new HashMap<>();
    private int nextId = 1;
    private int latestAndroidVersion, latestIphoneVersion;

    static class Account {
        int id, smoking, drinking, fitness, reason, ownLocation, showOnMaps = 1, clubId = CLUB;
        String email, password, name, gender, accountType, facebookId, googleId, description = "", recordName, recordType;
        Long birthdate;
        Double lat, lng;
        long createdOn, updatedOn, lastActive;
        boolean deleted;
        final Map<Integer, Hob> hobbies = new LinkedHashMap<>();
        final Map<Integer, Integer> languages = new LinkedHashMap<>();
        final Map<String, Integer> filter = new LinkedHashMap<>();
        String filterDescription = "";
        final Map<Integer, Hob> filterHobbies = new LinkedHashMap<>();
        final Map<Integer, Integer> filterLanguages = new LinkedHashMap<>();
        final Set<Integer> favourites = new HashSet<>();
        final Set<Integer> blocked = new HashSet<>();
        final List<Pic> photos = new ArrayList<>();
    }

    static class Hob {
        int id, level, levelTo, frequency;
        String description;
    }

    static class Pic {
        int id, main;
        String type, description;
        byte[] data;
    }

    static class Device {
        String token;
        int userId;
    }

    static class Conv {
        int id, club, defined, creator;
        String title;
        long created;
        final List<Integer> members = new ArrayList<>();
        final Map<Integer, Long> clearedAt = new HashMap<>();
        final Set<Integer> unread = new HashSet<>();
        final List<Msg> msgs = new ArrayList<>();
    }

    static class Msg {
        int id, sender;
        String text, sentClientRaw;
        long sent;
        Long sentClient;
    }

    /** Thrown by a handler to answer a functional error. */
    static class Fail extends Exception {
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    // ------------------------------------------------------------------ start / stop

    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer();
        server.loadCatalog();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server.http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.http.createContext("/", server);
        server.executor = Executors.newCachedThreadPool();
        server.http.setExecutor(server.executor);
        server.http.start();
        server.baseUrl = "http://" + loopback.getHostAddress() + ":" + server.http.getAddress().getPort();
        return server;
    }

    public static StandInServer start() throws IOException {
        return start(Integer.getInteger("teldezo.server.port", DEFAULT_PORT));
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start();
        System.out.println("TeldeZo stand-in server at " + server.baseUrl());
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Takes (returns and forgets) the pushes sent to a device's notification token so far. */
    public synchronized List<Map<String, String>> takePushes(String token) {
        List<Map<String, String>> list = pushes.remove(token);
        return list != null ? list : new ArrayList<Map<String, String>>();
    }

    /** Takes the mails (password resets) sent to an e-mail address so far. */
    public synchronized List<String> takeMails(String email) {
        List<String> list = mails.remove(email.toLowerCase());
        return list != null ? list : new ArrayList<String>();
    }

    @SuppressWarnings("unchecked")
    private void loadCatalog() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("catalog.json");
        if (in == null)
            in = new FileInputStream(new File(System.getProperty("teldezo.server.catalog", "stubs/server/catalog.json")));
        Map<String, Object> catalog;
        try {
            catalog = mapper.readValue(in, Map.class);
        } finally {
            in.close();
        }
        catLanguages = (List<Map<String, Object>>) catalog.get("Languages");
        catCategories = (List<Map<String, Object>>) catalog.get("Categories");
        catHobbies = (List<Map<String, Object>>) catalog.get("Hobbies");
        catDefinedRequests = (List<Map<String, Object>>) catalog.get("DefinedRequests");
    }

    // ------------------------------------------------------------------ HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("media/")) {
                serveMedia(ex, path.substring("media/".length()));
                return;
            }
            if (path.equals("privacy")) {
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>Privacy policy</h1><p>This stand-in server keeps "
                        + "what you enter in memory on this machine only, and forgets it when it stops.</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            Map<String, byte[]> files = new HashMap<>();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data"))
                parseMultipart(body, contentType, p, files);
            else
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            if (path.equals("gcm/pushes")) {
                sendJson(ex, 200, takePushes(p.get("token")));
                return;
            }
            String name = path.replace('/', '_');
            Object answer;
            int code = 200;
            synchronized (this) {
                try {
                    answer = dispatch(name, ex, p, files);
                } catch (Fail f) {
                    answer = status(f.status, f.getMessage());
                    // Filter and Request are no MessageWS, so the app could not see a status there
                    if (f.status == SESSION_INVALID && (name.equals("filter_get") || name.equals("request_available")))
                        code = 401;
                }
            }
            if (answer == null)
                send(ex, 404, "text/plain", ("No such path: " + path).getBytes(StandardCharsets.UTF_8));
            else
                sendJson(ex, code, answer);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sendJson(HttpExchange ex, int code, Object answer) throws IOException {
        send(ex, code, "application/json; charset=utf-8", mapper.writeValueAsBytes(answer));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> p) throws IOException {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Splits a multipart/form-data body into text fields (p) and files (files, with the file's name in p). */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> p, Map<String, byte[]> files) {
        String boundary = contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-')
                break;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0)
                break;
            int end = next;
            if (end > partStart && body[end - 1] == '\n')
                end--;
            if (end > partStart && body[end - 1] == '\r')
                end--;
            String part = new String(body, partStart, end - partStart, StandardCharsets.ISO_8859_1);
            int headerEnd = part.indexOf("\r\n\r\n");
            int skip = 4;
            if (headerEnd < 0 || (part.indexOf("\n\n") >= 0 && part.indexOf("\n\n") < headerEnd)) {
                headerEnd = part.indexOf("\n\n");
                skip = 2;
            }
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                String name = headers.replaceAll("(?is).*\\bname=\"([^\"]*)\".*", "$1");
                byte[] content = new byte[end - partStart - headerEnd - skip];
                System.arraycopy(body, partStart + headerEnd + skip, content, 0, content.length);
                if (headers.contains("filename=")) {
                    files.put(name, content);
                    p.put(name, headers.replaceAll("(?is).*filename=\"([^\"]*)\".*", "$1"));
                } else {
                    p.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (data[i + j] != what[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** Photos: photos/{id}_{size}.{jpg|png}; voice records: records/{name}.3gp. */
    private void serveMedia(HttpExchange ex, String path) throws IOException {
        byte[] data = null;
        String type = null;
        synchronized (this) {
            if (path.startsWith("photos/")) {
                String file = path.substring("photos/".length());
                int cut = file.indexOf('_') >= 0 ? file.indexOf('_') : file.indexOf('.');
                Pic pic = cut > 0 ? pics.get(toInt(file.substring(0, cut), -1)) : null;
                if (pic != null) {
                    data = pic.data;
                    type = pic.type;
                }
            } else if (path.startsWith("records/")) {
                String file = path.substring("records/".length());
                data = records.get(file.replaceAll("\\.3gp$", ""));
                type = "video/3gpp";
            }
        }
        if (data == null)
            send(ex, 404, "text/plain", ("No such file: " + path).getBytes(StandardCharsets.UTF_8));
        else
            send(ex, 200, type, data);
    }

    // ------------------------------------------------------------------ dispatch

    private Object dispatch(String name, HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws Fail {
        if ("Android".equals(ex.getRequestHeaders().getFirst("deviceos")))
            latestAndroidVersion = Math.max(latestAndroidVersion, toInt(ex.getRequestHeaders().getFirst("version"), 0));
        else if (ex.getRequestHeaders().getFirst("deviceos") != null)
            latestIphoneVersion = Math.max(latestIphoneVersion, toInt(ex.getRequestHeaders().getFirst("version"), 0));
        String deviceId = p.containsKey("deviceid") ? p.get("deviceid") : ex.getRequestHeaders().getFirst("deviceid");
        switch (name) {
            case "status_server":
                return m("status", OK, "msg", "OK", "ServerAddress", baseUrl,
                        "LatestAndroidVersion", latestAndroidVersion, "LatestIphoneVersion", latestIphoneVersion);
            case "user_login_local":
                return login(p, deviceId);
            case "user_register":
                return register(p);
            case "user_password_receive":
                return passwordReceive(p);
            case "user_link_social_account":
                return linkSocial(p);
        }
        Account me = null;
        String token = ex.getRequestHeaders().getFirst("sessiontoken");
        if (token != null && sessions.containsKey(token))
            me = account(sessions.get(token));
        if (me == null) {
            if (isKnownPath(name))
                throw new Fail(SESSION_INVALID, "Your session has ended. Please log in again.");
            return null;
        }
        me.lastActive = now();
        switch (name) {
            case "user_login_restart_local":
                return restart(me, token, p, deviceId);
            case "user_notificationtoken_update":
                device(deviceId, p.get("notificationtoken"), me.id);
                return ok();
            case "user_logout":
                sessions.remove(token);
                Device device = devices.get(deviceId);
                if (device != null && device.userId == me.id)
                    device.userId = 0;
                return ok();
            case "user_delete":
                return deleteAccount(me);
            case "status_app":
                return statusOf(me);
            case "settings_update_privacy":
                me.showOnMaps = need(p, "showonmaps").equals("1") ? 1 : 0;
                return ok();
            case "settings_update_profile":
                return updateProfile(me, p);
            case "settings_update_password":
                return updatePassword(me, p);
            case "settings_feebdack":
                feedback.add(m("IdUser", me.id, "Text", need(p, "feedbacktext"), "Time", now()));
                return ok();
            case "location_update":
                me.ownLocation = "1".equals(p.get("ownlocation")) ? 1 : 0;
                me.lat = toDouble(need(p, "latitude"));
                me.lng = toDouble(need(p, "longitude"));
                me.updatedOn = now();
                return ok();
            case "user_club_get":
                return userClubGet(me, p);
            case "user_club_all":
                return userClubAll(me, p);
            case "user_club_update":
                return userClubUpdate(me, p);
            case "user_club_profilesettings_get":
                if (account(toInt(p.get("iduser"), 0)) == null)
                    throw new Fail(FAILED, "This profile does not exist.");
                return ok();
            case "user_favourite":
                return favourite(me, p);
            case "user_block":
                return block(me, p);
            case "hobby_suggest":
                hobbySuggestions.add(m("IdUser", me.id, "IdClub", toInt(p.get("idclub"), CLUB), "HobbyName", need(p, "hobbyname"), "Time", now()));
                return ok();
            case "hobby_user_get":
                return m("status", OK, "msg", "OK", "Hobbies", hobbiesJson(me.hobbies));
            case "hobby_category_get":
                return hobbyCategoryGet(p);
            case "category_get":
                return m("status", OK, "msg", "OK", "Categories", catCategories);
            case "language_all":
                return m("status", OK, "msg", "OK", "Languages", catLanguages);
            case "language_user_get":
                return m("status", OK, "msg", "OK", "Languages", languagesJson(me.languages));
            case "photo_upload":
                return photoUpload(me, p, files, ex);
            case "photo_update":
                if (files.containsKey("profilephoto"))
                    return photoUpload(me, p, files, ex);
                return photoUpdate(me, p);
            case "photo_delete":
                return photoDelete(me, p);
            case "record_upload":
                return recordUpload(me, p, files);
            case "record_delete":
                if (me.recordName == null)
                    throw new Fail(FAILED, "There is no voice record to delete.");
                records.remove(me.recordName);
                me.recordName = null;
                me.recordType = null;
                return ok();
            case "filter_get":
                return filterJson(me);
            case "filter_update":
                return filterUpdate(me, p);
            case "message_overview":
                return messageOverview(me, p);
            case "message_request":
                return messageRequest(me, p);
            case "message_create":
                return messageCreate(me, p);
            case "request_create":
                return requestCreate(me, p);
            case "request_send":
                return requestSend(me, p);
            case "request_available":
                return requestAvailable(me, p);
            case "request_delete":
                return requestDelete(me, p);
            case "request_read_update":
                return readUpdate(me, p);
            case "request_viewincoming":
            case "request_viewoutgoing":
                return viewRequests(me, p, name.equals("request_viewincoming"));
            case "request_definedrequest_get":
                List<Map<String, Object>> defined = new ArrayList<>();
                for (Map<String, Object> d : catDefinedRequests)
                    if (toInt(String.valueOf(d.get("Organization_IdOrganization")), 0) == toInt(p.get("idorganization"), CLUB))
                        defined.add(d);
                return m("status", OK, "msg", "OK", "Requests", defined);
        }
        return null;
    }

    private static boolean isKnownPath(String name) {
        return name.matches("(user|status|settings|location|hobby|category|language|photo|record|filter|message|request)_.*");
    }

    // ------------------------------------------------------------------ accounts and sessions

    private Object login(Map<String, String> p, String deviceId) throws Fail {
        String type = p.containsKey("logintype") ? p.get("logintype") : "Local";
        String email = p.get("email");
        Account a;
        if (type.equals("Local")) {
            a = byEmail(email);
            if (a == null || !a.password.equals(p.get("password")))
                throw new Fail(FAILED, "The e-mail address or the password is wrong.");
        } else {
            String social = need(p, "socialnetworkid");
            a = null;
            for (Account x : accounts)
                if (!x.deleted && social.equals(type.equals("GooglePlus") ? x.googleId : x.facebookId))
                    a = x;
            if (a == null) {
                if (byEmail(email) != null)
                    throw new Fail(SOCIAL_LINK, "This e-mail address has an account: link it with your " + type + " account.");
                throw new Fail(SOCIAL_UNKNOWN, "No account is known for this " + type + " account.");
            }
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, a.id);
        device(deviceId, p.get("notificationtoken"), a.id);
        a.lastActive = now();
        ownPosition(a, p);
        return userAuth(a, token);
    }

    private Object restart(Account me, String token, Map<String, String> p, String deviceId) {
        Device device = devices.get(deviceId);
        if (device != null)
            device.userId = me.id;
        ownPosition(me, p);
        return userAuth(me, token);
    }

    /** The coordinates sent at login move the user only while the user's own GPS position is used. */
    private static void ownPosition(Account a, Map<String, String> p) {
        if (a.ownLocation == 1 && p.containsKey("latitude") && p.containsKey("longitude")) {
            a.lat = toDouble(p.get("latitude"));
            a.lng = toDouble(p.get("longitude"));
        }
    }

    private Map<String, Object> userAuth(Account a, String token) {
        return m("status", OK, "msg", "OK", "User", userJson(a, a, null, null), "SessionToken", token,
                "DefaultClub", m("IdClub", a.clubId, "ClubStatus", statusOf(a)));
    }

    private void device(String deviceId, String token, int userId) {
        if (deviceId == null)
            return;
        Device device = devices.get(deviceId);
        if (device == null) {
            device = new Device();
            devices.put(deviceId, device);
        }
        if (token != null)
            device.token = token;
        device.userId = userId;
    }

    private Object register(Map<String, String> p) throws Fail {
        String type = p.containsKey("accounttype") ? p.get("accounttype") : "Local";
        String email = need(p, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Fail(FAILED, "Please enter a valid e-mail address.");
        if (byEmail(email) != null)
            throw new Fail(FAILED, "This e-mail address is already registered.");
        Account a = new Account();
        a.email = email;
        a.password = need(p, "password");
        a.name = need(p, "name");
        a.birthdate = date(need(p, "birthdate"));
        a.gender = need(p, "gender");
        a.accountType = type;
        if (type.equals("Facebook"))
            a.facebookId = need(p, "socialnetworkid");
        else if (type.equals("GooglePlus"))
            a.googleId = need(p, "socialnetworkid");
        if (p.containsKey("latitude") && p.containsKey("longitude")) {
            a.lat = toDouble(p.get("latitude"));
            a.lng = toDouble(p.get("longitude"));
        }
        a.id = nextId++;
        a.createdOn = a.updatedOn = now();
        resetFilter(a);
        accounts.add(a);
        return ok();
    }

    private Object passwordReceive(Map<String, String> p) throws Fail {
        Account a = byEmail(need(p, "email"));
        if (a == null)
            throw new Fail(FAILED, "No account is registered with this e-mail address.");
        a.password = UUID.randomUUID().toString().substring(0, 8);
        String mail = "Your new TeldeZo password: " + a.password;
        List<String> box = mails.get(a.email.toLowerCase());
        if (box == null)
            mails.put(a.email.toLowerCase(), box = new ArrayList<>());
        box.add(mail);
        System.out.println("Mail to " + a.email + ": " + mail);
        return ok();
    }

    private Object linkSocial(Map<String, String> p) throws Fail {
        Account a = byEmail(need(p, "email"));
        if (a == null || !a.password.equals(p.get("password")))
            throw new Fail(FAILED, "The e-mail address or the password is wrong.");
        String type = need(p, "accounttype");
        String social = need(p, "socialnetworkid");
        for (Account x : accounts)
            if (!x.deleted && x != a && social.equals(type.equals("GooglePlus") ? x.googleId : x.facebookId))
                throw new Fail(FAILED, "This " + type + " account is linked with another account.");
        if (type.equals("Facebook"))
            a.facebookId = social;
        else if (type.equals("GooglePlus"))
            a.googleId = social;
        else
            throw new Fail(FAILED, "Unknown account type " + type + ".");
        return ok();
    }

    private Object deleteAccount(Account me) {
        me.deleted = true;
        me.email = null;
        sessions.values().removeAll(Collections.singleton(me.id));
        for (Device d : devices.values())
            if (d.userId == me.id)
                d.userId = 0;
        for (Account a : accounts)
            a.favourites.remove(me.id);
        for (Pic pic : me.photos)
            pics.remove(pic.id);
        me.photos.clear();
        if (me.recordName != null)
            records.remove(me.recordName);
        return ok();
    }

    private Object updateProfile(Account me, Map<String, String> p) throws Fail {
        me.name = need(p, "usernamenew");
        if (p.containsKey("birthdatenew"))
            me.birthdate = date(p.get("birthdatenew"));
        me.updatedOn = now();
        return ok();
    }

    private Object updatePassword(Account me, Map<String, String> p) throws Fail {
        if (!me.password.equals(p.get("passwordold")))
            throw new Fail(FAILED, "The current password is wrong.");
        String newPassword = need(p, "passwordnew");
        if (!newPassword.equals(p.get("passwordnewconfirm")))
            throw new Fail(FAILED, "The new passwords do not match.");
        me.password = newPassword;
        return ok();
    }

    private Map<String, Object> statusOf(Account me) {
        int unread = 0;
        for (Conv c : convs)
            if (c.members.contains(me.id) && c.unread.contains(me.id) && !visible(c, me).isEmpty())
                unread++;
        return m("status", OK, "msg", "OK", "ServerAddress", baseUrl, "ShowOnMaps", me.showOnMaps,
                "NumberUnreadRequests", unread, "LatestAndroidVersion", latestAndroidVersion,
                "LatestIphoneVersion", latestIphoneVersion, "IsOwnLocation", me.ownLocation,
                "GeoLocation", me.lat == null ? null : m("Latitude", me.lat, "Longitude", me.lng));
    }

    // ------------------------------------------------------------------ profiles and users

    private Object userClubGet(Account me, Map<String, String> p) throws Fail {
        Account u = account(toInt(p.get("iduser"), me.id));
        if (u == null || blockedBetween(me, u))
            throw new Fail(FAILED, "This profile is not available.");
        return userJson(u, me, toDoubleOrNull(p.get("latitude")), toDoubleOrNull(p.get("longitude")));
    }

    private Object userClubAll(final Account me, Map<String, String> p) {
        Double lat = p.containsKey("latitude") ? toDoubleOrNull(p.get("latitude")) : me.lat;
        Double lng = p.containsKey("longitude") ? toDoubleOrNull(p.get("longitude")) : me.lng;
        boolean favourites = "1".equals(p.get("showfavourites"));
        final Map<Integer, Double> distances = new HashMap<>();
        List<Account> found = new ArrayList<>();
        for (Account u : accounts) {
            if (u.deleted || u == me || blockedBetween(me, u))
                continue;
            Double distance = distance(lat, lng, u.lat, u.lng);
            if (favourites ? !me.favourites.contains(u.id) : !matches(me, u, distance))
                continue;
            distances.put(u.id, distance);
            found.add(u);
        }
        final String order = favourites ? "lastactive" : String.valueOf(p.get("orderby"));
        Collections.sort(found, new Comparator<Account>() {
            public int compare(Account a, Account b) {
                if (order.equals("nearby")) {
                    Double da = distances.get(a.id), db = distances.get(b.id);
                    if (da == null || db == null)
                        return da == null ? (db == null ? 0 : 1) : -1;
                    return Double.compare(da, db);
                }
                if (order.equals("newest"))
                    return Long.compare(b.createdOn, a.createdOn);
                return Long.compare(b.lastActive, a.lastActive);
            }
        });
        int limit = toInt(p.get("limit"), found.size());
        List<Object> users = new ArrayList<>();
        for (Account u : found.subList(0, Math.min(limit, found.size())))
            users.add(userJson(u, me, lat, lng));
        return m("status", OK, "msg", "OK", "Users", users);
    }

    /** The viewer's stored filter applied to a user; distance in km or null when unknown. */
    private boolean matches(Account me, Account u, Double distance) {
        Map<String, Integer> f = me.filter;
        if (f.get("GenderAll") != 1 && !(("Male".equals(u.gender) && f.get("GenderMale") == 1)
                || ("Female".equals(u.gender) && f.get("GenderFemale") == 1)))
            return false;
        if (u.birthdate != null) {
            int age = age(u.birthdate);
            if (age < f.get("AgeFrom") || age > f.get("AgeTo"))
                return false;
        }
        if (!choice(f, "Drinking", u.drinking, "No", "Socially", "Often")
                || !choice(f, "Smoking", u.smoking, "No", "Occasionally", "Often")
                || !choice(f, "FitnessLevel", u.fitness, "Poor", "Fair", "Average", "Good", "Excellent")
                || !choice(f, "Reason", u.reason, "SportPartner", "Friend", "Relationship", "Chat"))
            return false;
        if (f.get("PhotoAll") != 1 && (u.photos.isEmpty() ? f.get("PhotoNo") != 1 : f.get("PhotoYes") != 1))
            return false;
        if (distance != null && distance > f.get("MaxRange"))
            return false;
        if (f.get("AllHobbiesSelected") != 1 && !me.filterHobbies.isEmpty()) {
            boolean any = false;
            for (Hob h : me.filterHobbies.values()) {
                Hob uh = u.hobbies.get(h.id);
                any |= uh != null && uh.level >= h.level && uh.level <= h.levelTo;
            }
            if (!any)
                return false;
        }
        if (!me.filterLanguages.isEmpty()) {
            boolean any = false;
            for (Map.Entry<Integer, Integer> l : me.filterLanguages.entrySet()) {
                Integer level = u.languages.get(l.getKey());
                any |= level != null && level >= l.getValue();
            }
            if (!any)
                return false;
        }
        return true;
    }

    /** value 1..n picks the n-th name ("Reason" + "Relationship" is stored as "Relationship"). */
    private static boolean choice(Map<String, Integer> f, String prefix, int value, String... names) {
        if (f.get(prefix + "All") == 1)
            return true;
        if (value < 1 || value > names.length)
            return false;
        String key = names[value - 1].equals("Relationship") ? "Relationship" : prefix + names[value - 1];
        return f.get(key) == 1;
    }

    private Map<String, Object> userJson(Account u, Account viewer, Double lat, Double lng) {
        boolean self = u == viewer;
        if (lat == null || lng == null) {
            lat = viewer.lat;
            lng = viewer.lng;
        }
        Double distance = self ? null : distance(lat, lng, u.lat, u.lng);
        Map<String, Object> j = m("status", OK, "msg", "OK", "IdUser", u.id, "Name", u.name, "Gender", u.gender,
                "Birthdate", u.birthdate, "Description", u.description, "Smoking", u.smoking, "Drinking", u.drinking,
                "FitnessLevel", u.fitness, "Reason", u.reason, "MaxRange", viewer.filter.get("MaxRange"),
                "ShowOnMaps", u.showOnMaps, "LastActive", u.lastActive, "CreatedOn", u.createdOn, "UpdatedOn", u.updatedOn,
                "GeoLocation", u.lat == null ? null : m("Latitude", u.lat, "Longitude", u.lng),
                "Distance", distance == null ? 0d : distance, "IsOwnLocation", u.ownLocation,
                "IsFavourite", viewer.favourites.contains(u.id) ? 1 : 0,
                "Photos", photosJson(u), "Hobbies", hobbiesJson(u.hobbies), "Languages", languagesJson(u.languages),
                "RecordFileName", u.recordName, "RecordFileType", u.recordType, "AccountType", u.accountType);
        Pic main = mainPhoto(u);
        if (main != null)
            j.put("PhotoUrl", "photos/" + main.id);
        if (self) {
            j.put("Email", u.email);
            j.put("SocialNetworkID", "GooglePlus".equals(u.accountType) ? u.googleId : u.facebookId);
        }
        return j;
    }

    private List<Object> photosJson(Account u) {
        List<Object> list = new ArrayList<>();
        for (Pic pic : u.photos)
            list.add(m("IdPhoto", pic.id, "PhotoUrl", "photos/" + pic.id, "FileType", pic.type,
                    "Description", pic.description, "IsMainPhoto", pic.main));
        return list;
    }

    private List<Object> hobbiesJson(Map<Integer, Hob> hobbies) {
        List<Object> list = new ArrayList<>();
        for (Hob h : hobbies.values())
            list.add(m("IdHobby", h.id, "HobbyName", catalogName(catHobbies, "IdHobby", h.id, "HobbyName"),
                    "HobbyLevel", h.level, "HobbyLevelTo", h.levelTo, "HobbyFrequency", h.frequency,
                    "HobbyDescription", h.description));
        return list;
    }

    private List<Object> languagesJson(Map<Integer, Integer> languages) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, Integer> l : languages.entrySet())
            list.add(m("IdLanguage", l.getKey(), "LanguageName", catalogName(catLanguages, "IdLanguage", l.getKey(), "LanguageName"),
                    "LanguageLevel", l.getValue()));
        return list;
    }

    /** The three forms the app posts here: hobbies, languages, and about-me (with language ids only). */
    private Object userClubUpdate(Account me, Map<String, String> p) throws Fail {
        for (int i = 1; i <= toInt(p.get("numberhobbiesdelete"), 0); i++)
            me.hobbies.remove(toInt(p.get("hobbydeletekey" + i), 0));
        for (int i = 1; i <= toInt(p.get("numberhobbiesinsert"), 0); i++) {
            if (!p.containsKey("hobbyinsertkey" + i))
                continue;
            int id = hobbyId(p.get("hobbyinsertkey" + i));
            Hob h = me.hobbies.get(id);
            if (h == null)
                me.hobbies.put(id, h = new Hob());
            h.id = id;
            h.level = toInt(p.get("hobbyinsertlevel" + i), 0);
            h.frequency = toInt(p.get("hobbyinsertfrequency" + i), 0);
            h.description = p.containsKey("hobbyinsertdescription" + i) ? p.get("hobbyinsertdescription" + i) : "";
        }
        languageChanges(me.languages, p);
        if (p.containsKey("smokingvalue")) {
            me.description = p.containsKey("descriptionvalue") ? p.get("descriptionvalue") : "";
            me.smoking = toInt(p.get("smokingvalue"), 0);
            me.drinking = toInt(p.get("drinkingvalue"), 0);
            me.fitness = toInt(p.get("fitnesslevelvalue"), 0);
            me.reason = toInt(p.get("reasonvalue"), 0);
        }
        me.updatedOn = now();
        return ok();
    }

    /** Deletes, then inserts; an insert of a known language updates its level (kept when none is sent). */
    private void languageChanges(Map<Integer, Integer> languages, Map<String, String> p) throws Fail {
        for (int i = 1; i <= toInt(p.get("numberlanguagesdelete"), 0); i++)
            languages.remove(toInt(p.get("languagedeletekey" + i), 0));
        for (int i = 1; i <= toInt(p.get("numberlanguagesinsert"), 0); i++) {
            if (!p.containsKey("languageinsertkey" + i))
                continue;
            int id = toInt(p.get("languageinsertkey" + i), 0);
            if (catalogName(catLanguages, "IdLanguage", id, "LanguageName") == null)
                throw new Fail(FAILED, "Unknown language " + id + ".");
            Integer old = languages.get(id);
            languages.put(id, p.containsKey("languageinsertlevel" + i) ? toInt(p.get("languageinsertlevel" + i), 0) : old == null ? 0 : old);
        }
    }

    private int hobbyId(String key) throws Fail {
        int id = toInt(key, 0);
        if (catalogName(catHobbies, "IdHobby", id, "HobbyName") == null)
            throw new Fail(FAILED, "Unknown hobby " + key + ".");
        return id;
    }

    private Object hobbyCategoryGet(Map<String, String> p) {
        int category = toInt(p.get("idcategory"), 0);
        Set<Integer> ids = new HashSet<>();
        if (category != 0)
            categoryIds(catCategories, category, false, ids);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> h : catHobbies)
            if (category == 0 || ids.contains(((Number) h.get("IdCategory")).intValue()))
                list.add(m("IdHobby", h.get("IdHobby"), "HobbyName", h.get("HobbyName")));
        return m("status", OK, "msg", "OK", "Hobbies", list);
    }

    /** The category and every sub-category below it. */
    @SuppressWarnings("unchecked")
    private static void categoryIds(List<Map<String, Object>> categories, int id, boolean inside, Set<Integer> ids) {
        if (categories == null)
            return;
        for (Map<String, Object> c : categories) {
            boolean in = inside || ((Number) c.get("IdCategory")).intValue() == id;
            if (in)
                ids.add(((Number) c.get("IdCategory")).intValue());
            categoryIds((List<Map<String, Object>>) c.get("SubCategories"), id, in, ids);
        }
    }

    private Object favourite(Account me, Map<String, String> p) throws Fail {
        Account u = account(toInt(need(p, "favouriteuserid"), 0));
        if (u == null || u == me)
            throw new Fail(FAILED, "This profile is not available.");
        if ("1".equals(p.get("isfavourite"))) {
            if (me.favourites.add(u.id)) {
                Map<String, String> push = pushOf(me, "2");
                push.put("clubid", Integer.toString(me.clubId));
                push.put("messagesenttime", Long.toString(now()));
                push.put("message", me.name);
                pushTo(Collections.singletonList(u.id), push);
            }
        } else {
            me.favourites.remove(u.id);
        }
        return ok();
    }

    private Object block(Account me, Map<String, String> p) throws Fail {
        Account u = account(toInt(need(p, "blockeduserid"), 0));
        if (u == null || u == me)
            throw new Fail(FAILED, "This profile is not available.");
        int reason = toInt(p.get("userreportedreason"), 0);
        if (reason == 0) {
            me.blocked.add(u.id);
            me.favourites.remove(u.id);
        }
        reports.add(m("IdUser", me.id, "IdReported", u.id, "Reason", reason, "Description", p.get("description"), "Time", now()));
        return ok();
    }

    private boolean blockedBetween(Account a, Account b) {
        return a.blocked.contains(b.id) || b.blocked.contains(a.id);
    }

    // ------------------------------------------------------------------ photos and voice records

    private Object photoUpload(Account me, Map<String, String> p, Map<String, byte[]> files, HttpExchange ex) throws Fail {
        byte[] data = files.get("profilephoto");
        if (data == null)
            throw new Fail(FAILED, "No photo was sent.");
        if (data.length > maxUpload())
            throw new Fail(LIMIT, "LIMIT_FILE_SIZE");
        String type = field(p, ex, "filetype");
        if (type == null)
            type = p.get("profilephoto").toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
        if (!type.equals("image/jpeg") && !type.equals("image/png"))
            throw new Fail(FAILED, "Only JPEG and PNG photos can be stored.");
        Pic pic = new Pic();
        pic.id = nextId++;
        pic.type = type;
        pic.data = data;
        pic.description = field(p, ex, "description") == null ? "" : field(p, ex, "description");
        me.photos.add(pic);
        pics.put(pic.id, pic);
        if ("1".equals(field(p, ex, "ismainphoto")) || mainPhoto(me) == null)
            setMain(me, pic);
        me.updatedOn = now();
        return ok();
    }

    /** A multipart field, or the header of the same name (RequestManager.uploadPicture sends them so). */
    private static String field(Map<String, String> p, HttpExchange ex, String name) {
        return p.containsKey(name) ? p.get(name) : ex.getRequestHeaders().getFirst(name);
    }

    private Object photoUpdate(Account me, Map<String, String> p) throws Fail {
        Pic pic = ownPhoto(me, p);
        pic.description = p.containsKey("description") ? p.get("description") : "";
        if ("1".equals(p.get("ismainphoto"))) {
            setMain(me, pic);
        } else if (pic.main == 1) {
            for (Pic other : me.photos)
                if (other != pic) {
                    setMain(me, other);
                    break;
                }
        }
        me.updatedOn = now();
        return ok();
    }

    private Object photoDelete(Account me, Map<String, String> p) throws Fail {
        Pic pic = ownPhoto(me, p);
        me.photos.remove(pic);
        pics.remove(pic.id);
        if (pic.main == 1 && !me.photos.isEmpty())
            setMain(me, me.photos.get(0));
        me.updatedOn = now();
        return ok();
    }

    private static Pic ownPhoto(Account me, Map<String, String> p) throws Fail {
        int id = toInt(need(p, "idphoto"), 0);
        for (Pic pic : me.photos)
            if (pic.id == id)
                return pic;
        throw new Fail(FAILED, "This photo does not exist.");
    }

    private static void setMain(Account me, Pic main) {
        for (Pic pic : me.photos)
            pic.main = pic == main ? 1 : 0;
    }

    private static Pic mainPhoto(Account u) {
        for (Pic pic : u.photos)
            if (pic.main == 1)
                return pic;
        return null;
    }

    private Object recordUpload(Account me, Map<String, String> p, Map<String, byte[]> files) throws Fail {
        byte[] data = files.get("profilerecord");
        if (data == null)
            throw new Fail(FAILED, "No voice record was sent.");
        if (data.length > maxUpload())
            throw new Fail(LIMIT, "LIMIT_FILE_SIZE");
        if (me.recordName != null)
            records.remove(me.recordName);
        me.recordName = "r" + me.id + "_" + nextId++;
        me.recordType = p.containsKey("filetype") ? p.get("filetype") : "video/3gpp";
        records.put(me.recordName, data);
        me.updatedOn = now();
        return ok();
    }

    // ------------------------------------------------------------------ filter

    private static final String[] FILTER_FLAGS = {"GenderAll", "GenderMale", "GenderFemale", "AgeFrom", "AgeTo",
            "DrinkingAll", "DrinkingNo", "DrinkingSocially", "DrinkingOften", "SmokingAll", "SmokingNo",
            "SmokingOccasionally", "SmokingOften", "FitnessLevelAll", "FitnessLevelExcellent", "FitnessLevelGood",
            "FitnessLevelAverage", "FitnessLevelFair", "FitnessLevelPoor", "ReasonAll", "ReasonSportPartner",
            "ReasonFriend", "Relationship", "ReasonChat", "MaxRange", "PhotoAll", "PhotoYes", "PhotoNo",
            "AllHobbiesSelected"};

    private static void resetFilter(Account a) {
        for (String key : FILTER_FLAGS)
            a.filter.put(key, key.endsWith("All") || key.equals("AllHobbiesSelected") ? 1 : 0);
        a.filter.put("AgeFrom", 18);
        a.filter.put("AgeTo", 99);
        a.filter.put("MaxRange", 800);
    }

    private Object filterJson(Account me) {
        Map<String, Object> j = new LinkedHashMap<String, Object>(me.filter);
        j.put("UserDescription", me.filterDescription);
        j.put("OnlyFavourites", 0);
        j.put("Hobbies", hobbiesJson(me.filterHobbies));
        j.put("Languages", languagesJson(me.filterLanguages));
        return j;
    }

    /** Criteria form (with genderall), hobby form, or language form; what is not sent stays as it is. */
    private Object filterUpdate(Account me, Map<String, String> p) throws Fail {
        if (p.containsKey("genderall")) {
            for (String key : FILTER_FLAGS) {
                String param = key.equals("Relationship") ? "reasonrelationship" : key.toLowerCase();
                if (p.containsKey(param))
                    me.filter.put(key, toInt(p.get(param), 0));
            }
            me.filterDescription = p.containsKey("description") ? p.get("description") : "";
        } else if (p.containsKey("allhobbiesselected")) {
            me.filter.put("AllHobbiesSelected", toInt(p.get("allhobbiesselected"), 1));
        }
        if (me.filter.get("AgeFrom") > me.filter.get("AgeTo"))
            throw new Fail(FAILED, "The lowest age is above the highest age.");
        for (int i = 1; i <= toInt(p.get("numberhobbiesdelete"), 0); i++)
            me.filterHobbies.remove(toInt(p.get("hobbydeletekey" + i), 0));
        for (int i = 1; i <= toInt(p.get("numberhobbiesinsert"), 0); i++) {
            if (!p.containsKey("hobbyinsertkey" + i))
                continue;
            Hob h = new Hob();
            h.id = hobbyId(p.get("hobbyinsertkey" + i));
            h.level = Math.min(6, Math.max(1, toInt(p.get("hobbyinsertlevelfrom" + i), 1)));
            int to = toInt(p.get("hobbyinsertlevelto" + i), 0);
            h.levelTo = Math.max(h.level, to < 1 ? 6 : Math.min(6, to));
            me.filterHobbies.put(h.id, h);
        }
        languageChanges(me.filterLanguages, p);
        return ok();
    }

    // ------------------------------------------------------------------ conversations

    /** The messages of a conversation that the user has not cleared away by deleting it. */
    private static List<Msg> visible(Conv c, Account me) {
        Long cleared = c.clearedAt.get(me.id);
        List<Msg> list = new ArrayList<>();
        for (Msg msg : c.msgs)
            if (cleared == null || msg.sent > cleared)
                list.add(msg);
        return list;
    }

    private Conv conv(Account me, Map<String, String> p) throws Fail {
        int id = toInt(need(p, "idrequest"), 0);
        for (Conv c : convs)
            if (c.id == id && c.members.contains(me.id))
                return c;
        throw new Fail(FAILED, "This conversation does not exist.");
    }

    private Map<String, Object> messageJson(Conv c, Msg msg, Account me) {
        List<Object> receivers = new ArrayList<>();
        for (int id : c.members)
            if (anyAccount(id) != null)
                receivers.add(userJson(anyAccount(id), me, null, null));
        Account sender = anyAccount(msg.sender);
        return m("status", OK, "msg", "OK", "IdMessage", msg.id, "IdRequest", c.id, "IdDefinedRequest", c.defined,
                "IdClub", c.club, "CustomMessage", msg.text, "MessageSentTime", msg.sent,
                "MessageSentTimeClient", msg.sentClient, "IdSender", msg.sender,
                "Sender", sender == null ? null : userJson(sender, me, null, null), "Receivers", receivers,
                "RequestIsRead", c.unread.contains(me.id) ? 0 : 1);
    }

    private Object messageOverview(final Account me, Map<String, String> p) {
        long from = p.containsKey("fromdate") ? dateOr(p.get("fromdate"), Long.MAX_VALUE) : Long.MAX_VALUE;
        List<Msg> latest = new ArrayList<>();
        final Map<Msg, Conv> convOf = new HashMap<>();
        for (Conv c : convs) {
            if (!c.members.contains(me.id))
                continue;
            List<Msg> msgs = visible(c, me);
            if (msgs.isEmpty())
                continue;
            Msg last = msgs.get(msgs.size() - 1);
            if (last.sent < from) {
                latest.add(last);
                convOf.put(last, c);
            }
        }
        Collections.sort(latest, new Comparator<Msg>() {
            public int compare(Msg a, Msg b) {
                return Long.compare(b.sent, a.sent);
            }
        });
        List<Object> list = new ArrayList<>();
        for (Msg msg : latest.subList(0, Math.min(toInt(p.get("limit"), latest.size()), latest.size())))
            list.add(messageJson(convOf.get(msg), msg, me));
        return m("status", OK, "msg", "OK", "Messages", list);
    }

    private Object messageRequest(Account me, Map<String, String> p) throws Fail {
        Conv c = conv(me, p);
        long from = p.containsKey("fromdate") ? dateOr(p.get("fromdate"), Long.MAX_VALUE) : Long.MAX_VALUE;
        List<Msg> msgs = visible(c, me);
        List<Object> list = new ArrayList<>();
        int limit = toInt(p.get("limit"), msgs.size());
        for (int i = msgs.size() - 1; i >= 0 && list.size() < limit; i--)
            if (msgs.get(i).sent < from)
                list.add(messageJson(c, msgs.get(i), me));
        c.unread.remove(me.id);
        return m("status", OK, "msg", "OK", "Messages", list);
    }

    private Object messageCreate(Account me, Map<String, String> p) throws Fail {
        Conv c = conv(me, p);
        addMessage(me, c, need(p, "message"), need(p, "senttime"));
        return ok();
    }

    private Object requestCreate(Account me, Map<String, String> p) throws Fail {
        List<Integer> members = new ArrayList<>();
        members.add(me.id);
        for (int i = 1; i <= toInt(need(p, "numberreceivers"), 0); i++) {
            Account u = account(toInt(p.get("receiverkey" + i), 0));
            if (u == null)
                throw new Fail(FAILED, "This profile is not available.");
            if (!members.contains(u.id))
                members.add(u.id);
        }
        if (members.size() < 2)
            throw new Fail(FAILED, "A message needs a receiver.");
        Conv c = findConv(members, toInt(need(p, "iddefinedrequest"), 1));
        if (c == null) {
            c = new Conv();
            c.id = nextId++;
            c.club = toInt(p.get("idclub"), me.clubId);
            c.defined = toInt(p.get("iddefinedrequest"), 1);
            c.creator = me.id;
            c.title = p.get("requesttitle");
            c.created = now();
            c.members.addAll(members);
            checkBlocks(me, c);
            convs.add(c);
        }
        addMessage(me, c, need(p, "message"), need(p, "senttime"));
        return ok();
    }

    private Object requestSend(Account me, Map<String, String> p) throws Fail {
        Map<String, String> q = new HashMap<>(p);
        q.put("numberreceivers", "1");
        q.put("receiverkey1", need(p, "idreceiveruser"));
        q.put("iddefinedrequest", "1");
        return requestCreate(me, q);
    }

    private Conv findConv(List<Integer> members, int defined) {
        for (Conv c : convs)
            if (c.defined == defined && c.members.size() == members.size() && c.members.containsAll(members))
                return c;
        return null;
    }

    private void checkBlocks(Account me, Conv c) throws Fail {
        for (int id : c.members) {
            Account u = account(id);
            if (u != null && u != me && blockedBetween(me, u))
                throw new Fail(FAILED, "You cannot write to this user.");
        }
    }

    /** Stores a message (once: a retry with the same time and text is the same message) and pushes it. */
    private void addMessage(Account me, Conv c, String text, String sentTime) throws Fail {
        checkBlocks(me, c);
        for (Msg old : c.msgs)
            if (old.sender == me.id && sentTime.equals(old.sentClientRaw) && text.equals(old.text))
                return;
        Msg msg = new Msg();
        msg.id = nextId++;
        msg.sender = me.id;
        msg.text = text;
        msg.sentClientRaw = sentTime;
        msg.sentClient = dateOr(sentTime, now());
        msg.sent = Math.max(now(), c.msgs.isEmpty() ? 0 : c.msgs.get(c.msgs.size() - 1).sent + 1);
        c.msgs.add(msg);
        for (int id : c.members)
            if (id != me.id)
                c.unread.add(id);
        Map<String, String> push = pushOf(me, "1");
        push.put("requestid", Integer.toString(c.id));
        push.put("definedrequestid", Integer.toString(c.defined));
        push.put("clubid", Integer.toString(c.club));
        push.put("messagesenttime", Long.toString(msg.sent));
        push.put("messagesenttimeclient", sentTime);
        push.put("message", text);
        pushTo(c.members, push);
    }

    private Map<String, String> pushOf(Account sender, String type) {
        Map<String, String> push = new LinkedHashMap<>();
        push.put("notificationtype", type);
        push.put("senderid", Integer.toString(sender.id));
        push.put("sendername", sender.name);
        Pic main = mainPhoto(sender);
        if (main != null) {
            push.put("senderphotourl", "photos/" + main.id);
            push.put("senderphotofiletype", main.type);
        }
        return push;
    }

    private void pushTo(List<Integer> userIds, Map<String, String> push) {
        for (Device d : devices.values()) {
            if (d.token == null || !userIds.contains(d.userId))
                continue;
            List<Map<String, String>> list = pushes.get(d.token);
            if (list == null)
                pushes.put(d.token, list = new ArrayList<>());
            list.add(new LinkedHashMap<>(push));
        }
    }

    private Object requestAvailable(Account me, Map<String, String> p) {
        Account u = account(toInt(p.get("idreceiver"), 0));
        Conv c = u == null ? null : findConv(java.util.Arrays.asList(me.id, u.id), toInt(p.get("iddefinedrequest"), 1));
        return c == null ? m("IdRequest", 0) : requestJson(c, me, null, null);
    }

    private Object requestDelete(Account me, Map<String, String> p) throws Fail {
        for (int i = 1; i <= toInt(p.get("numberrequestsdelete"), 0); i++) {
            Map<String, String> q = new HashMap<>();
            q.put("idrequest", need(p, "requestdeletekey" + i));
            Conv c = conv(me, q);
            c.clearedAt.put(me.id, c.msgs.isEmpty() ? now() : c.msgs.get(c.msgs.size() - 1).sent);
            c.unread.remove(me.id);
        }
        return ok();
    }

    private Object readUpdate(Account me, Map<String, String> p) throws Fail {
        Conv c = conv(me, p);
        if (toInt(p.get("idclub"), 0) != c.club)
            throw new Fail(FAILED, "This conversation does not exist in this club.");
        c.unread.remove(me.id);
        return statusOf(me);
    }

    private Object viewRequests(Account me, Map<String, String> p, boolean incoming) {
        Double lat = toDoubleOrNull(p.get("latitude")), lng = toDoubleOrNull(p.get("longitude"));
        List<Object> list = new ArrayList<>();
        for (Conv c : convs)
            if (c.members.contains(me.id) && (c.creator == me.id) != incoming && !visible(c, me).isEmpty())
                list.add(requestJson(c, me, lat, lng));
        return m("status", OK, "msg", "OK", "Requests", list);
    }

    private Map<String, Object> requestJson(Conv c, Account me, Double lat, Double lng) {
        Account creator = anyAccount(c.creator);
        if (lat == null || lng == null) {
            lat = me.lat;
            lng = me.lng;
        }
        Double distance = creator == null ? null : distance(lat, lng, creator.lat, creator.lng);
        return m("IdRequest", c.id, "RequestSentBy", c.creator, "RequestAcceptedBy", 0, "Status", "open",
                "RequestSentTime", c.created, "IsBroadcast", 0, "RequestMessage", c.msgs.isEmpty() ? null : c.msgs.get(0).text,
                "RequestType", "message", "IdUser", me.id, "DefinedRequest_idDefinedRequest", c.defined,
                "CustomRequest", c.title, "Distance", distance == null ? 0d : distance,
                "LatitudeRequestSentBy", creator == null || creator.lat == null ? 0d : creator.lat,
                "LongitudeRequestSentBy", creator == null || creator.lng == null ? 0d : creator.lng,
                "RequestRejected", 0);
    }

    // ------------------------------------------------------------------ small helpers

    private Account account(int id) {
        Account a = anyAccount(id);
        return a == null || a.deleted ? null : a;
    }

    private Account anyAccount(int id) {
        for (Account a : accounts)
            if (a.id == id)
                return a;
        return null;
    }

    private Account byEmail(String email) {
        for (Account a : accounts)
            if (!a.deleted && email != null && email.equalsIgnoreCase(a.email))
                return a;
        return null;
    }

    private static String catalogName(List<Map<String, Object>> list, String idKey, int id, String nameKey) {
        for (Map<String, Object> item : list)
            if (((Number) item.get(idKey)).intValue() == id)
                return (String) item.get(nameKey);
        return null;
    }

    private static Map<String, Object> ok() {
        return status(OK, "OK");
    }

    private static Map<String, Object> status(int status, String msg) {
        return m("status", status, "msg", msg);
    }

    private static Map<String, Object> m(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String need(Map<String, String> p, String key) throws Fail {
        String value = p.get(key);
        if (value == null || value.trim().isEmpty())
            throw new Fail(FAILED, "Please fill in " + key + ".");
        return value;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** The app's dates: "yyyy-MM-dd HH:mm:ss.SSS" in UTC. */
    private static Long date(String text) throws Fail {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(text).getTime();
        } catch (Exception e) {
            throw new Fail(FAILED, "Not a date: " + text);
        }
    }

    private static long dateOr(String text, long fallback) {
        try {
            return date(text);
        } catch (Fail f) {
            return fallback;
        }
    }

    private static int age(long birthdate) {
        Calendar born = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        born.setTimeInMillis(birthdate);
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (today.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR))
            age--;
        return age;
    }

    /** Great-circle distance in km, or null when a position is missing. */
    private static Double distance(Double lat1, Double lng1, Double lat2, Double lng2) {
        if (lat1 == null || lng1 == null || lat2 == null || lng2 == null)
            return null;
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static Double toDouble(String text) {
        Double value = toDoubleOrNull(text);
        return value == null ? 0d : value;
    }

    private static Double toDoubleOrNull(String text) {
        try {
            return Double.valueOf(text.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
