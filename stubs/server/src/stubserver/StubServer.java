/*
 * STAND-IN for the survey server (https://customer.example/mobiaudit/*.asp) that the app talks to.
 * It is not the real server: one small HTTPS server on the JDK's com.sun.net.httpserver whose
 * answers are all computed from its own state: the users, surveys, protos and resources read from
 * a data folder, plus what it receives (sessions, uploads, declines, unregistrations), kept in
 * memory.
 *
 * System properties:
 *   stub.keystore           PKCS12 key store with the server's key pair (required)
 *   stub.keystore.password  its password (default "changeit")
 *   stub.data               the data folder (default stubs/server/data)
 *   stub.host / stub.port   where to listen (default 127.0.0.1 / 443)
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** Wrong passwords in a row after which an account is blocked. */
    private static final int MAX_FAILED_LOGINS = 5;
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final File dataDir;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Slot> uploadSlots = new ConcurrentHashMap<>();

    /** One account and what the server knows and has received for it. */
    static class User {
        String username;
        String password;
        String firstName;
        String lastName;
        String email;
        String language;
        boolean blocked;
        boolean forcePasswordChange;
        int failedLogins;
        int version = 1;
        List<JsonObject> surveys = new ArrayList<>();
        List<JsonObject> protos = new ArrayList<>();
        List<JsonObject> resources = new ArrayList<>();
        /** Last upload per survey id. */
        Map<String, Upload> uploads = new LinkedHashMap<>();
        Map<String, Attachment> attachments = new LinkedHashMap<>();
        /** Survey id to decline reason. */
        Map<String, String> declines = new LinkedHashMap<>();
        List<String> unregistrations = new ArrayList<>();
        /** The user's quotas (the sections of GetQuotas.asp, definitions under "structures"), or null. */
        JsonObject quotas;
        /** The MSPs (servers) the account works for, as GetMSPs.asp lists them. */
        List<JsonObject> msps = new ArrayList<>();
        /** Survey ids whose certification the web app's page completed. */
        List<String> certified = new ArrayList<>();
        /** Open opportunities (MailboxRow fields, Geography "POINT (lon lat)"), as GetOpportunities.asp lists them. */
        List<JsonObject> opportunities = new ArrayList<>();
        /** Opportunity instance ids the apply page (Proxy.asp applyforopp) received. */
        List<String> applications = new ArrayList<>();
    }

    /** The web app's plain pages (no login needed; the page's calls go through the app's bridge). */
    private static final Map<String, String> PAGES = Map.of("login.asp", "Login", "jobboard.asp", "Job board",
            "certifications.asp", "Certifications", "mypay.asp", "My pay", "myapplications.asp", "My applications");

    static class Upload {
        String surveyId;
        String localId;
        String protoId;
        String stat;
        String answers;
        String received;
    }

    static class Attachment {
        String attachmentId;
        String surveyId;
        String fileName;
        String questionId;
        String type;
        int size;
        String received;
    }

    /** An attachment upload announced through GetAttachmentUploadUrl.asp. */
    static class Slot {
        String username;
        Attachment attachment;
    }

    /** What a request authenticates as: a user, or why not. */
    static class Login {
        User user;
        String failure;
        boolean noCredentials;
    }

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("stub.host", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("stub.port", "443"));
        String keystore = System.getProperty("stub.keystore");
        String password = System.getProperty("stub.keystore.password", "changeit");
        File data = new File(System.getProperty("stub.data", "stubs/server/data"));
        if (keystore == null) {
            System.err.println("Set -Dstub.keystore=<PKCS12 key store> (see stubs/server/setup.sh)");
            System.exit(2);
        }
        StubServer stub = new StubServer(data);
        HttpsServer server = stub.start(host, port, keystore, password);
        System.out.println("Survey server stand-in listening on https://" + host + ":"
                + server.getAddress().getPort() + " with data from " + data.getAbsolutePath());
    }

    public StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        load();
    }

    public HttpsServer start(String host, int port, String keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        return server;
    }

    private void load() throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(new File(dataDir, "users.json").toPath(), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement element : root.getAsJsonArray("users")) {
            JsonObject o = element.getAsJsonObject();
            User u = new User();
            u.username = o.get("username").getAsString();
            u.password = o.get("password").getAsString();
            u.firstName = text(o, "firstName");
            u.lastName = text(o, "lastName");
            u.email = text(o, "email");
            u.language = text(o, "language");
            u.blocked = o.has("blocked") && o.get("blocked").getAsBoolean();
            u.forcePasswordChange = o.has("forcePasswordChange") && o.get("forcePasswordChange").getAsBoolean();
            for (JsonElement e : array(o, "surveys")) {
                u.surveys.add(e.getAsJsonObject());
            }
            for (JsonElement e : array(o, "protos")) {
                u.protos.add(e.getAsJsonObject());
            }
            for (JsonElement e : array(o, "resources")) {
                u.resources.add(e.getAsJsonObject());
            }
            u.quotas = o.has("quotas") ? o.getAsJsonObject("quotas") : null;
            for (JsonElement e : array(o, "msps")) {
                u.msps.add(e.getAsJsonObject());
            }
            for (JsonElement e : array(o, "opportunities")) {
                u.opportunities.add(e.getAsJsonObject());
            }
            users.put(u.username, u);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " user=" + params.get("username"));

        if ("/stub/state".equals(path)) {
            sendJson(exchange, 200, state());
            return;
        }
        // An MSP's server (https://customer.example/msp/<id>) is this one.
        path = path.replaceFirst("^/msp/[^/]+/", "/");
        String name = path.startsWith("/mobiaudit/") ? path.substring("/mobiaudit/".length()) : path;
        if (PAGES.containsKey(name.toLowerCase(Locale.US))) {
            String title = PAGES.get(name.toLowerCase(Locale.US));
            send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + title
                    + "</title></head><body><h1>" + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }

        if ("Proxy.asp".equalsIgnoreCase(name) || "/document.asp".equalsIgnoreCase(name)) {
            aliasPage(exchange, name, params);
            return;
        }

        if ("UploadAttachment.asp".equalsIgnoreCase(name)) {
            uploadAttachment(exchange, params);
            return;
        }

        Login login = authenticate(exchange, params);
        if (login.user == null) {
            if (login.noCredentials) {
                // No credentials and no session: the page-style 401 the app answers with
                // CreateSession.asp and one retry.
                send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject failure = new JsonObject();
            failure.addProperty("authenticationFailure", true);
            failure.addProperty("reason", login.failure);
            if (login.failure.equals("AccountBlocked") && users.get(params.get("username")).forcePasswordChange) {
                failure.addProperty("action", "ForcePasswordChange");
            }
            sendJson(exchange, "GetResource.asp".equalsIgnoreCase(name) ? 403 : 200, failure);
            return;
        }
        User user = login.user;

        switch (name.toLowerCase(Locale.US)) {
            case "getinbox.asp":
                sendJson(exchange, 200, inbox(user));
                break;
            case "createsession.asp":
                createSession(exchange, user);
                break;
            case "uploadsurvey.asp":
                uploadSurvey(exchange, user, params);
                break;
            case "getattachmentuploadurl.asp":
                attachmentSlot(exchange, user, params);
                break;
            case "removesurvey.asp":
                removeSurvey(exchange, user, params);
                break;
            case "getresource.asp":
                resource(exchange, user, params.get("GUID"));
                break;
            case "unregisternotification.asp":
                user.unregistrations.add(params.get("application") + " at " + iso(new Date()));
                sendJson(exchange, 200, status("ok", "unregistered", user.username));
                break;
            case "getquotas.asp":
                sendJson(exchange, 200, quotas(user, params.get("LastSynced")));
                break;
            case "getmsps.asp":
                JsonObject msps = new JsonObject();
                msps.addProperty("IdentityAlias", UUID.nameUUIDFromBytes(("alias:" + user.username)
                        .getBytes(StandardCharsets.UTF_8)).toString());
                msps.add("MSPSs", gson.toJsonTree(user.msps));
                sendJson(exchange, 200, msps);
                break;
            case "completecertification.asp":
                if (findSurvey(user, params.get("SurveyInstanceID")) == null) {
                    sendJson(exchange, 200, status("error", "message", "unknownSurvey"));
                    break;
                }
                user.certified.add(params.get("SurveyInstanceID"));
                user.version++;
                sendJson(exchange, 200, status("ok", "SurveyInstanceID", params.get("SurveyInstanceID")));
                break;
            case "getopportunities.asp":
                sendJson(exchange, 200, opportunities(user, params));
                break;
            case "getsurveyxml.asp":
                surveyXml(exchange, user, params.get("SurveyInstanceID"));
                break;
            default:
                send(exchange, 404, "text/plain", ("No such call: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Credentials from the form win; without them a session cookie from CreateSession.asp counts.
     */
    private Login authenticate(HttpExchange exchange, Map<String, String> params) {
        Login login = new Login();
        String username = params.get("username");
        if (username == null || username.isEmpty()) {
            String session = sessionCookie(exchange);
            if (session != null && sessions.containsKey(session)) {
                login.user = users.get(sessions.get(session));
            } else {
                login.noCredentials = true;
            }
            return login;
        }
        User user = users.get(username);
        if (user == null) {
            login.failure = "WrongCredentials";
        } else if (user.blocked) {
            login.failure = "AccountBlocked";
        } else if (!user.password.equals(params.get("password"))) {
            user.failedLogins++;
            if (user.failedLogins >= MAX_FAILED_LOGINS) {
                user.blocked = true;
            }
            login.failure = "WrongCredentials";
        } else {
            user.failedLogins = 0;
            login.user = user;
        }
        return login;
    }

    // ---------------------------------------------------------------- calls

    /** The Inbox JSON as dao.Inbox reads it. */
    private JsonObject inbox(User user) {
        Date now = new Date();
        JsonObject details = new JsonObject();
        details.addProperty("versionAtSync", user.version);
        details.addProperty("login", user.username);
        details.addProperty("timeZone", "UTC");
        details.addProperty("currentTime", iso(now));
        details.addProperty("fName", user.firstName);
        details.addProperty("lName", user.lastName);
        details.addProperty("email", user.email);
        details.addProperty("language", user.language);
        details.addProperty("quotasSupport", String.valueOf(user.quotas != null));
        details.addProperty("versionCheckResult", "ok");
        details.addProperty("timeDiff", "0");
        JsonObject onboarding = new JsonObject();
        onboarding.addProperty("status", "none");
        onboarding.addProperty("versionAtSync", user.version);
        details.add("onboarding", onboarding);

        JsonArray surveys = new JsonArray();
        List<String> protoIds = new ArrayList<>();
        for (JsonObject stored : user.surveys) {
            String id = stored.get("SurveyInstanceID").getAsString();
            Upload upload = user.uploads.get(id);
            if (user.declines.containsKey(id) || (upload != null && "complete".equals(upload.stat))) {
                continue;
            }
            JsonObject s = new JsonObject();
            for (Map.Entry<String, JsonElement> e : stored.entrySet()) {
                if (!e.getKey().endsWith("InDays")) {
                    s.add(e.getKey(), e.getValue());
                }
            }
            s.addProperty("DueDateUTC", daysFromNow(stored, "dueInDays", now));
            s.addProperty("PlannedDate", daysFromNow(stored, "plannedInDays", now));
            s.addProperty("StartDateUTC", daysFromNow(stored, "startInDays", now));
            s.addProperty("Timestamp", "Due " + day(stored, "dueInDays", now));
            if (user.certified.contains(id)) {
                s.addProperty("CertificationRequired", false);
            }
            if (upload != null) {
                s.addProperty("Stat", upload.stat);
                s.addProperty("LastSaved", upload.received);
            }
            surveys.add(s);
            protoIds.add(stored.get("ProtoSurveyID").getAsString());
        }

        JsonArray protos = new JsonArray();
        for (JsonObject p : user.protos) {
            if (protoIds.contains(p.get("ProtoSurveyID").getAsString())) {
                protos.add(p);
            }
        }

        JsonArray resources = new JsonArray();
        for (JsonObject r : user.resources) {
            File file = resourceFile(r);
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : r.entrySet()) {
                if (!e.getKey().equals("file")) {
                    out.add(e.getKey(), e.getValue());
                }
            }
            out.addProperty("SizeinBytes", file.length());
            out.addProperty("LastModDate", iso(new Date(file.lastModified())));
            out.addProperty("downloadPath", "/mobiaudit/GetResource.asp?GUID=" + r.get("GUID").getAsString());
            if (!out.has("columns")) {
                out.add("columns", new JsonArray());
            }
            resources.add(out);
        }

        JsonObject inbox = new JsonObject();
        inbox.add("GetInboxReponse", details);
        inbox.add("suvey", surveys);
        inbox.add("protos", protos);
        inbox.add("resources", resources);
        inbox.addProperty("quotasSupport", user.quotas != null);
        return inbox;
    }

    /**
     * The QuotasResponse: every section of the user's quotas, and the quota definitions modified
     * after lastSynced (all when it is blank) together with the ids of all of them and the latest
     * modification as the new last_synced. Without quotas, an empty answer.
     */
    private JsonObject quotas(User user, String lastSynced) {
        JsonObject answer = new JsonObject();
        if (user.quotas == null) {
            return answer;
        }
        JsonArray all = new JsonArray();
        JsonArray changed = new JsonArray();
        String latest = lastSynced == null ? "" : lastSynced;
        for (Map.Entry<String, JsonElement> e : user.quotas.entrySet()) {
            if (!e.getKey().equals("structures")) {
                answer.add(e.getKey(), e.getValue());
                continue;
            }
            for (JsonElement d : e.getValue().getAsJsonArray()) {
                String modified = text(d.getAsJsonObject(), "modified");
                all.add(d.getAsJsonObject().get("id"));
                if (lastSynced == null || modified.compareTo(lastSynced) > 0) {
                    changed.add(d);
                }
                latest = modified.compareTo(latest) > 0 ? modified : latest;
            }
        }
        JsonObject structures = new JsonObject();
        structures.add("all_structures", all);
        structures.addProperty("last_synced", latest);
        structures.add("definitions", changed);
        answer.add("quota_structures", structures);
        return answer;
    }

    private void createSession(HttpExchange exchange, User user) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, user.username);
        exchange.getResponseHeaders().add("Set-Cookie", "ASPSESSIONID=" + id + "; Path=/; Secure; HttpOnly");
        sendJson(exchange, 200, status("ok", "sessionId", id));
    }

    private void uploadSurvey(HttpExchange exchange, User user, Map<String, String> params) throws IOException {
        String id = params.get("SurveyInstanceID");
        if (findSurvey(user, id) == null) {
            sendJson(exchange, 200, status("error", "message", "unknownSurvey"));
            return;
        }
        String answers = params.get("Answers");
        if (answers == null || answers.isEmpty()) {
            sendJson(exchange, 200, status("error", "message", "emptyAnswers"));
            return;
        }
        // A template stays in the inbox; each instance made from it is kept under its local id.
        JsonObject stored = findSurvey(user, id);
        boolean template = stored.has("IsTemplate") && stored.get("IsTemplate").getAsBoolean();
        String key = template && params.get("LocalID") != null ? params.get("LocalID") : id;
        Upload upload = new Upload();
        upload.surveyId = id;
        upload.localId = params.get("LocalID");
        upload.protoId = params.get("ProtoSurveyID");
        upload.stat = params.get("Stat") == null ? "" : params.get("Stat");
        upload.answers = answers;
        upload.received = iso(new Date());
        user.uploads.put(key, upload);
        user.version++;
        JsonObject answer = status("ok", "SurveyInstanceID", id);
        answer.addProperty("Stat", upload.stat);
        sendJson(exchange, 200, answer);
    }

    private void attachmentSlot(HttpExchange exchange, User user, Map<String, String> params) throws IOException {
        String id = params.get("SurveyInstanceID");
        if (findSurvey(user, id) == null) {
            sendJson(exchange, 200, status("error", "message", "unknownSurvey"));
            return;
        }
        Slot slot = new Slot();
        slot.username = user.username;
        slot.attachment = new Attachment();
        slot.attachment.surveyId = id;
        slot.attachment.attachmentId = params.get("AttachmentID") != null ? params.get("AttachmentID")
                : UUID.randomUUID().toString();
        slot.attachment.fileName = params.get("FileName");
        slot.attachment.questionId = params.get("ProtoQuestionID");
        slot.attachment.type = params.get("Type");
        String token = UUID.randomUUID().toString();
        uploadSlots.put(token, slot);

        String host = exchange.getRequestHeaders().getFirst("Host");
        JsonObject answer = status("ok", "uploadUrl", "https://" + host + "/mobiaudit/UploadAttachment.asp");
        JsonObject form = new JsonObject();
        form.addProperty("token", token);
        answer.add("formData", form);
        sendJson(exchange, 200, answer);
    }

    /** Takes the base64 "data" of a slot announced before; the token stands for the login. */
    private void uploadAttachment(HttpExchange exchange, Map<String, String> params) throws IOException {
        Slot slot = params.get("token") == null ? null : uploadSlots.remove(params.get("token"));
        if (slot == null) {
            sendJson(exchange, 200, status("error", "message", "unknownToken"));
            return;
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(params.get("data") == null ? "" : params.get("data"));
        } catch (IllegalArgumentException e) {
            sendJson(exchange, 200, status("error", "message", "badData"));
            return;
        }
        if (data.length == 0) {
            sendJson(exchange, 200, status("error", "message", "emptyFile"));
            return;
        }
        User user = users.get(slot.username);
        slot.attachment.size = data.length;
        slot.attachment.received = iso(new Date());
        user.attachments.put(slot.attachment.attachmentId, slot.attachment);
        user.version++;
        JsonObject answer = status("ok", "AttachmentID", slot.attachment.attachmentId);
        sendJson(exchange, 200, answer);
    }

    private void removeSurvey(HttpExchange exchange, User user, Map<String, String> params) throws IOException {
        String id = params.get("SurveyInstanceID");
        JsonObject stored = findSurvey(user, id);
        if (stored == null) {
            sendJson(exchange, 200, status("error", "message", "unknownSurvey"));
            return;
        }
        Upload upload = user.uploads.get(id);
        if (upload != null && "complete".equals(upload.stat)) {
            // A completed survey is no longer open: the app only drops its own copy.
            sendJson(exchange, 200, status("ok", "SurveyInstanceID", id));
            return;
        }
        if (stored.has("IsNotDecline") && "1".equals(stored.get("IsNotDecline").getAsString())) {
            sendJson(exchange, 200, status("error", "message", "notDeclinable"));
            return;
        }
        user.declines.put(id, params.get("reason") == null ? "" : params.get("reason"));
        user.version++;
        sendJson(exchange, 200, status("ok", "SurveyInstanceID", id));
    }

    private void resource(HttpExchange exchange, User user, String guid) throws IOException {
        for (JsonObject r : user.resources) {
            if (r.get("GUID").getAsString().equals(guid)) {
                File file = resourceFile(r);
                send(exchange, 200, text(r, "ContentType"), Files.readAllBytes(file.toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", ("No resource " + guid).getBytes(StandardCharsets.UTF_8));
    }

    private void surveyXml(HttpExchange exchange, User user, String id) throws IOException {
        JsonObject s = findSurvey(user, id);
        if (s == null) {
            s = opportunitySummary(user, id);
        }
        if (s == null) {
            send(exchange, 404, "text/plain", ("No survey " + id).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Upload upload = user.uploads.get(id);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<survey id=\"").append(xmlText(id)).append("\" proto=\"").append(xmlText(text(s, "ProtoSurveyID")))
                .append("\">\n");
        xml.append("  <name>").append(xmlText(text(s, "Name"))).append("</name>\n");
        xml.append("  <client>").append(xmlText(text(s, "ClientName"))).append("</client>\n");
        xml.append("  <location id=\"").append(xmlText(text(s, "LocationID"))).append("\">")
                .append(xmlText(text(s, "Location"))).append(", ").append(xmlText(text(s, "City"))).append("</location>\n");
        xml.append("  <status>").append(user.declines.containsKey(id) ? "declined"
                : upload == null ? "open" : xmlText(upload.stat)).append("</status>\n");
        if (upload != null) {
            xml.append("  <received>").append(upload.received).append("</received>\n");
            xml.append("  <answers>").append(xmlText(upload.answers)).append("</answers>\n");
        }
        xml.append("</survey>\n");
        send(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The opportunities within 75 miles of lat/lon, nearest first, as a DataSetJSON. */
    private JsonObject opportunities(User user, Map<String, String> params) {
        double lat = Double.parseDouble(params.get("lat"));
        double lon = Double.parseDouble(params.get("lon"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : user.opportunities) {
            String[] point = text(o, "Geography").replaceAll("[^-0-9. ]", "").trim().split(" +");
            double miles = miles(lat, lon, Double.parseDouble(point[1]), Double.parseDouble(point[0]));
            if (miles <= 75) {
                JsonObject row = o.deepCopy();
                row.addProperty("DistanceInMiles", String.format(Locale.US, "%.2f", miles));
                row.addProperty("DistanceUnit", "mi");
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Double.compare(Double.parseDouble(text(a, "DistanceInMiles")), Double.parseDouble(text(b, "DistanceInMiles"))));
        JsonObject dataset = new JsonObject();
        dataset.add("data", gson.toJsonTree(rows));
        JsonObject root = new JsonObject();
        root.add("dataset", dataset);
        return root;
    }

    /** Great-circle distance in miles. */
    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** An opportunity as the survey summary (GetSurveyXML.asp) describes it, or null. */
    private static JsonObject opportunitySummary(User user, String id) {
        for (JsonObject o : user.opportunities) {
            if (text(o, "SurveyInstanceID").equals(id)) {
                JsonObject s = new JsonObject();
                s.addProperty("ProtoSurveyID", text(o, "ProtoSurveyID"));
                s.addProperty("Name", text(o, "Title"));
                s.addProperty("ClientName", text(o, "ClientName"));
                s.addProperty("Location", text(o, "MystLocationName"));
                s.addProperty("City", text(o, "MystLocationCity"));
                return s;
            }
        }
        return null;
    }

    /**
     * The pages the app's WebViews open with an identity alias (GetMSPs.asp) instead of a login:
     * the apply page (Proxy.asp?proxyCommand=applyforopp), which records the application and tells
     * the app through MobiAuditApply, and document.asp's back check, quota report and self assign.
     */
    private void aliasPage(HttpExchange exchange, String name, Map<String, String> params) throws IOException {
        String alias = params.containsKey("IdentityAlias") ? params.get("IdentityAlias") : params.get("identityAlias");
        User user = null;
        for (User u : users.values()) {
            if (UUID.nameUUIDFromBytes(("alias:" + u.username).getBytes(StandardCharsets.UTF_8)).toString().equals(alias)) {
                user = u;
            }
        }
        if (user == null) {
            send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String title;
        String script;
        if ("Proxy.asp".equalsIgnoreCase(name)) {
            String id = params.get("InstanceID");
            title = "Apply";
            if (opportunitySummary(user, id) == null) {
                script = "MobiAuditApply.fail('{\"message\":\"Unknown opportunity\"}');";
            } else if (user.applications.contains(id)) {
                script = "MobiAuditApply.fail('{\"message\":\"Already applied\"}');";
            } else {
                user.applications.add(id);
                script = "MobiAuditApply.success();";
            }
        } else {
            title = "12380".equals(params.get("id")) ? "Back check"
                    : "quota.structure.edit".equals(params.get("alias")) ? "Quota report" : "Self assign";
            script = "";
        }
        send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1><button onclick=\"BackCheck.close()\">Close</button><script>" + script
                + "</script></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Assigns the user a survey (fields as in the data folder), as the office does between two syncs. */
    public synchronized void assignSurvey(String username, JsonObject survey) {
        users.get(username).surveys.add(survey);
    }

    /** What the server has received, for checks by tests: GET /stub/state. */
    private JsonObject state() {
        JsonObject root = new JsonObject();
        for (User user : users.values()) {
            JsonObject u = new JsonObject();
            u.addProperty("blocked", user.blocked);
            u.addProperty("failedLogins", user.failedLogins);
            u.addProperty("version", user.version);
            u.add("uploads", gson.toJsonTree(user.uploads));
            u.add("attachments", gson.toJsonTree(user.attachments));
            u.add("declines", gson.toJsonTree(user.declines));
            u.add("unregistrations", gson.toJsonTree(user.unregistrations));
            u.add("certified", gson.toJsonTree(user.certified));
            u.add("applications", gson.toJsonTree(user.applications));
            int sessionCount = 0;
            for (String name : sessions.values()) {
                if (name.equals(user.username)) {
                    sessionCount++;
                }
            }
            u.addProperty("sessions", sessionCount);
            root.add(user.username, u);
        }
        return root;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject findSurvey(User user, String id) {
        if (id == null) {
            return null;
        }
        for (JsonObject s : user.surveys) {
            if (id.equals(s.get("SurveyInstanceID").getAsString())) {
                return s;
            }
        }
        return null;
    }

    private File resourceFile(JsonObject r) {
        return new File(new File(dataDir, "resources"), r.get("file").getAsString());
    }

    private static JsonObject status(String status, String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty(key, value);
        return o;
    }

    private static String daysFromNow(JsonObject o, String key, Date now) {
        return o.has(key) ? iso(new Date(now.getTime() + o.get(key).getAsLong() * DAY)) : null;
    }

    private static String day(JsonObject o, String key, Date now) {
        if (!o.has(key)) {
            return "";
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(now.getTime() + o.get(key).getAsLong() * DAY));
    }

    private static String iso(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String xmlText(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String sessionCookie(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("ASPSESSIONID")) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private void sendJson(HttpExchange exchange, int code, JsonObject body) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
