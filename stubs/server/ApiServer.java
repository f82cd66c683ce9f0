/*
 * Stand-in for the app's own API server (not served anywhere), for the tests and local runs.
 * Serves the API under /api/ on 127.0.0.1 from data.json beside it: the endpoints 1..5, the item
 * pages with links to small generated files, the update page and the placeholder images in img/.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs an HTTP server on the loopback address, started once through start() (later calls return
 * the same instance until stop() clears it), and routes every request under /api/ through
 * handle(). A POST to 1 through 5 reads the urlencoded form, gives each new device id the next
 * user number, and builds a JSON answer from the loaded data.json: lists are split into pages of
 * per_page items, except categories and countries, which come on one page, and every "{base}" in
 * the answer's strings is replaced by baseUrl(). GET and HEAD serve an item's HTML page of file
 * links, a fixed update page, PNG images from resources, and file bodies whose byte at offset n is
 * (byte) n, honouring one "bytes=first-last" Range header with a 206 answer. The data object and
 * the users map are shared by the pool's threads and read or changed only while holding the
 * instance's lock, in answer() and in the synchronized block of serve(). Bad input becomes
 * {"error":true,"msg":...} for POST and a 404 for GET or HEAD.
 */
public class ApiServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");
    private static ApiServer running;

    private final HttpServer http;
    private final ExecutorService pool;
    private final JSONObject data;
    /** Device id to user id. */
    private final Map<String, Integer> users = new HashMap<>();

    private ApiServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(resource("data.json"), UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/api/", this::handle);
        http.start();
    }

    /**
     * Starts the server on 127.0.0.1 at the port once; later calls return the running one.
     */
    public static synchronized ApiServer start(int port) {
        if (running == null) {
            try {
                running = new ApiServer(port);
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    public void stop() {
        synchronized (ApiServer.class) {
            if (running == this) running = null;
        }
        http.stop(0);
        pool.shutdown();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    /**
     * The live data every answer is built from.
     */
    public JSONObject data() {
        return data;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().substring("/api/".length());
            String query = ex.getRequestURI().getRawQuery();
            String method = ex.getRequestMethod();
            if (method.equals("POST") && path.matches("[1-5]")) {
                String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                byte[] json = answer(Integer.parseInt(path), query, body).toString().getBytes(UTF_8);
                send(ex, 200, "application/json; charset=utf-8", json);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                serve(ex, path, query);
            } else {
                notFound(ex);
            }
        } finally {
            ex.close();
        }
    }

    private synchronized JSONObject answer(int endpoint, String query, String body) {
        try {
            Map<String, String> form = form(body);
            if (form.get("data") == null) return error("Missing data");
            String device = new JSONObject(form.get("data")).getString("id");
            int page = form.containsKey("page") ? Integer.parseInt(form.get("page")) : 1;
            if (page < 1) return error("Bad page");

            JSONObject out = new JSONObject();
            Integer userId = users.get(device);
            if (userId == null) {
                userId = users.size() + 1;
                users.put(device, userId);
            }
            out.put("user", new JSONObject().put("id", userId).put("device", device));
            out.put("app", data.getJSONObject("app"));
            List<JSONObject> list = new ArrayList<>();
            if (endpoint == 2) {
                list = list(query);
                if (list == null) return error("Unknown list");
            } else if (endpoint == 3) {
                JSONObject item = item(Integer.parseInt(form.get("id")));
                if (item == null) return error("Unknown item");
                out.put("details", media(item));
            } else if (endpoint == 4) {
                JSONArray ids = data.getJSONArray("watchlist");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject item = item(ids.getInt(i));
                    if (item != null) list.add(media(item));
                }
            } else if (endpoint == 5) {
                String q = form.containsKey("query") ? form.get("query").toLowerCase(Locale.ROOT) : "";
                for (JSONObject item : objects("items")) {
                    if (item.getString("title").toLowerCase(Locale.ROOT).contains(q)) list.add(media(item));
                }
            }
            if (endpoint == 2 || endpoint == 4 || endpoint == 5) {
                // The categories and the countries come whole, on one page.
                boolean whole = "categories".equals(query) || "countries".equals(query);
                int perPage = whole ? Math.max(1, list.size()) : data.getInt("per_page");
                int pages = Math.max(1, (list.size() + perPage - 1) / perPage);
                JSONArray items = new JSONArray();
                if (page <= pages) {
                    for (int i = (page - 1) * perPage; i < Math.min(list.size(), page * perPage); i++) {
                        items.put(list.get(i));
                    }
                }
                out.put("items", items).put("page_size", pages);
            }
            return new JSONObject().put("error", false).put("data", fill(out));
        } catch (JSONException | IllegalArgumentException e) {
            return error("Malformed request");
        }
    }

    /**
     * The list a query names (none is the home feed), or null for an unknown one.
     */
    private List<JSONObject> list(String query) throws JSONException {
        if (query == null || query.isEmpty()) return objects("sections");
        if (query.equals("categories") || query.equals("countries")) return objects(query);
        String[] pair = query.split("=", 2);
        if (pair.length < 2 || !(pair[0].equals("cat") || pair[0].equals("cou"))) return null;
        int id = Integer.parseInt(pair[1]);
        boolean known = false;
        for (JSONObject group : objects(pair[0].equals("cat") ? "categories" : "countries")) {
            known |= group.getInt("id") == id;
        }
        if (!known) return null;
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : objects("items")) {
            if (item.getInt(pair[0]) == id) list.add(media(item));
        }
        return list;
    }

    private List<JSONObject> objects(String key) throws JSONException {
        JSONArray array = data.getJSONArray(key);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private JSONObject item(int id) throws JSONException {
        for (JSONObject item : objects("items")) {
            if (item.getInt("id") == id) return item;
        }
        return null;
    }

    private static JSONObject media(JSONObject item) throws JSONException {
        return new JSONObject().put("id", item.getInt("id")).put("title", item.getString("title"))
                .put("badge", item.getString("badge")).put("poster", item.getJSONObject("poster"));
    }

    /**
     * A copy of the value with "{base}" in every string replaced by the base address.
     */
    private Object fill(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject in = (JSONObject) value;
            JSONObject out = new JSONObject();
            for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                String key = keys.next();
                out.put(key, fill(in.get(key)));
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) out.put(fill(in.get(i)));
            return out;
        }
        if (value instanceof String) return ((String) value).replace("{base}", baseUrl());
        return value;
    }

    private static JSONObject error(String msg) {
        try {
            return new JSONObject().put("error", true).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * GET and HEAD: the item page (3?id=ID), the update page, images and files.
     */
    private void serve(HttpExchange ex, String path, String query) throws IOException {
        try {
            JSONObject item = null;
            synchronized (this) {
                if (path.equals("3")) {
                    item = item(Integer.parseInt(form(query).get("id")));
                } else if (path.startsWith("files/") && path.split("/").length == 3) {
                    item = item(Integer.parseInt(path.split("/")[1]));
                }
                // Copied, so a test may change the data while it is served.
                if (item != null) item = new JSONObject(item.toString());
            }
            if (path.equals("3") && item != null) {
                StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                        .append(item.getString("title")).append("</title></head><body><h1>")
                        .append(item.getString("title")).append("</h1><ul>");
                JSONArray files = item.getJSONArray("files");
                for (int i = 0; i < files.length(); i++) {
                    String name = files.getJSONObject(i).getString("name");
                    html.append("<li><a href=\"").append(baseUrl()).append("files/").append(item.getInt("id"))
                            .append('/').append(name).append("\">").append(name).append("</a></li>");
                }
                send(ex, 200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString().getBytes(UTF_8));
            } else if (path.equals("update")) {
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Update</title></head>"
                        + "<body><h1>Update</h1><p>The newest version of the app is offered here.</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
            } else if (path.startsWith("img/") && resource(path) != null) {
                send(ex, 200, "image/png", resource(path));
            } else if (item != null) {
                JSONArray files = item.getJSONArray("files");
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.getJSONObject(i);
                    if (file.getString("name").equals(path.split("/")[2])) {
                        sendFile(ex, file);
                        return;
                    }
                }
                notFound(ex);
            } else {
                notFound(ex);
            }
        } catch (JSONException | IllegalArgumentException e) {
            notFound(ex);
        }
    }

    /**
     * The file's bytes (a fixed pattern of its size), whole or the asked range.
     */
    private void sendFile(HttpExchange ex, JSONObject file) throws IOException, JSONException {
        int size = file.getInt("size");
        int from = 0;
        int to = size - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        if (m.matches()) {
            long first = Long.parseLong(m.group(1));
            long last = m.group(2).isEmpty() ? size - 1 : Math.min(Long.parseLong(m.group(2)), size - 1);
            if (first <= last) {
                from = (int) first;
                to = (int) last;
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
            }
        }
        byte[] body = new byte[to - from + 1];
        for (int i = 0; i < body.length; i++) body[i] = (byte) (from + i);
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getString("name") + "\"");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, code, file.getString("type"), body);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(UTF_8));
    }

    /**
     * Form fields of a urlencoded body or query string.
     */
    private static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null) return form;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return form;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }
}
