/*
 * Runs a minimal HTTP/1.1 server on 127.0.0.1. The constructor binds the socket and starts a
 * daemon accept thread, which calls onReady once and then gives each connection its own thread.
 * serve reads the request line and headers and picks a zip entry or a plain file under root. send
 * works out the byte range, and respond writes the headers and streams the body. Every reply says
 * Connection: close, so each connection carries one request, and stop closes the listening socket,
 * which ends the accept loop.
 */
package kr.co.sysavan.bodlebookiap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kr.co.sysavan.sspatcher.FileHelper2;
import kr.co.sysavan.sspatcher.Logger;

/**
 * Serves the downloaded content on localhost to the player. A path "name@entry" is the entry of
 * the package file root/name (a zip archive); any other path is a file under root. Byte ranges are
 * honoured, as media players ask for them.
 */
public class LocalFileServer {
    private static final String TAG = "LocalFileServer";

    public interface Callback {
        void onReady();
    }

    private final ServerSocket serverSocket;
    private final File root;

    /** Throws when the port can't be bound. */
    public LocalFileServer(int port, File root, final Callback callback) throws IOException {
        this.root = root;
        // Backlog 8 on the loopback address means only this device can connect; port 0 lets the
        // system pick a free port, which getPort then reports.
        serverSocket = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // onReady runs on the accept thread, before the first accept, not on the caller's
                // thread.
                if (callback != null) {
                    callback.onReady();
                }
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        // Any accept failure, including the one stop causes by closing the socket,
                        // ends the accept thread.
                        return;
                    }
                }
            }
        }, TAG);
        // A daemon thread does not keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            Logger.error(TAG, "", e);
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket;
             OutputStream out = s.getOutputStream()) {
            // ISO-8859-1 maps each byte to one char, so header bytes come through unchanged.
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            String range = null;
            // Headers are read up to the blank line that ends them; if Range appears more than
            // once, the last one is kept.
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            // Only GET and HEAD are served; the headers have already been read so the reply goes
            // out after the whole request head.
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
                respond(out, "405 Method Not Allowed", null, 0, 0, 0, null);
                return;
            }
            // Drops the query, decodes percent-escapes as UTF-8 and strips leading slashes, e.g.
            // "/book.zip@img/p1.png?t=1" becomes "book.zip@img/p1.png".
            String path = URLDecoder.decode(parts[1].split("\\?")[0], "UTF-8").replaceFirst("^/+", "");
            if (path.contains("..")) {
                respond(out, "403 Forbidden", null, 0, 0, 0, null);
                return;
            }
            // With several @ signs, the last one splits the package file name from the entry name.
            int at = path.lastIndexOf('@');
            if (at >= 0) {
                try (ZipFile zip = new ZipFile(new File(root, path.substring(0, at)))) {
                    ZipEntry entry = zip.getEntry(path.substring(at + 1));
                    if (entry == null) {
                        respond(out, "404 Not Found", null, 0, 0, 0, null);
                    } else {
                        send(out, parts[0], entry.getName(), entry.getSize(), range, zip.getInputStream(entry));
                    }
                }
            } else {
                File file = new File(root, path);
                if (!file.isFile()) {
                    respond(out, "404 Not Found", null, 0, 0, 0, null);
                } else {
                    // The stream passes to send, which closes it in its try block.
                    send(out, parts[0], file.getName(), file.length(), range, new FileInputStream(file));
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, "", e);
        }
    }

    private void send(OutputStream out, String method, String name, long length, String range, InputStream in)
            throws IOException {
        try (InputStream body = in) {
            long start = 0;
            long end = length - 1;
            boolean partial = range != null && range.startsWith("bytes=");
            if (partial) {
                String[] bounds = range.substring(6).split("-", -1);
                // For length 1000: bytes=200- gives 200..999, bytes=200-299 gives 200..299 (an end
                // past the file is cut to 999), and the suffix form bytes=-100 gives 900..999.
                start = bounds[0].isEmpty() ? length - Long.parseLong(bounds[1]) : Long.parseLong(bounds[0]);
                if (!bounds[0].isEmpty() && !bounds[1].isEmpty()) {
                    end = Math.min(Long.parseLong(bounds[1]), length - 1);
                }
            }
            String type = FileHelper2.getMimeType(name);
            respond(out, partial ? "206 Partial Content" : "200 OK", type == null ? "application/octet-stream" : type,
                    start, end, length,
                    "HEAD".equals(method) ? null : body);
        }
    }

    private static void respond(OutputStream out, String status, String type, long start, long end, long length,
            InputStream body) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        // Error replies pass no type, so their Content-Length is 0 and no range headers are
        // written.
        long count = type == null ? 0 : end - start + 1;
        if (type != null) {
            head.append("Content-Type: ").append(type).append("\r\nAccept-Ranges: bytes\r\n");
            if (status.startsWith("206")) {
                // E.g. a 200..299 range of a 1000-byte file sends "Content-Range: bytes
                // 200-299/1000" with Content-Length 100.
                head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
            }
        }
        head.append("Content-Length: ").append(count).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            long skipped = 0;
            // skip may return fewer bytes than asked, so it loops until start is reached; a return
            // of 0 or less stops it so a short stream cannot spin forever.
            while (skipped < start) {
                long n = body.skip(start - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            byte[] buffer = new byte[16 * 1024];
            long left = count;
            int n;
            // Reads at most the bytes still owed, so the body matches Content-Length, and stops
            // early at end of stream.
            while (left > 0 && (n = body.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, n);
                left -= n;
            }
        }
        out.flush();
    }
}
