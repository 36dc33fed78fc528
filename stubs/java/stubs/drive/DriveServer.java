// Stand-in for the cloud drive's REST service (Drive v3), which can't be had here. It listens on
// 127.0.0.1 only, in the process that starts it (a test, the app's start), and keeps files in
// memory on the routes the app's Drive client calls: files list, create (resumable or multipart
// upload), get (alt=media) and delete, in the appDataFolder space. The app's client finds it
// through the system property drive.rootUrl (rootUrl()).
package stubs.drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves an in-memory imitation of Drive v3 over plain HTTP on the loopback address. handle routes
 * each request by path and method. upload and store put files into the files map, and a resumable
 * session waits in uploads until its PUT arrives. Files last only as long as the instance.
 */
public final class DriveServer {
    /** A stored file: its metadata and content. */
    public static final class StoredFile {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public String name;
        public String mimeType;
        public String space = "drive";
        public byte[] content = new byte[0];
    }

    private final HttpServer server;
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, StoredFile> uploads = new HashMap<>();

    public DriveServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public DriveServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL the app's Drive client takes (the system property drive.rootUrl). */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The files kept, by id. */
    public synchronized Map<String, StoredFile> files() {
        return new LinkedHashMap<>(files);
    }

    /** Stores a file in the appDataFolder space, as an upload by the app does. */
    public synchronized StoredFile put(String name, String content) {
        StoredFile file = new StoredFile();
        file.name = name;
        file.mimeType = "application/json";
        file.space = "appDataFolder";
        file.content = content.getBytes(StandardCharsets.UTF_8);
        files.put(file.id, file);
        return file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            // the client gzips request bodies, as the real Drive accepts
            byte[] body = ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes();
            String method = exchange.getRequestMethod();
            // Any Authorization value is accepted and only a missing header gets 401, whereas
            // Drive rejects a bearer token it cannot validate.
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                send(exchange, 401, error(401, "Login Required"));
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                // Only spaces filters the list, by substring match; Drive's q, pageSize, orderBy
                // and pageToken are ignored, and every match comes in one page with no
                // nextPageToken.
                send(exchange, 200, list(query.getOrDefault("spaces", "drive")));
            } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
                upload(exchange, query, body);
            } else if (path.startsWith("/upload/drive/v3/files/resumable/") && method.equals("PUT")) {
                StoredFile file;
                synchronized (this) {
                    file = uploads.remove(path.substring(path.lastIndexOf('/') + 1));
                }
                if (file == null) {
                    send(exchange, 404, error(404, "Upload not found"));
                    return;
                }
                // The whole content must come in this one PUT; chunked uploads with Content-Range
                // and 308 replies, which Drive supports, are not handled.
                file.content = body;
                send(exchange, 200, store(file));
            } else if (path.startsWith("/drive/v3/files/")) {
                StoredFile file;
                synchronized (this) {
                    file = files.get(path.substring("/drive/v3/files/".length()));
                    if (file != null && method.equals("DELETE")) {
                        files.remove(file.id);
                    }
                }
                if (file == null) {
                    send(exchange, 404, error(404, "File not found"));
                } else if (method.equals("DELETE")) {
                    exchange.sendResponseHeaders(204, -1);
                } else if ("media".equals(query.get("alt"))) {
                    exchange.getResponseHeaders().set("Content-Type", file.mimeType);
                    send(exchange, 200, file.content);
                } else {
                    // Any other method on a file id, PATCH included, lands here and returns the
                    // metadata unchanged, where Drive's PATCH would update the file.
                    send(exchange, 200, metadata(file).toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, error(404, "No route " + method + " " + path));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, error(400, String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException, JSONException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("resumable".equals(query.get("uploadType"))) {
            StoredFile file = fromMetadata(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            synchronized (this) {
                uploads.put(file.id, file);
            }
            exchange.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files/resumable/" + file.id);
            send(exchange, 200, new byte[0]);
        } else if ("multipart".equals(query.get("uploadType")) && type != null && type.contains("boundary=")) {
            // multipart/related: the JSON metadata part, then the content part
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String[] parts = new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary));
            StoredFile file = fromMetadata(new JSONObject(new String(partBody(parts[1]).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
            file.content = partBody(parts[2]).getBytes(StandardCharsets.ISO_8859_1);
            send(exchange, 200, store(file));
        } else {
            send(exchange, 400, error(400, "Unsupported upload"));
        }
    }

    private static String partBody(String part) {
        String body = part.substring(part.indexOf("\r\n\r\n") + 4);
        return body.endsWith("\r\n") ? body.substring(0, body.length() - 2) : body;
    }

    private static StoredFile fromMetadata(JSONObject metadata) {
        StoredFile file = new StoredFile();
        file.name = metadata.optString("name", "Untitled");
        file.mimeType = metadata.optString("mimeType", "application/octet-stream");
        JSONArray parents = metadata.optJSONArray("parents");
        if (parents != null && "appDataFolder".equals(parents.optString(0))) {
            file.space = "appDataFolder";
        }
        return file;
    }

    private synchronized byte[] store(StoredFile file) throws JSONException {
        files.put(file.id, file);
        return metadata(file).toString().getBytes(StandardCharsets.UTF_8);
    }

    private synchronized byte[] list(String spaces) throws JSONException {
        JSONArray list = new JSONArray();
        for (StoredFile file : files.values()) {
            if (spaces.contains(file.space)) {
                list.put(metadata(file).put("size", String.valueOf(file.content.length)));
            }
        }
        return new JSONObject().put("kind", "drive#fileList").put("files", list).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject metadata(StoredFile file) throws JSONException {
        return new JSONObject().put("kind", "drive#file").put("id", file.id).put("name", file.name).put("mimeType", file.mimeType);
    }

    private static byte[] error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        if (exchange.getResponseHeaders().getFirst("Content-Type") == null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
