// Small working replacement of the app's backend (not to be had here): see the class comment.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartReader;
import okio.Okio;

/**
 * A small working replacement of the app's backend (the real one can't be had here), serving the
 * calls of api.ApiService on loopback. Albums, album items and editor templates come from a data
 * file (backend-data.json beside this file; relative image addresses name files in its folder).
 * Uploaded images are stored and served back; the image analysis is a plain stand-in whose result
 * points at the images stored. Text items saved for a token are what the editor call then returns.
 * Start: {@code mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer [-Dbackend.port=8089]}.
 */
public class BackendServer {

    private final HttpServer server;
    private final File dataFolder;
    private final File storeFolder;
    private final JsonObject data;
    /** Saved text items by token and album item id. */
    private final Map<String, JsonArray> savedTextItems = new HashMap<>();
    private int uploads;

    public BackendServer(int port, File dataFile, File storeFolder) throws IOException {
        this.dataFolder = dataFile.getAbsoluteFile().getParentFile();
        this.storeFolder = storeFolder;
        storeFolder.mkdirs();
        try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, error("Server error: " + e));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Settings: backend.port (8089), backend.data (the shipped data file), backend.store (uploads). */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("backend.port", "8089"));
        File dataFile = new File(System.getProperty("backend.data", "stubs/backend/backend-data.json"));
        File store = new File(System.getProperty("backend.store", "target/backend-store"));
        BackendServer backend = new BackendServer(port, dataFile, store);
        System.out.println("Backend on " + backend.url() + " (data " + dataFile + ", uploads in " + store + ")");
    }

    /** The base address, as the setting buyume.backend.url takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        System.out.println("Backend: " + method + " " + exchange.getRequestURI());
        if (method.equals("GET") && (path.startsWith("/files/") || path.startsWith("/uploads/"))) {
            File folder = path.startsWith("/files/") ? dataFolder : storeFolder;
            File file = new File(folder, path.substring(path.indexOf('/', 1) + 1));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                send(exchange, 404, error("No file " + path));
                return;
            }
            String name = file.getName();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
                    : name.endsWith(".mp4") ? "video/mp4" : "image/jpeg");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
            return;
        }
        if (method.equals("POST") && path.startsWith("/analysis/")) {
            if (path.equals("/analysis/hair-scalp") && (token == null || token.isEmpty())) {
                send(exchange, 401, error("No token"));
                return;
            }
            send(exchange, 200, analyse(exchange));
            return;
        }
        if (token == null || token.isEmpty()) {
            send(exchange, 401, error("No token"));
            return;
        }
        if (method.equals("GET") && path.equals("/prachar")) {
            JsonObject body = new JsonObject();
            JsonArray albums = new JsonArray();
            for (JsonElement album : data.getAsJsonArray("albums")) {
                JsonObject shown = new JsonObject();
                shown.add("id", album.getAsJsonObject().get("id"));
                shown.add("title", album.getAsJsonObject().get("title"));
                shown.addProperty("imageUrl", address(album.getAsJsonObject().get("imageUrl").getAsString()));
                albums.add(shown);
            }
            body.add("albums", albums);
            String video = data.has("videoUrl") ? data.get("videoUrl").getAsString() : "";
            body.addProperty("videoUrl", video.isEmpty() ? "" : address(video));
            send(exchange, 200, wrap(body));
        } else if (method.equals("GET") && path.equals("/albums/items")) {
            JsonObject album = find(data.getAsJsonArray("albums"), query.get("albumId"));
            if (album == null) {
                send(exchange, 404, error("No album " + query.get("albumId")));
                return;
            }
            JsonArray items = new JsonArray();
            for (JsonElement item : album.getAsJsonArray("items")) {
                JsonObject shown = new JsonObject();
                shown.add("id", item.getAsJsonObject().get("id"));
                shown.addProperty("imageUrl", address(item.getAsJsonObject().get("imageUrl").getAsString()));
                items.add(shown);
            }
            send(exchange, 200, wrap(items));
        } else if (path.equals("/editor")) {
            if (method.equals("GET")) {
                editorDetails(exchange, token, query.get("id"), query.getOrDefault("text", ""));
            } else {
                saveEditorDetails(exchange, token);
            }
        } else {
            send(exchange, 404, error("No call " + method + " " + path));
        }
    }

    /** The template of an album item, with the text items this token saved for it, if any. */
    private void editorDetails(HttpExchange exchange, String token, String id, String text) throws IOException {
        JsonObject item = findItem(id);
        if (item == null) {
            send(exchange, 404, error("No album item " + id));
            return;
        }
        JsonArray textItems = savedTextItems.get(token + "\n" + id);
        if (textItems == null) {
            textItems = item.getAsJsonArray("textItems").deepCopy();
            // a text sent with the request fills the template's empty texts
            for (JsonElement textItem : textItems) {
                if (!text.isEmpty() && textItem.getAsJsonObject().get("text").getAsString().isEmpty()) {
                    textItem.getAsJsonObject().addProperty("text", text);
                }
            }
        }
        JsonObject editor = new JsonObject();
        editor.add("id", item.get("id"));
        editor.addProperty("imageUrl", address(item.get("imageUrl").getAsString()));
        editor.add("templateId", item.get("templateId"));
        editor.add("textItems", textItems);
        send(exchange, 200, wrap(editor));
    }

    private void saveEditorDetails(HttpExchange exchange, String token) throws IOException {
        JsonObject request;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            request = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = request.has("id") ? request.get("id").getAsString() : null;
        JsonObject item = findItem(id);
        if (item == null || !request.has("textItems")) {
            send(exchange, 200, error(item == null ? "No album item " + id : "No text items"));
            return;
        }
        savedTextItems.put(token + "\n" + id, request.getAsJsonArray("textItems"));
        JsonObject body = wrap(null);
        body.addProperty("message", "Saved " + request.getAsJsonArray("textItems").size() + " text items");
        send(exchange, 200, body);
    }

    /**
     * Stores every uploaded file and answers with the analysis stand-in: each aspect points at a
     * stored image, the uploads taken in turn.
     */
    private JsonObject analyse(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
        List<String> stored = new ArrayList<>();
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                String name = disposition.contains("filename=\"")
                        ? disposition.replaceAll(".*filename=\"([^\"]*)\".*", "$1") : "upload.jpg";
                String storedName = (++uploads) + "-" + new File(name).getName();
                Files.write(new File(storeFolder, storedName).toPath(), part.body().readByteArray());
                stored.add(address("uploads/" + storedName));
            }
        }
        JsonObject result = new JsonObject();
        String[] aspects = {"darkCircle", "acne", "wrinkles", "pigmentation"};
        for (int i = 0; i < aspects.length && !stored.isEmpty(); i++) {
            result.addProperty(aspects[i], stored.get(i % stored.size()));
        }
        return result;
    }

    private JsonObject findItem(String id) {
        for (JsonElement album : data.getAsJsonArray("albums")) {
            JsonObject item = find(album.getAsJsonObject().getAsJsonArray("items"), id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    private static JsonObject find(JsonArray list, String id) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** A relative address in the data file names a file beside it. */
    private String address(String value) {
        return value.contains("://") ? value : url() + value;
    }

    private static JsonObject wrap(JsonElement body) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("data", body);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
