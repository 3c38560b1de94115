// Stand-in for the maker's content server, which can't be had here. It serves a folder of files:
// version.json and list.json are templates in which {{base}} becomes this server's address, and
// {{md5:path}} and {{size:path}} the MD5 and size of a file in the folder, computed when asked;
// {{md5:list}} is the MD5 of the list as served. The list is sent as {"data": "<list.json>"}.
// GET /counter/<key> counts one more view of <key> and answers {"value": <count>}. Other files are
// served as they are, with byte ranges.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
    private static final Pattern FIELD = Pattern.compile("\\{\\{(md5|size):([^}]+)\\}\\}");

    private final File root;
    private final HttpServer server;
    private final Map<String, Integer> counters = new HashMap<>();

    public ContentServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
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

    private static String quote(String text) {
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
            } else if (path.startsWith("/counter/")) {
                int value;
                synchronized (counters) {
                    value = counters.merge(path.substring(9), 1, Integer::sum);
                }
                send(exchange, 200, "application/json", ("{\"value\": " + value + "}").getBytes(StandardCharsets.UTF_8));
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

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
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
