// Stand-in for the maker's content server, which can't be had here. It serves a folder of files:
// version.json and list.json are templates in which {{base}} becomes this server's address, and
// {{md5:path}} and {{size:path}} the MD5 and size of a file in the folder, computed when asked;
// {{md5:list}} is the MD5 of the list as served. The list is sent as {"data": "<list.json>"}.
// GET /counter/<key> answers {"value": <count>}, the count of <key> as it stands (0 for one never
// counted), which counters.txt in the folder seeds (key, count); a POST adds to it (ApiServer).
// Other files are served as they are, with byte ranges, and a folder as its index.html (the notice
// page and the more-apps page).
// It also stands in for the coupon server's web pages under /webview/v1/: a form for a code,
// "register", which checks the code against coupons.txt (code, item id, number of uses) and answers
// with the sscoupon:// redirect that the app's coupon web view handles, and "message", the page
// that tells the result.
// POST /<app id>/subscribe/ stands in for the push server's subscription: it records the form
// that a device sends (see subscriptions()). POST /q.php stands in for the usage log server: it
// keeps each "data" form field that the app's web logger posts (see logs()). The API servers'
// calls go to ApiServer, below.
//
//   java stubs/server/contentserver/ContentServer.java stubs/server/sample 8090
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
    private static final Pattern FIELD = Pattern.compile("\\{\\{(md5|size):([^}]+)\\}\\}");

    private final File root;
    private final HttpServer server;
    private final Map<String, Integer> counters = new HashMap<>();
    private final java.util.List<Map<String, String>> subscriptions = new java.util.ArrayList<>();
    private final java.util.List<String> logs = new java.util.ArrayList<>();
    private final ApiServer api;
    /** The devices that registered each coupon code. */
    private final Map<String, java.util.Set<String>> couponUses = new HashMap<>();

    public ContentServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String line : Files.readAllLines(new File(root, "counters.txt").toPath())) {
            String[] f = line.trim().split("\\s+");
            counters.put(f[0], Integer.parseInt(f[1]));
        }
        api = new ApiServer(root, baseUrl(), counters);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Content server on " + server.baseUrl() + " serving " + server.root);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The subscription forms received so far, each with the app id from its path. */
    public java.util.List<Map<String, String>> subscriptions() {
        synchronized (subscriptions) {
            return new java.util.ArrayList<>(subscriptions);
        }
    }

    /** The log batches received so far, as posted. */
    public java.util.List<String> logs() {
        synchronized (logs) {
            return new java.util.ArrayList<>(logs);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String fill(String template) throws Exception {
        Matcher m = FIELD.matcher(template.replace("{{base}}", baseUrl()));
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            File file = new File(root, m.group(2));
            String value = m.group(1).equals("md5") ? md5(Files.readAllBytes(file.toPath())) : String.valueOf(file.length());
            m.appendReplacement(out, value);
        }
        m.appendTail(out);
        return out.toString();
    }

    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default: out.append(c);
            }
        }
        return out.append('"').toString();
    }

    byte[] list() throws Exception {
        String data = fill(new String(Files.readAllBytes(new File(root, "list.json").toPath()), StandardCharsets.UTF_8));
        return ("{\"data\": " + quote(data) + "}").getBytes(StandardCharsets.UTF_8);
    }

    byte[] version() throws Exception {
        String template = new String(Files.readAllBytes(new File(root, "version.json").toPath()), StandardCharsets.UTF_8);
        return fill(template.replace("{{md5:list}}", md5(list()))).getBytes(StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/app/version/")) {
                send(exchange, 200, "application/json", version());
            } else if (api.handle(exchange, path)) {
                return;
            } else if (path.startsWith("/counter/")) {
                int value;
                synchronized (counters) {
                    value = counters.getOrDefault(path.substring(9), 0);
                }
                send(exchange, 200, "application/json", ("{\"value\": " + value + "}").getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/subscribe/") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                form.put("app_id", path.substring(1, path.length() - 11));
                synchronized (subscriptions) {
                    subscriptions.add(form);
                }
                send(exchange, 200, "application/json", "{\"result\": \"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/q.php") && exchange.getRequestMethod().equals("POST")) {
                String data = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("data");
                synchronized (logs) {
                    logs.add(data);
                }
                send(exchange, data == null ? 400 : 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/webview/v1/")) {
                coupon(exchange, path.substring(12), query(exchange.getRequestURI().getRawQuery()));
            } else if (path.equals("/list")) {
                send(exchange, 200, "application/json", list());
            } else {
                sendFile(exchange, new File(root, path.substring(1)));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String encode(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String page(String body) {
        return "<html><body>" + body + "<p><a href=\"sscoupon://?action=close\">Close</a></p></body></html>";
    }

    private void coupon(HttpExchange exchange, String page, Map<String, String> params) throws Exception {
        String code = params.getOrDefault("coupon_code", "").replaceAll("[\\s-]", "").toUpperCase();
        if (page.equals("message")) {
            Map<String, String> messages = Map.of("success", "The coupon is registered.",
                    "error_invalidcoupon", "This coupon code is not valid.",
                    "error_count0", "This coupon has been used up.",
                    "error_alreadyused", "This coupon is already used on this device.");
            String text = messages.getOrDefault(params.get("status"), "The coupon could not be registered.");
            send(exchange, 200, "text/html", page("<p>" + text + "</p>").getBytes(StandardCharsets.UTF_8));
        } else if (page.equals("register")) {
            String status = "error_invalidcoupon";
            String itemId = "";
            for (String line : Files.readAllLines(new File(root, "coupons.txt").toPath())) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 3 && f[0].equals(code)) {
                    itemId = f[1];
                    synchronized (couponUses) {
                        java.util.Set<String> devices = couponUses.computeIfAbsent(code, c -> new java.util.HashSet<>());
                        String device = params.getOrDefault("device_id", "");
                        status = devices.contains(device) ? "error_alreadyused"
                                : devices.size() >= Integer.parseInt(f[2]) ? "error_count0" : "success";
                        if (status.equals("success")) {
                            devices.add(device);
                        }
                    }
                }
            }
            String next = baseUrl() + "/webview/v1/message?status=" + status;
            exchange.getResponseHeaders().set("Location", "sscoupon://?action=register&status=" + status
                    + "&item_id=" + encode(status.equals("success") ? itemId : "") + "&coupon_code=" + encode(code)
                    + "&next_url=" + encode(next));
            send(exchange, 302, "text/plain", new byte[0]);
        } else {
            String form = "<form action=\"register\"><input name=\"coupon_code\" value=\"" + code + "\">"
                    + "<input type=\"hidden\" name=\"device_id\" value=\"" + params.getOrDefault("device_id", "") + "\">"
                    + "<button>Register</button></form>";
            send(exchange, 200, "text/html", page(form).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            start = Math.min(Long.parseLong(range.substring(6, range.indexOf('-'))), length);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(range == null ? 200 : 206, length - start == 0 ? -1 : length - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}

// Stand-in for the maker's account, event, counter and video API servers, which can't be had here.
// It keeps everything in memory: players with their keys, info and meta; events (events.txt in
// the served folder: id, whether it may be applied more than once, title) with each player's
// apply count; counters; and episode files, which are the served folder's song packages
// (<lang>/<category>/<group_id>_<episode_no>.npk, asked for by uid as ko/books/song_<uid>.npk; the
// folder has no seasons). Register and the connect calls issue a player's keys, one player per
// device or provider account; login answers the keys of the player whose email and password, kept
// by set_info, match, and refuses others. /ip answers the asking client's address, or the ip asked
// for, with its country from ip_countries.txt (address, country), "NOT FOUND" for an address that
// is not there. Paths are those of PlayerApi, EventApi, CounterApi, VideoApi and SSApi (which puts
// "/player" before the player calls).
class ApiServer {
    private static class Player {
        final String publicKey = UUID.randomUUID().toString();
        final String privateKey = UUID.randomUUID().toString();
        String realm;
        String name;
        String email = "";
        String password;
        final Map<String, String> meta = new HashMap<>();
        final Map<String, Integer> applied = new HashMap<>();
    }

    private final File root;
    private final String base;
    private final Map<String, Player> byPrivateKey = new HashMap<>();
    private final Map<String, Player> byPublicKey = new HashMap<>();
    private final Map<String, Player> byDevice = new HashMap<>();
    private final Map<String, Integer> counters;

    ApiServer(File root, String base, Map<String, Integer> counters) {
        this.root = root;
        this.base = base;
        this.counters = counters;
    }

    private static String json(Object... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            out.append(i == 0 ? "" : ", ").append(ContentServer.quote((String) pairs[i])).append(": ")
                    .append(v instanceof String ? ContentServer.quote((String) v) : String.valueOf(v));
        }
        return out.append("}").toString();
    }

    private static String keys(Player p, boolean isNew) {
        return json("success", true, "public_key", p.publicKey, "private_key", p.privateKey, "name", p.name,
                "realm", p.realm, "new", isNew);
    }

    private Player issue(String realm, String account) {
        Player p = byDevice.get(realm + "/" + account);
        if (p == null) {
            p = new Player();
            p.realm = realm;
            p.name = "player" + (byPrivateKey.size() + 1);
            byDevice.put(realm + "/" + account, p);
            byPrivateKey.put(p.privateKey, p);
            byPublicKey.put(p.publicKey, p);
        }
        return p;
    }

    /** Answers an API call, or returns false when the path is not one. */
    synchronized boolean handle(HttpExchange exchange, String path) throws Exception {
        path = path.startsWith("/player/") ? path.substring(7) : path;
        boolean post = exchange.getRequestMethod().equals("POST");
        if (!path.matches("/(register/|login/|connect/\\w+/register/|set_info/|get_info|set_meta/|get_meta|clear_meta/|event/.*|episode/url|ip)")
                && !(post && path.startsWith("/counter/"))) {
            return false;
        }
        Map<String, String> q = ContentServer.query(exchange.getRequestURI().getRawQuery());
        if (post) {
            q.putAll(ContentServer.query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        Player byPrivate = byPrivateKey.get(q.getOrDefault("private_key", ""));
        Player byPublic = byPublicKey.get(q.getOrDefault("public_key", ""));
        String answer;
        if (path.equals("/register/")) {
            boolean isNew = !byDevice.containsKey(q.get("realm") + "/" + q.get("device_id"));
            answer = keys(issue(q.get("realm"), q.get("device_id")), isNew);
        } else if (path.matches("/connect/\\w+/register/")) {
            String user = q.getOrDefault("user_id", q.get("user_uid"));
            boolean isNew = !byDevice.containsKey(q.get("realm") + "/" + path + user);
            answer = keys(issue(q.get("realm"), path + user), isNew);
        } else if (path.equals("/login/")) {
            Player p = null;
            for (Player each : byPrivateKey.values()) {
                if (each.realm.equals(q.get("realm")) && each.email.equals(q.get("email")) && each.password != null
                        && each.password.equals(q.get("password"))) {
                    p = each;
                }
            }
            answer = p == null ? json("success", false, "message", "Wrong email or password.") : keys(p, false);
        } else if (path.equals("/ip")) {
            String ip = q.getOrDefault("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
            String country = "NOT FOUND";
            for (String line : Files.readAllLines(new File(root, "ip_countries.txt").toPath())) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals(ip)) {
                    country = f[1];
                }
            }
            answer = json("ip", ip, "country", country);
        } else if (byPrivate == null && byPublic == null && !path.startsWith("/counter/") && !path.startsWith("/episode/")) {
            answer = null;
        } else if (path.equals("/set_info/") && byPrivate != null) {
            if (q.containsKey("password") && byPrivate.password != null && !byPrivate.password.equals(q.get("old_password"))) {
                answer = json("success", false, "message", "The old password is wrong.");
            } else {
                byPrivate.name = q.getOrDefault("name", byPrivate.name);
                byPrivate.email = q.getOrDefault("email", byPrivate.email);
                byPrivate.password = q.getOrDefault("password", byPrivate.password);
                answer = json("success", true);
            }
        } else if (path.equals("/get_info") && byPublic != null) {
            answer = json("name", byPublic.name, "email", byPublic.email);
        } else if (path.equals("/set_meta/") && byPrivate != null) {
            byPrivate.meta.put(q.get("key"), q.get("value"));
            // The meta under getkey comes back as it is kept (a StringBuilder is written raw).
            String getKey = q.getOrDefault("getkey", q.get("key"));
            answer = json("success", true, "_tag", q.getOrDefault("_tag", ""), getKey,
                    new StringBuilder(byPrivate.meta.getOrDefault(getKey, "null")));
        } else if (path.equals("/get_meta") && byPublic != null) {
            answer = byPublic.meta.getOrDefault(q.get("key"), "null");
        } else if (path.equals("/clear_meta/") && byPrivate != null) {
            byPrivate.meta.remove(q.get("key"));
            answer = json("success", true);
        } else if (path.startsWith("/event/")) {
            answer = event(path, q, byPrivate, byPublic);
        } else if (path.startsWith("/counter/")) {
            int value;
            synchronized (counters) {
                value = counters.merge(path.substring(9), Integer.parseInt(q.get("value")), Integer::sum);
            }
            answer = json("name", path.substring(9), "value", value);
        } else if (path.equals("/episode/url")) {
            String name = q.containsKey("uid") ? "ko/books/song_" + q.get("uid") + ".npk"
                    : q.get("lang") + "/" + q.get("category") + "/" + q.get("group_id") + "_" + q.get("episode_no") + ".npk";
            File file = new File(root, name);
            if (!file.isFile()) {
                ContentServer.send(exchange, 404, "text/plain", "no such episode".getBytes(StandardCharsets.UTF_8));
                return true;
            }
            answer = "{\"episode_files\": [" + json("url", base + "/" + name, "key", "sd", "default", true,
                    "mb_per_min", file.length() / 1048576.0) + "]}";
        } else {
            answer = null;
        }
        int status = answer == null ? 403 : 200;
        ContentServer.send(exchange, status, "application/json",
                (answer == null ? json("success", false, "message", "Invalid key.") : answer).getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private String event(String path, Map<String, String> q, Player byPrivate, Player byPublic) throws Exception {
        List<String> lines = Files.readAllLines(new File(root, "events.txt").toPath());
        if (path.equals("/event/apply/") && byPrivate != null) {
            // The offset is the zone's signed seconds; a form's "+" arrives as "+", a query's as a space.
            Integer.parseInt(q.getOrDefault("tz_offset", "0").trim());
            for (String line : lines) {
                String[] f = line.trim().split("\\s+", 3);
                if (f[0].equals(q.get("event_id"))) {
                    int count = byPrivate.applied.getOrDefault(f[0], 0);
                    if (count > 0 && !Boolean.parseBoolean(f[1])) {
                        return json("success", false, "count", count, "message", "Already applied.");
                    }
                    byPrivate.applied.put(f[0], count + 1);
                    return json("success", true, "count", count + 1);
                }
            }
            return json("success", false, "message", "No such event.");
        } else if (path.matches("/event/check/\\d+/") && byPublic != null) {
            return json("success", true, "count", byPublic.applied.getOrDefault(path.split("/")[3], 0));
        } else if (path.equals("/event/") && byPublic != null) {
            StringBuilder list = new StringBuilder("[");
            for (String line : lines) {
                String[] f = line.trim().split("\\s+", 3);
                list.append(list.length() > 1 ? ", " : "").append(json("event_id", Integer.parseInt(f[0]), "allow_multiple",
                        Boolean.parseBoolean(f[1]), "title", f[2], "applied_count", byPublic.applied.getOrDefault(f[0], 0)));
            }
            return list.append("]").toString();
        }
        return null;
    }
}
