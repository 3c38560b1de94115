// Stand-in for the maker's account, event, counter and video API servers, which can't be had here.
// It keeps everything in memory: players with their keys, info and meta; events (events.txt in
// the served folder: id, whether it may be applied more than once, title) with each player's
// apply count; counters; and episode files, which are the served folder's song packages
// (ko/books/song_<uid>.npk). Sign-in is not rebuilt: register, login and the connect calls just
// issue a player's keys. Paths are those of PlayerApi, EventApi, CounterApi, VideoApi and SSApi
// (which puts "/player" before the player calls).
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
        if (!path.matches("/(register/|login/|connect/\\w+/register/|set_info/|get_info|set_meta/|get_meta|clear_meta/|event/.*|episode/url)")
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
            answer = json("success", true, "_tag", q.getOrDefault("_tag", ""));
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
            File file = new File(root, "ko/books/song_" + q.get("uid") + ".npk");
            if (!file.isFile()) {
                ContentServer.send(exchange, 404, "text/plain", "no such episode".getBytes(StandardCharsets.UTF_8));
                return true;
            }
            answer = "{\"episode_files\": [" + json("url", base + "/ko/books/" + file.getName(), "key", "sd", "default", true,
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
