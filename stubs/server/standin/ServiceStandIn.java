/*
 * Stand-in for the app's web service, the operator's PIN check and the video content host, none
 * of which can be had here. One JDK HTTP server on 127.0.0.1 serves every path the app calls
 * (AppConfig.serverUrl points the app at it). Requests carry their fields in the form field "json",
 * encrypted with the app's own CipherUtil; answers are plain JSON objects, with "results" and
 * "child" as strings that hold JSON text. It starts from service-data.json beside it, keeps what
 * it is sent (children, settings, theme, app selections with icons, tokens) and answers from that.
 */
package standin;

import arx.net.dranevex.utils.CipherUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class ServiceStandIn {

    private final HttpServer server;
    private final JsonObject data;
    /** Whether accounts registered from now on are active; the service may hold new ones back. */
    public boolean newAccountsActive = true;
    /** The requests received, newest last: path and decoded fields. */
    public final java.util.List<Map<String, String>> received = new java.util.concurrent.CopyOnWriteArrayList<>();

    public ServiceStandIn() throws IOException {
        try (Reader in = new InputStreamReader(Files.newInputStream(new File("stubs/server/standin/service-data.json").toPath()), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** Scheme, host and port for AppConfig.serverUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public JsonObject child(int id) {
        for (JsonElement c : data.getAsJsonArray("children"))
            if (c.getAsJsonObject().get("id").getAsInt() == id)
                return c.getAsJsonObject();
        return null;
    }

    private JsonObject account(String key, String value) {
        for (JsonElement a : data.getAsJsonArray("accounts"))
            if (a.getAsJsonObject().has(key) && a.getAsJsonObject().get(key).getAsString().equals(value))
                return a.getAsJsonObject();
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = formOf(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (ex.getRequestURI().getRawQuery() != null)
            form.putAll(formOf(ex.getRequestURI().getRawQuery()));
        Map<String, String> p = new HashMap<>(form);
        if (form.containsKey("json")) {
            JsonObject sent = JsonParser.parseString(CipherUtil.decrypt(form.get("json"))).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : sent.entrySet())
                p.put(e.getKey(), e.getValue().getAsString());
        }
        p.put("path", path);
        received.add(p);
        try {
            if (path.equals("/get_contact_image.asp")) {
                image(ex, contactImage(CipherUtil.decrypt(p.get("file"))));
            } else if (path.startsWith("/assets/videos/")) {
                content(ex, path.substring(path.lastIndexOf('/') + 1));
            } else {
                JsonObject answer;
                synchronized (this) {
                    answer = answer(path, p);
                }
                send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject answer(String path, Map<String, String> p) {
        JsonObject out = new JsonObject();
        switch (path) {
            case "/Dranevex/checkPIN": {
                JsonObject a = account("pin", p.get("pin"));
                if (a != null && a.get("sim").getAsString().equals(p.get("sim"))) {
                    JsonObject results = new JsonObject();
                    results.addProperty("childid", a.get("operatorChildId").getAsString());
                    out.add("Results", results);
                } else {
                    out.addProperty("Results", "no such child");
                }
                return out;
            }
            case "/mobileservice.asp": {
                JsonObject a = account("operatorChildId", p.get("email"));
                if (a == null)
                    a = account("email", p.get("email"));
                String password = p.containsKey("password") ? p.get("password") : p.get("pin");
                if (a == null) {
                    out.addProperty("status", "failed");
                    out.addProperty("result", 2);
                } else if (!a.get("password").getAsString().equals(password)) {
                    out.addProperty("status", "failed");
                    out.addProperty("result", 1);
                } else {
                    out.addProperty("status", "success");
                    for (String k : new String[]{"id", "active", "c_id", "c_status"})
                        if (a.has(k))
                            out.add(k, a.get(k));
                    storeCheck(a, out);
                }
                return out;
            }
            case "/action_manager.asp":
                return action(p);
            case "/sync_settings.asp": {
                JsonObject c = child(intOf(p.get("childid")));
                if (c == null) {
                    out.addProperty("code", 7);
                    return out;
                }
                JsonObject s = c.getAsJsonObject("settings");
                if ("TRUE".equals(p.get("theme_only"))) {
                    s.addProperty("application_theme_code", intOf(p.get("application_theme_code")));
                } else {
                    for (String k : new String[]{"inactive_hours", "safebrowser", "safevideos", "whitelist", "location_access",
                            "location_access_time_code", "application_theme_code", "date_of_birth"})
                        if (p.containsKey(k))
                            s.addProperty(k, intOf(p.get(k)));
                    if (p.containsKey("gender"))
                        s.addProperty("gender", "BOY".equals(p.get("gender")) ? "1" : "2");
                }
                out.addProperty("code", 200);
                out.addProperty("status", "saved");
                return out;
            }
            case "/read_active.asp":
            case "/read_hours.asp":
            case "/read_contacts.asp":
            case "/read_urls.asp":
            case "/read.asp": {
                JsonObject c = child(intOf(p.get("childid")));
                if (c == null) {
                    out.addProperty("code", 7);
                    out.addProperty("results", "[]");
                    return out;
                }
                String list = path.equals("/read_hours.asp") ? "hours" : path.equals("/read_contacts.asp") ? "contacts"
                        : path.equals("/read_urls.asp") ? "urls" : "apps";
                // read_active.asp: the apps the parent allowed; read.asp: all of them, for the picker
                JsonArray items = new JsonArray();
                for (JsonElement e : c.getAsJsonArray(list))
                    if (!path.equals("/read_active.asp") || e.getAsJsonObject().get("selected").getAsInt() == 1)
                        items.add(e);
                out.addProperty("results", items.toString());
                if (path.equals("/read.asp")) {
                    JsonObject limits = new JsonObject();
                    limits.addProperty("limit", c.get("limit").getAsInt());
                    limits.addProperty("limit_time", c.get("limit_time").getAsInt());
                    out.addProperty("child", limits.toString());
                }
                return out;
            }
            case "/upload_img.asp": {
                JsonObject c = child(intOf(p.get("child_id")));
                if (c == null) {
                    out.addProperty("code", 7);
                    return out;
                }
                JsonArray apps = new JsonArray();
                for (JsonElement e : JsonParser.parseString(p.get("json")).getAsJsonArray()) {
                    JsonObject sent = e.getAsJsonObject();
                    JsonObject app = new JsonObject();
                    app.addProperty("name", sent.get("title").getAsString());
                    app.addProperty("apackage", sent.get("name").getAsString());
                    app.addProperty("selected", sent.get("selected").getAsBoolean() ? 1 : 0);
                    app.addProperty("is_limit", sent.get("is_limit").getAsBoolean() ? 1 : 0);
                    app.addProperty("id", sent.get("id").getAsInt());
                    app.addProperty("icon", sent.has("data") ? sent.get("data").getAsString() : "");
                    apps.add(app);
                }
                c.add("apps", apps);
                c.addProperty("limit", intOf(p.get("limit")));
                c.addProperty("limit_time", intOf(p.get("limit_time")));
                out.addProperty("code", 200);
                return out;
            }
            default:
                out.addProperty("error", "unknown page " + path);
                return out;
        }
    }

    private JsonObject action(Map<String, String> p) {
        JsonObject out = new JsonObject();
        String action = String.valueOf(p.get("action"));
        switch (action) {
            case "register_user": {
                if (account("email", p.get("email")) != null) {
                    out.addProperty("code", -5);
                    out.addProperty("error_message", "This e-mail is already registered");
                    return out;
                }
                int id = 100 + data.getAsJsonArray("accounts").size();
                JsonObject a = new JsonObject();
                a.addProperty("id", id);
                a.addProperty("email", p.get("email"));
                a.addProperty("password", p.get("password"));
                a.addProperty("name", p.get("name") + " " + p.get("lastname"));
                a.addProperty("active", newAccountsActive ? 1 : 0);
                a.addProperty("storeSubscriber", true);
                data.getAsJsonArray("accounts").add(a);
                JsonObject user = new JsonObject();
                user.add("active", a.get("active"));
                user.addProperty("id", id);
                storeCheck(a, user);
                out.addProperty("code", 200);
                out.addProperty("user", String.valueOf(id));
                out.add("user_data", user);
                return out;
            }
            case "save_playstore_token": {
                JsonObject owner = account("playstoreToken", p.get("token"));
                JsonObject a = account("id", p.get("userid"));
                if (owner != null && owner != a) {
                    out.addProperty("code", 400);
                } else if (a == null) {
                    out.addProperty("code", 500);
                } else {
                    a.addProperty("playstoreToken", p.get("token"));
                    out.addProperty("code", 200);
                }
                return out;
            }
            case "get_child_settings": {
                JsonObject c = child(intOf(p.get("childid")));
                if (c == null) {
                    out.addProperty("error", "get_child_settings failed");
                    return out;
                }
                for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("settings").entrySet())
                    out.add(e.getKey(), e.getValue());
                out.addProperty("lock", c.get("lock").getAsInt());
                return out;
            }
            case "add_child": {
                JsonObject c = new JsonObject();
                int id = 1 + data.getAsJsonArray("children").size() + 100;
                c.addProperty("id", id);
                c.addProperty("userId", intOf(p.get("userid")));
                c.addProperty("name", p.get("name"));
                c.addProperty("lock", 0);
                c.add("settings", new JsonObject());
                c.addProperty("limit", 0);
                c.addProperty("limit_time", 1);
                for (String list : new String[]{"apps", "hours", "contacts", "contactPhotos", "urls"})
                    c.add(list, new JsonArray());
                data.getAsJsonArray("children").add(c);
                out.addProperty("code", 200);
                out.addProperty("child_id", id);
                return out;
            }
            case "rename_child": {
                JsonObject c = child(intOf(p.get("childid")));
                if (c == null) {
                    out.addProperty("code", 7);
                    return out;
                }
                c.addProperty("name", p.get("name"));
                out.addProperty("code", 200);
                out.addProperty("child_id", c.get("id").getAsInt());
                return out;
            }
            case "save_contacts":
            case "save_hours": {
                JsonObject c = child(intOf(p.get("childid")));
                if (c == null) {
                    out.addProperty("code", 7);
                    return out;
                }
                String list = action.substring("save_".length());
                c.add(list, JsonParser.parseString(p.get(list)).getAsJsonArray());
                out.addProperty("code", 200);
                return out;
            }
            case "add_single_application": {
                JsonObject c = child(intOf(p.get("childid")));
                if (c != null) {
                    JsonObject app = new JsonObject();
                    app.addProperty("name", p.get("title"));
                    app.addProperty("apackage", p.get("name"));
                    app.addProperty("selected", "TRUE".equals(p.get("selected")) ? 1 : 0);
                    app.addProperty("is_limit", 0);
                    app.addProperty("id", 0);
                    app.addProperty("icon", p.get("data"));
                    c.getAsJsonArray("apps").add(app);
                }
                out.addProperty("success", c != null ? "true" : "false");
                return out;
            }
            default:
                out.addProperty("error", "unknown action " + action);
                return out;
        }
    }

    /** The store's subscribers are sent to the store check; their subscription is known once a token is kept. */
    private static void storeCheck(JsonObject account, JsonObject out) {
        boolean subscriber = account.has("storeSubscriber") && account.get("storeSubscriber").getAsBoolean();
        out.addProperty("need_playstore_check", subscriber ? 1 : 0);
        if (subscriber)
            out.addProperty("playstore_sub_status", account.has("playstoreToken") ? 1 : 0);
    }

    /** upload/<user>/<child>/contacts/<phone>.png: a picture for the contacts the data marks. */
    private byte[] contactImage(String file) {
        String[] parts = file.split("/");
        if (parts.length != 5 || !parts[3].equals("contacts"))
            return null;
        JsonObject c = child(intOf(parts[2]));
        String phone = parts[4].replace(".png", "");
        if (c != null)
            for (JsonElement photo : c.getAsJsonArray("contactPhotos"))
                if (photo.getAsString().equals(phone))
                    return png(new Color(0x8e24aa));
        return null;
    }

    private void content(HttpExchange ex, String name) throws IOException {
        JsonArray channels = data.getAsJsonArray("channels");
        if (name.equals("channels.txt")) {
            JsonObject out = new JsonObject();
            JsonArray items = new JsonArray();
            for (JsonElement ch : channels) {
                JsonObject item = ch.getAsJsonObject().deepCopy();
                item.remove("videos");
                items.add(item);
            }
            out.add("ITEM", items);
            send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (JsonElement ch : channels) {
            if (ch.getAsJsonObject().get("-itemUrl").getAsString().equals(name)) {
                JsonObject out = new JsonObject();
                out.add("ITEM", ch.getAsJsonObject().getAsJsonArray("videos"));
                send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        image(ex, name.endsWith(".png") ? png(new Color(name.hashCode() & 0xffffff)) : null);
    }

    /** A picture of one colour, 48 pixels square. */
    private static byte[] png(Color color) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 48; y++)
                img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void image(HttpExchange ex, byte[] png) throws IOException {
        if (png == null)
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else
            send(ex, 200, "image/png", png);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> formOf(String encoded) {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static int intOf(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
