/*
 * Stand-in for the conference API server, which cannot be had here: it serves the JSON API under /api/2.1.0/ that
 * Providers/RemoteContentProvider calls, the HTML pages the web views load (see StubPages) and the files they link
 * to, all computed from the sample content in stubs/server/data.json and from what the clients sent (sessions,
 * PINs, passwords, statistics, push registrations, reports, conversations, enrolments). Test-only endpoints:
 * GET /stub/state (what the server stored) and POST /stub/reset (reload the data file, forget everything stored).
 * It listens on 127.0.0.1 only, through OkHttp's MockWebServer, which writes header names as given (ErrorCode).
 *
 * Start it alone from the project root (the data file is read relative to the working directory), on port 18765:
 *   mvn -B -q test-compile exec:java -Pserver
 * Tests call StubServer.ensureRunning() instead.
 */
package com.velderex.stubserver;

import okhttp3.Headers;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    static final int DEFAULT_PORT = 18765;
    static final String DATA_FILE = "stubs/server/data.json";

    private static StubServer running;

    private final int port;
    private final File dataFile;
    private MockWebServer server;
    private final SecureRandom random = new SecureRandom();

    // What the server holds; all of it is reset by reset().
    JSONObject data;
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, String> pins = new HashMap<>();
    JSONArray statistics;
    JSONObject registrations;
    JSONArray reports;
    JSONArray evaluations;
    final Map<Integer, byte[]> attachmentBytes = new HashMap<>();

    /** A login: the user and the authentication tokens issued for it. */
    static class Session {
        final int userId;
        final Set<String> tokens = new HashSet<>();

        Session(int userId) {
            this.userId = userId;
        }
    }

    /** One uploaded file of a multipart body. */
    static class Part {
        String name;
        String filename;
        byte[] bytes;
    }

    /** A parsed request. */
    static class Req {
        String method;
        String target;
        String path;
        List<String> segments = new ArrayList<>();
        Headers headers;
        Map<String, List<String>> params = new LinkedHashMap<>();
        List<Part> files = new ArrayList<>();
        JSONObject json;
        String host;
        // The session named by the cookie or the token; null when none.
        Session session;
        // Null when the request is authenticated, else "no_session", "invalid_session" or "pin_required".
        String authError;
        Map<String, String> answerHeaders = new LinkedHashMap<>();

        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? new ArrayList<>() : values;
        }

        /** The authenticated user's id, 0 without. */
        int userId() {
            return authError == null ? session.userId : 0;
        }

        /**
         * The user of a form posted by a web view: such a post carries the cookie but not the token header, so the
         * cookie's session is enough.
         */
        int formUserId() {
            return session == null ? 0 : session.userId;
        }

        String baseURL() {
            return "http://" + host + "/";
        }
    }

    /** An HTTP answer. */
    static class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public StubServer(int port, File dataFile) throws Exception {
        this.port = port;
        this.dataFile = dataFile;
        reset();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer stubServer = new StubServer(port, new File(DATA_FILE));
        stubServer.start();
        synchronized (StubServer.class) {
            running = stubServer;
        }
    }

    /**
     * Starts a server on 127.0.0.1:18765 in this JVM, unless one runs already: returns the one this class started
     * before, or null when the port answers already (a server of another class loader or process).
     */
    public static synchronized StubServer ensureRunning() {
        if (running != null) {
            return running;
        }
        if (portAnswers(DEFAULT_PORT)) {
            return null;
        }
        try {
            StubServer stubServer = new StubServer(DEFAULT_PORT, new File(DATA_FILE));
            stubServer.start();
            running = stubServer;
            return stubServer;
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in server could not be started", e);
        }
    }

    /**
     * What the server stored: of the server this class started, else asked over HTTP from the one on port 18765.
     */
    public static JSONObject state() {
        StubServer stubServer;
        synchronized (StubServer.class) {
            stubServer = running;
        }
        try {
            if (stubServer != null) {
                synchronized (stubServer) {
                    return stubServer.stateJSON();
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + DEFAULT_PORT + "/stub/state").openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in server's state could not be read", e);
        }
    }

    private static boolean portAnswers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void start() throws IOException {
        server = new MockWebServer();
        // StubServer logs each request itself
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        log("listening on http://127.0.0.1:" + port + "/ with " + dataFile.getPath());
    }

    /** Reloads the data file and forgets sessions, PINs and every stored row. */
    synchronized void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        sessions.clear();
        pins.clear();
        statistics = new JSONArray();
        registrations = new JSONObject();
        reports = new JSONArray();
        evaluations = new JSONArray();
        attachmentBytes.clear();
    }

    static void log(String message) {
        System.out.println("[stub-server] " + message);
    }

    // ---------------------------------------------------------------------------------------------------------
    // HTTP

    private MockResponse handle(RecordedRequest request) {
        Answer answer;
        Req req = null;
        try {
            req = parse(request);
            synchronized (this) {
                resolveSession(req);
                answer = route(req);
            }
            if (answer == null) {
                answer = html(404, "Niet gevonden", "<p>Deze pagina bestaat niet.</p>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Answer(500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        log(request.getMethod() + " " + (req == null ? request.getPath() : req.target) + " -> " + answer.status);
        MockResponse response = new MockResponse().setResponseCode(answer.status).setHeader("Content-Type", answer.contentType);
        if (req != null) {
            req.answerHeaders.forEach(response::setHeader);
        }
        answer.headers.forEach(response::setHeader);
        return response.setBody(new Buffer().write(answer.body));
    }

    private Req parse(RecordedRequest request) throws Exception {
        Req req = new Req();
        req.method = request.getMethod().toUpperCase();
        req.headers = request.getHeaders();
        req.host = req.headers.get("Host") == null ? "127.0.0.1:" + port : req.headers.get("Host");
        URI uri = new URI(request.getPath());
        String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath();
        // A request line "//api/..." parses as a URI with authority "api": put it back into the path.
        if (uri.getScheme() == null && uri.getRawAuthority() != null) {
            rawPath = "/" + uri.getRawAuthority() + rawPath;
        }
        rawPath = rawPath.replaceAll("/+", "/");
        req.target = rawPath + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        StringBuilder path = new StringBuilder();
        for (String segment : rawPath.split("/")) {
            if (!segment.isEmpty()) {
                String decoded = URLDecoder.decode(segment, StandardCharsets.UTF_8);
                req.segments.add(decoded);
                path.append("/").append(decoded);
            }
        }
        req.path = path.length() == 0 ? "/" : path.toString();
        parseForm(uri.getRawQuery(), req.params);

        byte[] body = request.getBody().readByteArray();
        String contentType = req.headers.get("Content-Type") == null ? "" : req.headers.get("Content-Type");
        String type = contentType.toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.params);
        } else if (type.startsWith("application/json") && body.length > 0) {
            req.json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // Top-level plain values count as parameters too, so {"pin": "1234"} reads like the form pin=1234.
            for (Iterator<String> keys = req.json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = req.json.get(key);
                if (!(value instanceof JSONObject) && !(value instanceof JSONArray) && value != JSONObject.NULL) {
                    req.params.computeIfAbsent(key, k -> new ArrayList<>()).add(String.valueOf(value));
                }
            }
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType, req);
        }
        return req;
    }

    /** Adds the pairs of a query string or form body; repeated keys keep every value, in order. */
    static void parseForm(String text, Map<String, List<String>> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART_NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART_FILENAME = Pattern.compile("(?:^|;)\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** Splits a multipart/form-data body: parts with a filename become files, the others parameters. */
    static void parseMultipart(byte[] body, String contentType, Req req) {
        Matcher boundaryMatcher = BOUNDARY.matcher(contentType);
        if (!boundaryMatcher.find()) {
            return;
        }
        String boundary = boundaryMatcher.group(1) != null ? boundaryMatcher.group(1) : boundaryMatcher.group(2);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int end = indexOf(body, nextDelimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (end < 0 || headersEnd < 0 || headersEnd > end) {
                break;
            }
            String partHeaders = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String disposition = "";
            for (String line : partHeaders.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    disposition = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            Matcher name = PART_NAME.matcher(disposition);
            Matcher filename = PART_FILENAME.matcher(disposition);
            byte[] content = Arrays.copyOfRange(body, headersEnd + headerEnd.length, end);
            if (name.find()) {
                if (filename.find()) {
                    Part part = new Part();
                    part.name = name.group(1);
                    part.filename = filename.group(1);
                    part.bytes = content;
                    req.files.add(part);
                } else {
                    req.params.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
                }
            }
            position = end + 2;
        }
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Finds the session of the cookie or the Authentication-token header, and whether it suffices. */
    private void resolveSession(Req req) {
        String cookie = null;
        for (String header : req.headers.values("Cookie")) {
            for (String pair : header.split(";")) {
                String[] keyValue = pair.trim().split("=", 2);
                if (keyValue.length == 2 && keyValue[0].equals("session") && !keyValue[1].isEmpty()) {
                    cookie = keyValue[1];
                }
            }
        }
        String token = req.headers.get("Authentication-token");
        if (token != null && token.isEmpty()) {
            token = null;
        }
        if (cookie == null && token == null) {
            req.authError = "no_session";
            return;
        }
        Session session = cookie == null ? null : sessions.get(cookie);
        if (session == null && token != null) {
            for (Session candidate : sessions.values()) {
                if (candidate.tokens.contains(token)) {
                    session = candidate;
                }
            }
        }
        if (session == null) {
            req.authError = "invalid_session";
            return;
        }
        req.session = session;
        if (pins.containsKey(session.userId) && (token == null || !session.tokens.contains(token))) {
            req.authError = "pin_required";
        }
    }

    private Answer route(Req req) throws Exception {
        List<String> s = req.segments;
        if (req.path.equals("/stub/state") && req.method.equals("GET")) {
            return json(stateJSON());
        }
        if (req.path.equals("/stub/reset") && req.method.equals("POST")) {
            reset();
            log("reset: data file reloaded, sessions, PINs and stored rows forgotten");
            return json(ok());
        }
        if (req.path.equals("/statistieken/user.json") && req.method.equals("GET")) {
            return json(new JSONObject().put("user", req.userId()));
        }
        if (s.size() > 2 && s.get(0).equals("api") && s.get(1).equals("2.1.0") && !req.path.endsWith(".html")) {
            JSONObject answer = api(req, s.subList(2, s.size()));
            return answer == null ? json(404, new JSONObject().put("status", "not_found")) : json(answer);
        }
        return new StubPages(this, req).answer();
    }

    static Answer json(JSONObject object) {
        return json(200, object);
    }

    static Answer json(int status, JSONObject object) {
        return new Answer(status, "application/json; charset=utf-8", object.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Answer html(int status, String title, String body) {
        return new Answer(status, "text/html; charset=utf-8", StubPages.page(title, body).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------------------------------------------------
    // API

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject status(String status) throws Exception {
        return new JSONObject().put("status", status);
    }

    private static JSONObject inputError(String message) throws Exception {
        return new JSONObject().put("status", "invoerfouten").put("message", message);
    }

    private static JSONObject notAuthenticated(Req req) throws Exception {
        return new JSONObject().put("status", "not_authenticated").put("code", req.authError);
    }

    /** The answer of an endpoint under /api/2.1.0/, or null when there is no such endpoint. */
    private JSONObject api(Req req, List<String> e) throws Exception {
        boolean get = req.method.equals("GET");
        boolean post = req.method.equals("POST");
        String first = e.get(0);
        int n = e.size();
        if (first.equals("session") && post) {
            if (n == 1) {
                return login(req);
            }
            switch (e.get(1)) {
                case "set_pin":
                    return setPin(req);
                case "change_pin":
                    return changePin(req);
                case "auth_token":
                    return authToken(req);
                case "change_password":
                    return changePassword(req);
                case "reset_password":
                    return resetPassword(req);
                default:
                    return null;
            }
        }
        if (get && n == 1) {
            switch (first) {
                case "documents":
                    return documents(req);
                case "events":
                    return events(req);
                case "programs":
                    return programs();
                case "news":
                    return news(req);
                case "notifications":
                    return notifications();
                case "contacts":
                    return contacts(req);
                case "organizations":
                    return organizations(req);
                case "locations":
                    return locations();
                case "conversations":
                    return conversations(req);
                case "newsletter_issues":
                    return newsletterIssues();
                case "search":
                    return search(req, "");
                default:
                    return null;
            }
        }
        if (get && n == 3 && first.equals("programs") && e.get(2).equals("schedule")) {
            return schedule(e.get(1));
        }
        if (get && n == 2 && first.equals("contacts") && e.get(1).equals("filters")) {
            return ok().put("filter_definitions", data.getJSONArray("contact_filters"));
        }
        if (get && n == 2 && first.equals("search")) {
            return search(req, e.get(1));
        }
        if (post && n == 4 && first.equals("notifications") && e.get(1).equals("register") && e.get(2).equals("gcm")) {
            return register(req, e.get(3));
        }
        if (post && n == 2 && first.equals("locations") && e.get(1).equals("report_no_results_found")) {
            return report(req);
        }
        if (post && n == 1 && first.equals("conversations")) {
            return startConversation(req);
        }
        if (post && n == 3 && first.equals("conversations") && e.get(2).equals("messages")) {
            return addMessage(req, e.get(1));
        }
        if (post && n == 1 && first.equals("statistics")) {
            return storeStatistics(req);
        }
        return null;
    }

    private String newSessionId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String newToken(Session session) {
        String token = newSessionId();
        session.tokens.add(token);
        return token;
    }

    private JSONObject login(Req req) throws Exception {
        JSONObject credentials = req.json == null ? null : req.json.optJSONObject("user");
        String email = credentials == null ? "" : credentials.optString("email");
        String password = credentials == null ? "" : credentials.optString("password");
        JSONObject user = null;
        for (JSONObject candidate : objects(data, "users")) {
            if (candidate.getString("email").equalsIgnoreCase(email) && candidate.getString("password").equals(password)) {
                user = candidate;
            }
        }
        if (user == null) {
            log("login refused for '" + email + "'");
            return status("error");
        }
        Session session = new Session(user.getInt("id"));
        String sessionId = newSessionId();
        sessions.put(sessionId, session);
        req.answerHeaders.put("Set-Cookie", "session=" + sessionId + "; Max-Age=2592000; Path=/");
        JSONObject answer = ok().put("user_id", session.userId);
        if (pins.containsKey(session.userId)) {
            answer.put("authentication_mode", "pin").put("authentication_token", newToken(session));
        }
        log("login of user " + session.userId + " (" + user.getString("email") + ")" + (pins.containsKey(session.userId) ? " with PIN token" : ""));
        return answer;
    }

    private static boolean validPin(String pin) {
        return pin != null && pin.matches("\\d{4,}");
    }

    private JSONObject setPin(Req req) throws Exception {
        if (req.authError != null) {
            return notAuthenticated(req);
        }
        String pin = req.param("pin");
        if (!validPin(pin)) {
            return inputError("De pincode moet uit minstens 4 cijfers bestaan");
        }
        pins.put(req.session.userId, pin);
        log("PIN set for user " + req.session.userId);
        return ok().put("auth_token", newToken(req.session));
    }

    private JSONObject changePin(Req req) throws Exception {
        if (req.authError != null) {
            return notAuthenticated(req);
        }
        if (!user(req.session.userId).getString("password").equals(req.param("password"))) {
            return status("invalid password");
        }
        String pin = req.param("pin");
        if (!validPin(pin)) {
            return inputError("De pincode moet uit minstens 4 cijfers bestaan");
        }
        pins.put(req.session.userId, pin);
        log("PIN changed for user " + req.session.userId);
        return ok().put("auth_token", newToken(req.session));
    }

    /** Unlocks a session with the PIN: needs only the cookie. */
    private JSONObject authToken(Req req) throws Exception {
        if (req.session == null) {
            return notAuthenticated(req);
        }
        String pin = pins.get(req.session.userId);
        if (pin == null || !pin.equals(req.param("pin"))) {
            return status("invalid pin");
        }
        return ok().put("auth_token", newToken(req.session));
    }

    private static JSONObject checkNewPassword(String password) throws Exception {
        if (password == null || password.isEmpty()) {
            return status("missing password");
        }
        if (password.length() < 6) {
            return inputError("Het nieuwe wachtwoord moet minstens 6 tekens bevatten");
        }
        return null;
    }

    private JSONObject changePassword(Req req) throws Exception {
        if (req.authError != null) {
            return notAuthenticated(req);
        }
        JSONObject user = user(req.session.userId);
        if (!user.getString("password").equals(req.param("old_password"))) {
            return status("invalid password");
        }
        JSONObject refusal = checkNewPassword(req.param("new_password"));
        if (refusal != null) {
            return refusal;
        }
        user.put("password", req.param("new_password"));
        log("password changed for user " + user.getInt("id"));
        return ok();
    }

    private JSONObject resetPassword(Req req) throws Exception {
        JSONObject tokens = data.getJSONObject("password_reset_tokens");
        String token = req.param("reset_password_token");
        if (token == null || !tokens.has(token)) {
            return status("invalid token");
        }
        JSONObject refusal = checkNewPassword(req.param("new_password"));
        if (refusal != null) {
            return refusal;
        }
        JSONObject user = user(tokens.getInt(token));
        user.put("password", req.param("new_password"));
        tokens.remove(token);
        log("password reset for user " + user.getInt("id") + " with token " + token);
        return ok();
    }

    private JSONObject documents(Req req) throws Exception {
        List<String> types = nonEmpty(req.params("document_types"));
        JSONArray documents = new JSONArray();
        for (JSONObject document : objects(data, "documents")) {
            if (types.isEmpty() || types.contains(document.getString("document_type"))) {
                documents.put(documentJSON(document));
            }
        }
        return ok().put("documents", documents);
    }

    private JSONObject events(Req req) throws Exception {
        String group = req.param("event_target_group");
        JSONArray events = new JSONArray();
        for (JSONObject event : objects(data, "events")) {
            if (group == null || group.isEmpty() || strings(event.getJSONArray("target_groups")).contains(group)) {
                events.put(eventJSON(event, req.userId()));
            }
        }
        JSONArray userGroups = new JSONArray().put(new JSONObject().put("value", "").put("title", "Alle doelgroepen"));
        for (JSONObject userGroup : objects(data, "user_groups")) {
            userGroups.put(userGroup);
        }
        return ok().put("events", events).put("user_groups", userGroups);
    }

    private JSONObject programs() throws Exception {
        JSONArray programs = new JSONArray();
        for (JSONObject program : objects(data, "programs")) {
            programs.put(programJSON(program));
        }
        return ok().put("programs", programs);
    }

    private JSONObject schedule(String id) throws Exception {
        JSONObject program = find("programs", parseId(id));
        if (program == null) {
            return status("not_found");
        }
        JSONArray sections = new JSONArray();
        for (JSONObject section : objects(program, "sections")) {
            JSONArray items = new JSONArray();
            for (JSONObject item : objects(section, "items")) {
                items.put(programItemJSON(item));
            }
            sections.put(new JSONObject().put("id", section.getInt("id")).put("title", section.getString("title")).put("items", items));
        }
        return ok().put("program", programJSON(program)).put("sections", sections);
    }

    private JSONObject news(Req req) throws Exception {
        List<String> categories = nonEmpty(req.params("categories"));
        JSONArray news = new JSONArray();
        for (JSONObject item : objects(data, "news_items")) {
            List<String> itemCategories = strings(item.getJSONArray("categories"));
            boolean matches = categories.isEmpty();
            for (String category : categories) {
                matches |= itemCategories.contains(category);
            }
            if (matches) {
                news.put(new JSONObject().put("id", item.getInt("id")).put("title", item.getString("title"))
                        .put("date", item.getString("date")).put("categories", item.getJSONArray("categories")));
            }
        }
        return ok().put("news_items", news);
    }

    private JSONObject notifications() throws Exception {
        JSONArray notifications = new JSONArray();
        for (JSONObject item : objects(data, "push_notifications")) {
            notifications.put(new JSONObject().put("id", item.getInt("id")).put("title", item.getString("title")).put("date", item.getString("date")));
        }
        return ok().put("push_notifications", notifications);
    }

    private JSONObject newsletterIssues() throws Exception {
        JSONArray issues = new JSONArray();
        for (JSONObject issue : objects(data, "newsletter_issues")) {
            issues.put(new JSONObject().put("title", issue.getString("title")).put("date", issue.getString("date"))
                    .put("content_url", "newsletters/" + issue.getInt("id") + ".html"));
        }
        return ok().put("newsletter_issues", issues);
    }

    /** The filters[k]=v parameters. */
    private static Map<String, String> filters(Req req) {
        Map<String, String> filters = new LinkedHashMap<>();
        Pattern filter = Pattern.compile("filters\\[([^\\[\\]]+)\\]");
        for (Map.Entry<String, List<String>> param : req.params.entrySet()) {
            Matcher matcher = filter.matcher(param.getKey());
            if (matcher.matches() && !param.getValue().isEmpty()) {
                filters.put(matcher.group(1), param.getValue().get(param.getValue().size() - 1));
            }
        }
        return filters;
    }

    /** Keyword (title or function, case-insensitive) and field filters, as contacts and organizations use them. */
    private static boolean matches(JSONObject object, String keyword, Map<String, String> filters) {
        if (keyword != null && !keyword.isEmpty()) {
            String k = keyword.toLowerCase();
            if (!object.optString("title").toLowerCase().contains(k) && !object.optString("function").toLowerCase().contains(k)) {
                return false;
            }
        }
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            if (!filter.getValue().equals(object.optString(filter.getKey(), null))) {
                return false;
            }
        }
        return true;
    }

    private JSONObject contacts(Req req) throws Exception {
        Map<String, String> filters = filters(req);
        JSONArray contacts = new JSONArray();
        for (JSONObject contact : objects(data, "contacts")) {
            if (matches(contact, req.param("keyword"), filters)) {
                contacts.put(contactJSON(contact, req.userId()));
            }
        }
        return ok().put("contacts", contacts);
    }

    private JSONObject organizations(Req req) throws Exception {
        Map<String, String> filters = filters(req);
        JSONArray organizations = new JSONArray();
        for (JSONObject organization : objects(data, "organizations")) {
            if (matches(organization, req.param("keyword"), filters)) {
                organizations.put(organizationJSON(organization));
            }
        }
        return ok().put("organizations", organizations);
    }

    private JSONObject locations() throws Exception {
        JSONArray locations = new JSONArray();
        for (JSONObject location : objects(data, "locations")) {
            locations.put(locationJSON(location));
        }
        return ok().put("locations", locations).put("bed_groups", data.getJSONArray("bed_groups"))
                .put("filter_definitions", data.getJSONArray("location_filters"));
    }

    private JSONObject report(Req req) throws Exception {
        TreeMap<Integer, JSONObject> byIndex = new TreeMap<>();
        Pattern filter = Pattern.compile("filters\\[(\\d+)\\]\\[(key|value)\\]");
        for (Map.Entry<String, List<String>> param : req.params.entrySet()) {
            Matcher matcher = filter.matcher(param.getKey());
            if (matcher.matches()) {
                byIndex.computeIfAbsent(Integer.parseInt(matcher.group(1)), i -> new JSONObject())
                        .put(matcher.group(2), param.getValue().get(0));
            }
        }
        JSONArray filters = new JSONArray();
        for (JSONObject f : byIndex.values()) {
            filters.put(f);
        }
        JSONObject row = new JSONObject().put("result_type", req.param("result_type") == null ? "" : req.param("result_type"))
                .put("filters", filters).put("user", req.userId());
        reports.put(row);
        log("report 'no results found': " + row);
        return ok();
    }

    private JSONObject search(Req req, String query) throws Exception {
        String q = query.toLowerCase();
        List<String> types = req.params("content_types[]");
        List<String> documentTypes = nonEmpty(req.params("document_types[]"));
        JSONObject answer = ok();
        if (types.contains("documents")) {
            JSONArray documents = new JSONArray();
            for (JSONObject document : objects(data, "documents")) {
                if (document.getString("title").toLowerCase().contains(q)
                        && (documentTypes.isEmpty() || documentTypes.contains(document.getString("document_type")))) {
                    documents.put(documentJSON(document));
                }
            }
            answer.put("documents", documents);
        }
        if (types.contains("program_items")) {
            JSONArray items = new JSONArray();
            for (JSONObject program : objects(data, "programs")) {
                for (JSONObject section : objects(program, "sections")) {
                    for (JSONObject item : objects(section, "items")) {
                        if (item.getString("title").toLowerCase().contains(q)) {
                            items.put(programItemJSON(item).put("section", new JSONObject().put("id", section.getInt("id"))
                                    .put("title", section.getString("title")).put("program", programJSON(program))));
                        }
                    }
                }
            }
            answer.put("program_items", items);
        }
        if (types.contains("contacts")) {
            JSONArray contacts = new JSONArray();
            for (JSONObject contact : objects(data, "contacts")) {
                if (contact.getString("title").toLowerCase().contains(q)) {
                    contacts.put(contactJSON(contact, req.userId()));
                }
            }
            answer.put("contacts", contacts);
        }
        if (types.contains("organizations")) {
            JSONArray organizations = new JSONArray();
            for (JSONObject organization : objects(data, "organizations")) {
                if (organization.getString("title").toLowerCase().contains(q)) {
                    organizations.put(organizationJSON(organization));
                }
            }
            answer.put("organizations", organizations);
        }
        return answer;
    }

    private JSONObject conversations(Req req) throws Exception {
        if (req.authError != null) {
            return notAuthenticated(req);
        }
        JSONArray conversations = new JSONArray();
        for (JSONObject conversation : objects(data, "conversations")) {
            if (strings(conversation.getJSONArray("user_ids")).contains(String.valueOf(req.userId()))) {
                conversations.put(conversationJSON(conversation, req.userId()));
            }
        }
        return ok().put("conversations", conversations);
    }

    private JSONObject startConversation(Req req) throws Exception {
        if (req.authError != null) {
            return notAuthenticated(req);
        }
        int userId = req.userId();
        if (!user(userId).getBoolean("may_start_conversations")) {
            return status("not_allowed");
        }
        JSONArray userIds = new JSONArray().put(userId);
        for (String id : req.params("conversation[user_ids][]")) {
            int otherId = parseId(id);
            if (otherId != userId && user(otherId) != null && !strings(userIds).contains(String.valueOf(otherId))) {
                userIds.put(otherId);
            }
        }
        if (userIds.length() < 2) {
            return inputError("Kies minstens één andere deelnemer");
        }
        int id = 1;
        for (JSONObject conversation : objects(data, "conversations")) {
            id = Math.max(id, conversation.getInt("id") + 1);
        }
        JSONObject conversation = new JSONObject().put("id", id).put("user_ids", userIds).put("messages", new JSONArray());
        data.getJSONArray("conversations").put(conversation);
        log("conversation " + id + " started by user " + userId + " with users " + userIds);
        return ok().put("conversations", new JSONArray().put(conversationJSON(conversation, userId)));
    }

    private JSONObject addMessage(Req req, String conversationId) throws Exception {
        if (req.authError != null) {
            return notAuthenticated(req);
        }
        JSONObject conversation = find("conversations", parseId(conversationId));
        if (conversation == null) {
            return status("not_found");
        }
        if (!strings(conversation.getJSONArray("user_ids")).contains(String.valueOf(req.userId()))) {
            return status("not_allowed");
        }
        String text = req.param("conversation_message[text]") == null ? "" : req.param("conversation_message[text]");
        JSONArray attachments = new JSONArray();
        StringBuilder names = new StringBuilder();
        for (Part part : req.files) {
            if (part.name.startsWith("conversation_message[attachments]")) {
                int attachmentId = attachmentBytes.size() + 1;
                attachmentBytes.put(attachmentId, part.bytes);
                attachments.put(new JSONObject().put("id", attachmentId).put("filename", part.filename).put("size", part.bytes.length));
                names.append(names.length() == 0 ? "" : ", ").append(part.filename).append(" (").append(part.bytes.length).append(" bytes)");
            }
        }
        if (text.trim().isEmpty() && attachments.length() == 0) {
            return inputError("Het bericht is leeg");
        }
        conversation.getJSONArray("messages").put(new JSONObject().put("author_id", req.userId()).put("text", text).put("attachments", attachments));
        log("message in conversation " + conversation.getInt("id") + " by user " + req.userId() + ": '" + text + "'"
                + (attachments.length() == 0 ? "" : " with " + names));
        return ok();
    }

    private JSONObject storeStatistics(Req req) throws Exception {
        if (req.json == null || req.json.optJSONArray("statistics") == null) {
            return inputError("Geen statistieken ontvangen");
        }
        int user = req.json.optInt("user");
        String deviceType = req.json.optString("device_type");
        for (JSONObject row : objects(req.json, "statistics")) {
            JSONObject stored = new JSONObject(row.toString()).put("user", user).put("device_type", deviceType);
            statistics.put(stored);
            log("statistic stored: " + stored);
        }
        return ok();
    }

    private JSONObject register(Req req, String token) throws Exception {
        int userId = req.param("user_id") == null ? 0 : parseId(req.param("user_id"));
        registrations.put(token, Math.max(userId, 0));
        log("push registration: token " + token + " -> user " + Math.max(userId, 0));
        return ok();
    }

    private JSONObject stateJSON() throws Exception {
        JSONArray conversations = new JSONArray();
        for (JSONObject conversation : objects(data, "conversations")) {
            JSONArray messages = new JSONArray();
            for (JSONObject message : objects(conversation, "messages")) {
                messages.put(new JSONObject(message.toString()).put("author", user(message.getInt("author_id")).getString("name")));
            }
            conversations.put(new JSONObject().put("id", conversation.getInt("id")).put("user_ids", conversation.getJSONArray("user_ids"))
                    .put("messages", messages));
        }
        JSONArray users = new JSONArray();
        JSONObject pinsSet = new JSONObject();
        for (JSONObject user : objects(data, "users")) {
            users.put(new JSONObject().put("id", user.getInt("id")).put("email", user.getString("email"))
                    .put("name", user.getString("name")).put("may_start_conversations", user.getBoolean("may_start_conversations")));
            pinsSet.put(String.valueOf(user.getInt("id")), pins.containsKey(user.getInt("id")));
        }
        return new JSONObject()
                .put("statistics", new JSONArray(statistics.toString()))
                .put("registrations", new JSONObject(registrations.toString()))
                .put("reports", new JSONArray(reports.toString()))
                .put("evaluations", new JSONArray(evaluations.toString()))
                .put("conversations", conversations)
                .put("users", users)
                .put("pins", pinsSet);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Data helpers and the JSON of each kind, shared with StubPages

    static List<JSONObject> objects(JSONObject json, String key) throws Exception {
        List<JSONObject> objects = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    static List<String> strings(JSONArray array) throws Exception {
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(String.valueOf(array.get(i)));
        }
        return strings;
    }

    private static List<String> nonEmpty(List<String> values) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (!value.isEmpty()) {
                result.add(value);
            }
        }
        return result;
    }

    /** The number of "12" or "12.html"; -1 when it is none. */
    static int parseId(String text) {
        try {
            return Integer.parseInt(text.endsWith(".html") ? text.substring(0, text.length() - 5) : text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    JSONObject find(String list, int id) throws Exception {
        for (JSONObject object : objects(data, list)) {
            if (object.getInt("id") == id) {
                return object;
            }
        }
        return null;
    }

    JSONObject user(int id) throws Exception {
        return find("users", id);
    }

    /** The title of a filter value, such as "Noord" for key "regio" and value "noord". */
    String filterTitle(String filterList, String key, String value) throws Exception {
        for (JSONObject definition : objects(data, filterList)) {
            if (definition.getString("key").equals(key)) {
                for (JSONObject option : objects(definition, "values")) {
                    if (option.getString("value").equals(value)) {
                        return option.getString("title");
                    }
                }
            }
        }
        return value;
    }

    JSONObject documentJSON(JSONObject document) throws Exception {
        String url = document.has("file") ? "files/" + document.getString("file") : "documents/" + document.getInt("id") + ".html";
        return new JSONObject().put("id", document.getInt("id")).put("title", document.getString("title"))
                .put("document_type", document.getString("document_type")).put("content_url", url)
                .put("categories", document.getJSONArray("categories"));
    }

    JSONObject eventJSON(JSONObject event, int userId) throws Exception {
        boolean scheduled = !event.isNull("start_date");
        boolean singleDay = !scheduled || event.isNull("end_date")
                || event.getString("start_date").substring(0, 10).equals(event.getString("end_date").substring(0, 10));
        int id = event.getInt("id");
        JSONArray targetGroups = new JSONArray();
        for (String group : strings(event.getJSONArray("target_groups"))) {
            for (JSONObject userGroup : objects(data, "user_groups")) {
                if (userGroup.getString("value").equals(group)) {
                    targetGroups.put(userGroup.getString("title"));
                }
            }
        }
        return new JSONObject().put("id", id).put("title", event.getString("title"))
                .put("thumbnails", new JSONArray().put("files/evenement-" + id + ".png").put("files/evenement-" + id + "@2x.png")
                        .put("files/evenement-" + id + "@3x.png"))
                .put("is_scheduled", scheduled).put("is_single_day", singleDay)
                .put("start_date", scheduled ? event.get("start_date") : JSONObject.NULL)
                .put("end_date", event.isNull("end_date") ? JSONObject.NULL : event.get("end_date"))
                .put("enrolled", isEnrolled(event, userId)).put("orderable", isOrderable(event))
                .put("target_groups", targetGroups).put("content_url", "events/" + id + ".html");
    }

    static boolean isEnrolled(JSONObject event, int userId) throws Exception {
        return userId != 0 && strings(event.getJSONArray("enrolled_user_ids")).contains(String.valueOf(userId));
    }

    /** Places left; an event without a number of places has room for everyone. */
    static boolean isOrderable(JSONObject event) throws Exception {
        return event.isNull("places") || event.getJSONArray("enrolled_user_ids").length() < event.getInt("places");
    }

    static JSONObject programJSON(JSONObject program) throws Exception {
        return new JSONObject().put("id", program.getInt("id")).put("title", program.getString("title"))
                .put("categories", program.getJSONArray("categories"));
    }

    static JSONObject programItemJSON(JSONObject item) throws Exception {
        return new JSONObject().put("id", item.getInt("id")).put("title", item.getString("title"))
                .put("type", item.getString("type")).put("date", item.getString("date"));
    }

    JSONObject contactJSON(JSONObject contact, int userId) throws Exception {
        int contactUserId = contact.getInt("user_id");
        boolean canStart = userId != 0 && user(userId).getBoolean("may_start_conversations")
                && contactUserId != 0 && contactUserId != userId && user(contactUserId) != null;
        return new JSONObject().put("id", contact.getInt("id")).put("user_id", contactUserId)
                .put("title", contact.getString("title")).put("function", contact.optString("function"))
                .put("can_edit", userId != 0 && contactUserId == userId).put("can_start_conversation", canStart)
                .put("categories", contact.getJSONArray("categories"));
    }

    static JSONObject organizationJSON(JSONObject organization) throws Exception {
        return new JSONObject().put("id", organization.getInt("id")).put("title", organization.getString("title"))
                .put("content_url", "organizations/" + organization.getInt("id") + ".html")
                .put("categories", organization.getJSONArray("categories"));
    }

    JSONObject locationJSON(JSONObject location) throws Exception {
        JSONArray attributes = new JSONArray();
        JSONObject values = location.getJSONObject("attributes");
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            attributes.put(new JSONObject().put("key", key).put("value", values.getString(key))
                    .put("title", filterTitle("location_filters", key, values.getString(key))));
        }
        return new JSONObject().put("id", location.getInt("id")).put("name", location.getString("name"))
                .put("latitude", location.getDouble("latitude")).put("longitude", location.getDouble("longitude"))
                .put("content_url", "locations/" + location.getInt("id") + ".html").put("attributes", attributes);
    }

    JSONObject bedGroup(int locationId) throws Exception {
        for (JSONObject bedGroup : objects(data, "bed_groups")) {
            if (bedGroup.getInt("location_id") == locationId) {
                return bedGroup;
            }
        }
        return null;
    }

    /** The title is the names of the participants other than the viewer. */
    JSONObject conversationJSON(JSONObject conversation, int userId) throws Exception {
        StringBuilder title = new StringBuilder();
        for (String id : strings(conversation.getJSONArray("user_ids"))) {
            if (parseId(id) != userId) {
                title.append(title.length() == 0 ? "" : ", ").append(user(parseId(id)).getString("name"));
            }
        }
        JSONArray messages = new JSONArray();
        for (JSONObject message : objects(conversation, "messages")) {
            JSONArray attachments = new JSONArray();
            for (JSONObject attachment : objects(message, "attachments")) {
                attachments.put(new JSONObject().put("filename", attachment.getString("filename")).put("size", attachment.getInt("size")));
            }
            messages.put(new JSONObject().put("author", user(message.getInt("author_id")).getString("name"))
                    .put("text", message.getString("text")).put("attachments", attachments));
        }
        return new JSONObject().put("id", conversation.getInt("id")).put("title", title.toString()).put("messages", messages);
    }
}
