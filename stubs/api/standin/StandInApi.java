/*
 * Stand-in for the app's web API, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the calls the app makes, computed from a JSON data file
 * (stubs/api/data.json, or another one). A track belongs to the category whose name is its genre
 * and to the user whose permalink it names; likes change the data in memory only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StandInApi {
    public static final Path SHIPPED_DATA = Paths.get("stubs/api/data.json");
    private static final Path PLACEHOLDER = Paths.get("stubs/api/placeholder.png");

    private final String base;
    private final JSONObject data;
    private final HttpServer server;

    /**
     * Starts answering at base, the app's api string (http://localhost:PORT/), on that port.
     */
    public StandInApi(String base, Path dataFile) throws IOException, JSONException {
        this.base = base;
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(base).getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        query.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        try {
            if (path.startsWith("img/")) {
                send(exchange, 200, "image/png", Files.readAllBytes(PLACEHOLDER));
            } else if (path.equals("categories")) {
                sendJson(exchange, categories());
            } else if (path.startsWith("categories/")) {
                JSONObject category = find("categories", "id", path.substring("categories/".length()));
                sendJson(exchange, category == null ? null : page(tracksWhere("genre", category.getString("name")), query));
            } else if (path.equals("login")) {
                sendJson(exchange, login(query.get("email"), query.get("password")));
            } else if (path.equals("like")) {
                sendJson(exchange, "likes".equals(query.get("action")) ? like(query.get("trackid")) : null);
            } else {
                JSONObject user = find("users", "permalink", path);
                sendJson(exchange, user == null || !"tracks".equals(query.get("type")) ? null
                        : page(tracksWhere("user", path), query));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONArray categories() throws JSONException {
        JSONArray categories = data.getJSONArray("categories");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            answer.put(new JSONObject()
                    .put("id", category.getString("id"))
                    .put("name", category.getString("name"))
                    .put("url", base + category.getString("id"))
                    .put("api_url", base + "categories/" + category.getString("id")));
        }
        return answer;
    }

    private JSONArray tracksWhere(String field, String value) throws JSONException {
        JSONArray tracks = data.getJSONArray("tracks");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            if (value.equals(track.getString(field))) {
                answer.put(track);
            }
        }
        return answer;
    }

    /** The page (1-based) of count tracks, each with the fields the app reads. */
    private JSONArray page(JSONArray tracks, Map<String, String> query) throws JSONException {
        int count = Integer.parseInt(query.getOrDefault("count", "20"));
        int first = (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * count;
        JSONArray answer = new JSONArray();
        for (int i = Math.max(first, 0); i < Math.min(first + count, tracks.length()); i++) {
            JSONObject track = tracks.getJSONObject(i);
            String id = track.getString("id");
            JSONObject user = find("users", "permalink", track.getString("user"));
            answer.put(new JSONObject(track.toString())
                    .put("artwork_url", base + "img/track" + id + ".png")
                    .put("stream_url", base + "stream/" + id)
                    .put("download_url", base + "download/" + id)
                    .put("user", new JSONObject()
                            .put("username", user.getString("username"))
                            .put("permalink", user.getString("permalink"))));
        }
        return answer;
    }

    /** Toggles the track's favorited flag and its favoritings_count, and answers the new state. */
    private JSONObject like(String trackId) throws JSONException {
        JSONObject track = find("tracks", "id", trackId);
        if (track == null) {
            return null;
        }
        boolean favorited = !track.getBoolean("favorited");
        track.put("favorited", favorited);
        track.put("favoritings_count", track.getInt("favoritings_count") + (favorited ? 1 : -1));
        return new JSONObject().put("id", trackId).put("favorited", favorited)
                .put("favoritings_count", track.getInt("favoritings_count"));
    }

    /** The user with this e-mail and password, with secret and key; any other pair is refused. */
    private JSONObject login(String email, String password) throws JSONException {
        JSONObject user = find("users", "email", String.valueOf(email));
        if (user == null || !user.getString("password").equals(password)) {
            return null;
        }
        String permalink = user.getString("permalink");
        JSONObject answer = new JSONObject(user.toString())
                .put("permalink_url", base + permalink)
                .put("avatar_url", base + "img/avatar-" + permalink + ".png")
                .put("background_url", base + "img/background-" + permalink + ".png")
                .put("track_count", tracksWhere("user", permalink).length());
        answer.remove("email");
        answer.remove("password");
        return answer;
    }

    private JSONObject find(String list, String field, String value) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(field).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** A null answer is an unknown category, user or track, or a refused login: 404. */
    private static void sendJson(HttpExchange exchange, Object answer) throws IOException {
        if (answer == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
