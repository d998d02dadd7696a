/*
 * Stand-in for the reporting server the app talks to (sign-in, form definitions, report uploads,
 * inspection templates, mail receivers, site checks). Written from the app's callers; the protocol
 * is in stubs/server/PROTOCOL.md. A plain JDK HTTP server bound to 127.0.0.1: it keeps what is
 * posted in memory (uploaded files in a temp folder) and answers from that state and from the
 * data files in stubs/server/data.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class ReportingServer {

    /** One uploaded file with the text parts that came with it. */
    public static class Upload {
        public final String report;
        public final String id;
        public final String fieldName;
        public final String fileName;
        public final Map<String, String> params;
        public final Path file;

        Upload(String fieldName, String fileName, Map<String, String> params, Path file) {
            this.report = params.get("report");
            this.id = params.get("id");
            this.fieldName = fieldName;
            this.fileName = fileName;
            this.params = Collections.unmodifiableMap(params);
            this.file = file;
        }
    }

    /** A site check (one person at one site) and its check-in/check-out rows, newest row first. */
    public static class SiteCheck {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final String appUser;
        public final String uid;
        public final List<InOut> inouts = new ArrayList<>();

        SiteCheck(String uid, String appUser) {
            this.uid = uid;
            this.appUser = appUser;
        }

        public String id() {
            return fields.get("id");
        }

        public String status() {
            return fields.get("status");
        }
    }

    public static class InOut {
        public String id;
        public String checkIn;
        public String checkOut;
        public String status;
    }

    private static final String[] CHECK_FIELDS = {"project_reference", "construction_site", "builder", "name",
            "birthdate", "cardnumber", "employer", "organization_number"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path dataDir;
    private final Path uploadDir;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private Clock clock = Clock.systemDefaultZone();

    private final List<String> requests = new ArrayList<>();
    private final List<Map<String, String>> logins = new ArrayList<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<String> iaJsons = new ArrayList<>();
    private final List<String> iaLswJsons = new ArrayList<>();
    private final List<SiteCheck> checks = new ArrayList<>();
    private int nextReportId = 5001;
    private int nextIaId = 7001;
    private int nextCheckId = 9001;
    private int nextInOutId = 1;

    private ReportingServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.uploadDir = Files.createTempDirectory("reporting-server-uploads");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the given port (0 = a free one), serving the data files in stubs/server/data. */
    public static ReportingServer start(int port) throws IOException {
        return start(port, findDataDir());
    }

    public static ReportingServer start(int port, Path dataDir) throws IOException {
        return new ReportingServer(port, dataDir);
    }

    private static Path findDataDir() {
        String prop = System.getProperty("reportingserver.data");
        if (prop != null) {
            return Paths.get(prop);
        }
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null) {
            Path candidate = dir.resolve("stubs/server/data");
            if (Files.isDirectory(candidate)) {
                return candidate;
            }
            dir = dir.getParent();
        }
        return Paths.get("stubs/server/data");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ReportingServer s = start(port);
        System.out.println(s.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try (Stream<Path> files = Files.walk(uploadDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** The server clock for check-in/out times (tests may fix it). */
    public synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    // ---- read access to what reached the server ----

    /** Every request as "path?query", in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Decoded form fields of every login attempt. */
    public synchronized List<Map<String, String>> logins() {
        return new ArrayList<>(logins);
    }

    /** Decoded form fields of every stored report (report/api/add), with the given "id" added. */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** Raw JSON bodies stored by do=add_ia, in order. */
    public synchronized List<String> iaJsons() {
        return new ArrayList<>(iaJsons);
    }

    public synchronized List<String> iaLswJsons() {
        return new ArrayList<>(iaLswJsons);
    }

    public synchronized List<SiteCheck> checks() {
        return new ArrayList<>(checks);
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, String> query = parseForm(rawQuery == null ? "" : rawQuery);
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                requests.add(path + (rawQuery == null ? "" : "?" + rawQuery));
            }
            if (path.equals("/backend.php")) {
                backend(ex, query.getOrDefault("r", ""), query, body);
            } else if (path.equals("/sja/api/index.php")) {
                sjaApi(ex, query.getOrDefault("do", ""), query, body);
            } else {
                error(ex, 404, "404", "unknown path " + path);
            }
        } catch (Exception e) {
            error(ex, 500, "500", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void backend(HttpExchange ex, String route, Map<String, String> query, byte[] body) throws IOException {
        switch (route) {
            case "report/api/login":
                login(ex, parseForm(text(body)));
                break;
            case "report/api/infotext":
                send(ex, 200, "text/html; charset=UTF-8", readData("infotext.html"));
                break;
            case "report/api/readTypes":
                sendJson(ex, 200, readJsonData("forms.json"));
                break;
            case "report/api/readField":
                readField(ex, query.getOrDefault("id", ""));
                break;
            case "report/api/readIaTypes":
                sendJson(ex, 200, flattenTemplates(readJsonData("ia_templates.json").getAsJsonArray()));
                break;
            case "report/api/readIaCategories":
                sendJson(ex, 200, readJsonData("ia_templates.json"));
                break;
            case "report/api/readIaLswTypes":
                sendJson(ex, 200, flattenTemplates(readJsonData("ia_lsw_templates.json").getAsJsonArray()));
                break;
            case "report/api/readIaLswCategories":
                sendJson(ex, 200, readJsonData("ia_lsw_templates.json"));
                break;
            case "report/api/add":
                addReport(ex, parseForm(text(body)));
                break;
            case "report/api/upload":
                upload(ex, body);
                break;
            default:
                error(ex, 404, "404", "unknown r=" + route);
        }
    }

    private void sjaApi(HttpExchange ex, String action, Map<String, String> query, byte[] body) throws IOException {
        switch (action) {
            case "get_emails":
                getEmails(ex, query.getOrDefault("send_type", ""));
                break;
            case "add_ia":
                addIa(ex, text(body), false);
                break;
            case "add_ia_lsw":
                addIa(ex, text(body), true);
                break;
            case "get_checks":
                getChecks(ex, merge(query, parseForm(text(body))));
                break;
            case "check_in":
                checkIn(ex, merge(query, parseForm(text(body))));
                break;
            case "check_out":
                checkOut(ex, merge(query, parseForm(text(body))));
                break;
            case "delete_check":
                deleteCheck(ex, merge(query, parseForm(text(body))));
                break;
            default:
                error(ex, 404, "404", "unknown do=" + action);
        }
    }

    // ---- endpoints ----

    private void login(HttpExchange ex, Map<String, String> form) throws IOException {
        synchronized (this) {
            logins.add(form);
        }
        String user = form.getOrDefault("app_user", "");
        String password = form.getOrDefault("app_password", "").toLowerCase();
        for (JsonElement e : readJsonData("accounts.json").getAsJsonArray()) {
            JsonObject account = e.getAsJsonObject();
            if (account.get("app_user").getAsString().equals(user)
                    && account.get("password_md5").getAsString().equals(password)) {
                JsonObject answer = new JsonObject();
                answer.addProperty("ret", "ok");
                answer.addProperty("code", "0");
                answer.addProperty("uid", account.get("uid").getAsString());
                answer.addProperty("subuid", account.get("subuid").getAsString());
                answer.addProperty("full_name", account.get("full_name").getAsString());
                answer.add("member", account.get("member"));
                sendJson(ex, 200, answer);
                return;
            }
        }
        error(ex, 200, "1", "wrong user name or password");
    }

    private void readField(HttpExchange ex, String id) throws IOException {
        for (JsonElement sheet : readJsonData("forms.json").getAsJsonArray()) {
            for (JsonElement field : sheet.getAsJsonObject().getAsJsonArray("fields")) {
                if (id.equals(field.getAsJsonObject().get("id").getAsString())) {
                    sendJson(ex, 200, field);
                    return;
                }
            }
        }
        sendJson(ex, 200, new JsonObject());
    }

    private static JsonArray flattenTemplates(JsonArray categories) {
        JsonArray types = new JsonArray();
        for (JsonElement category : categories) {
            types.addAll(category.getAsJsonObject().getAsJsonArray("iaTypes"));
        }
        return types;
    }

    private void addReport(HttpExchange ex, Map<String, String> form) throws IOException {
        if (!form.containsKey("HrReport[type_id]")) {
            error(ex, 400, "2", "HrReport[type_id] missing");
            return;
        }
        String id;
        synchronized (this) {
            id = String.valueOf(nextReportId++);
            form.put("id", id);
            reports.add(form);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        sendJson(ex, 200, answer);
    }

    private void upload(HttpExchange ex, byte[] body) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType == null ? null : headerParam(contentType, "boundary");
        if (boundary == null) {
            error(ex, 400, "2", "multipart/form-data with a boundary expected");
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        String fieldName = null;
        String fileName = null;
        byte[] content = null;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int dataStart = headerEnd + 4;
            if (headerEnd < 0 || headerEnd > end) {
                headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                dataStart = headerEnd + 2;
            }
            if (headerEnd >= 0 && headerEnd <= end) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                String disposition = null;
                for (String line : headers.split("\r?\n")) {
                    if (line.toLowerCase().startsWith("content-disposition:")) {
                        disposition = line;
                    }
                }
                String name = disposition == null ? null : headerParam(disposition, "name");
                String file = disposition == null ? null : headerParam(disposition, "filename");
                byte[] data = java.util.Arrays.copyOfRange(body, Math.min(dataStart, end), end);
                if (file != null) {
                    fieldName = name;
                    fileName = file;
                    content = data;
                } else if (name != null) {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        if (content == null || fileName == null || fileName.isEmpty()) {
            error(ex, 400, "2", "no file part");
            return;
        }
        if (isEmpty(params.get("report")) || isEmpty(params.get("id"))) {
            error(ex, 400, "2", "report and id expected");
            return;
        }
        String safeName = Paths.get(fileName.replace('\\', '/')).getFileName().toString();
        Path dir = uploadDir.resolve(safe(params.get("report"))).resolve(safe(params.get("id")));
        Files.createDirectories(dir);
        Path stored = dir.resolve(safeName);
        Files.write(stored, content);
        synchronized (this) {
            uploads.add(new Upload(fieldName, safeName, params, stored));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("ret", "ok");
        answer.addProperty("file", safeName);
        sendJson(ex, 200, answer);
    }

    private void getEmails(HttpExchange ex, String sendType) throws IOException {
        JsonArray answer = new JsonArray();
        for (JsonElement e : readJsonData("receivers.json").getAsJsonArray()) {
            JsonObject receiver = e.getAsJsonObject();
            if (receiver.get("send_type").getAsString().equals(sendType)) {
                JsonObject mail = new JsonObject();
                for (String key : new String[]{"email", "setting_id", "full_name", "modules", "report_type"}) {
                    mail.add(key, receiver.get(key));
                }
                answer.add(mail);
            }
        }
        sendJson(ex, 200, answer);
    }

    private void addIa(HttpExchange ex, String body, boolean lsw) throws IOException {
        JsonElement json = parseStrict(body);
        if (json == null || !json.isJsonObject()) {
            error(ex, 400, "2", "body is not a JSON object");
            return;
        }
        int id;
        synchronized (this) {
            id = nextIaId++;
            (lsw ? iaLswJsons : iaJsons).add(body);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        sendJson(ex, 200, answer);
    }

    private synchronized void getChecks(HttpExchange ex, Map<String, String> form) throws IOException {
        autoCheckOut();
        String user = form.getOrDefault("app_user", "");
        String uid = form.getOrDefault("uid", "");
        JsonArray answer = new JsonArray();
        for (int i = checks.size() - 1; i >= 0; i--) {
            SiteCheck check = checks.get(i);
            if ((uid.isEmpty() || uid.equals(check.uid)) && (user.isEmpty() || user.equals(check.appUser))) {
                JsonObject item = new JsonObject();
                JsonObject head = new JsonObject();
                check.fields.forEach(head::addProperty);
                item.add("check", head);
                JsonArray rows = new JsonArray();
                for (InOut row : check.inouts) {
                    JsonObject r = new JsonObject();
                    r.addProperty("id", row.id);
                    r.addProperty("check_in", row.checkIn);
                    r.addProperty("check_out", row.checkOut);
                    r.addProperty("inout_status", row.status);
                    rows.add(r);
                }
                item.add("inouts", rows);
                answer.add(item);
            }
        }
        sendJson(ex, 200, answer);
    }

    private synchronized void checkIn(HttpExchange ex, Map<String, String> form) throws IOException {
        autoCheckOut();
        SiteCheck check;
        String checkId = form.getOrDefault("check_id", "");
        if (checkId.isEmpty()) {
            check = new SiteCheck(form.getOrDefault("uid", ""), form.getOrDefault("app_user", ""));
            check.fields.put("id", String.valueOf(nextCheckId++));
            for (String key : CHECK_FIELDS) {
                check.fields.put(key, form.getOrDefault(key, ""));
            }
            check.fields.put("status", "out");
            checks.add(check);
        } else {
            check = findCheck(checkId);
            if (check == null) {
                error(ex, 404, "3", "unknown check " + checkId);
                return;
            }
            if (openRow(check) != null) {
                error(ex, 409, "4", "already checked in");
                return;
            }
        }
        InOut row = new InOut();
        row.id = String.valueOf(nextInOutId++);
        row.checkIn = String.valueOf(clock.millis());
        row.status = "in";
        check.inouts.add(0, row);
        check.fields.put("status", "in");
        sendJson(ex, 200, checkReturn(check, row));
    }

    private synchronized void checkOut(HttpExchange ex, Map<String, String> form) throws IOException {
        autoCheckOut();
        SiteCheck check = findCheck(form.getOrDefault("check_id", ""));
        if (check == null) {
            error(ex, 404, "3", "unknown check " + form.get("check_id"));
            return;
        }
        String inoutId = form.getOrDefault("inout_id", "");
        InOut row = inoutId.isEmpty() ? openRow(check) : findRow(check, inoutId);
        if (row == null) {
            error(ex, 404, "3", "no such check-in row");
            return;
        }
        if (row.checkOut != null) {
            error(ex, 409, "4", "already checked out");
            return;
        }
        row.checkOut = String.valueOf(clock.millis());
        row.status = "out";
        updateStatus(check);
        sendJson(ex, 200, checkReturn(check, row));
    }

    private synchronized void deleteCheck(HttpExchange ex, Map<String, String> form) throws IOException {
        SiteCheck check = findCheck(form.getOrDefault("check_id", ""));
        InOut row = check == null ? null : findRow(check, form.getOrDefault("inout_id", ""));
        if (row == null) {
            error(ex, 404, "3", "no such check-in row");
            return;
        }
        check.inouts.remove(row);
        updateStatus(check);
        sendJson(ex, 200, checkReturn(check, row));
    }

    // ---- check helpers ----

    private SiteCheck findCheck(String id) {
        for (SiteCheck check : checks) {
            if (check.id().equals(id)) {
                return check;
            }
        }
        return null;
    }

    private static InOut findRow(SiteCheck check, String id) {
        for (InOut row : check.inouts) {
            if (row.id.equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static InOut openRow(SiteCheck check) {
        for (InOut row : check.inouts) {
            if (row.checkOut == null) {
                return row;
            }
        }
        return null;
    }

    private static void updateStatus(SiteCheck check) {
        String status = "out";
        if (openRow(check) != null) {
            status = "in";
        } else if (!check.inouts.isEmpty() && "out_auto".equals(check.inouts.get(0).status)) {
            status = "out_auto";
        }
        check.fields.put("status", status);
    }

    /** Rows still open from an earlier day are closed at the end of their check-in day. */
    private void autoCheckOut() {
        ZoneId zone = clock.getZone();
        LocalDate today = LocalDate.now(clock);
        for (SiteCheck check : checks) {
            boolean changed = false;
            for (InOut row : check.inouts) {
                if (row.checkOut != null) {
                    continue;
                }
                LocalDate day = Instant.ofEpochMilli(Long.parseLong(row.checkIn)).atZone(zone).toLocalDate();
                if (day.isBefore(today)) {
                    row.checkOut = String.valueOf(day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1000);
                    row.status = "out_auto";
                    changed = true;
                }
            }
            if (changed) {
                updateStatus(check);
            }
        }
    }

    private static JsonObject checkReturn(SiteCheck check, InOut row) {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", check.id());
        answer.addProperty("inout_id", row.id);
        answer.addProperty("check_in", row.checkIn);
        answer.addProperty("check_out", row.checkOut);
        return answer;
    }

    // ---- helpers ----

    private String readData(String name) throws IOException {
        return new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8);
    }

    private JsonElement readJsonData(String name) throws IOException {
        return JsonParser.parseString(readData(name));
    }

    /** Strict JSON parse of a whole body; null when it is not valid JSON. */
    private JsonElement parseStrict(String text) {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setLenient(false);
            JsonElement element = gson.getAdapter(JsonElement.class).read(reader);
            return reader.peek() == JsonToken.END_DOCUMENT ? element : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses a query string or an x-www-form-urlencoded body. Values are URL-decoded when they
     * decode cleanly and kept as sent otherwise, because some callers do not encode them.
     */
    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(decode(name), decode(value));
        }
        return form;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Map<String, String> merge(Map<String, String> query, Map<String, String> form) {
        Map<String, String> all = new LinkedHashMap<>(query);
        all.putAll(form);
        return all;
    }

    private static String headerParam(String header, String name) {
        for (String part : header.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static int skipLineEnd(byte[] data, int pos) {
        if (pos < data.length && data[pos] == '\r') {
            pos++;
        }
        if (pos < data.length && data[pos] == '\n') {
            pos++;
        }
        return pos;
    }

    private static String safe(String s) {
        return s.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", gson.toJson(json));
    }

    private void error(HttpExchange ex, int status, String code, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("ret", "error");
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        sendJson(ex, status, answer);
    }

    private static void send(HttpExchange ex, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
