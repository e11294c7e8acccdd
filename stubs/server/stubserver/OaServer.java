// Stand-in for the outside OA server: a small working replacement that the app and its tests talk to over HTTP.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The OA server: handlers registered by name answer POST /MobileClientAjaxServices/&lt;Name&gt;Handler.ashx,
 * static files (uploads, head pictures) are served by GET from {@link #files()}, and the data lives in
 * memory, seeded from stubserver/seed.json.
 */
public class OaServer {
    public static final String ACCESS_KEY = "YOUR_APP_CLIENT_ACCESS_SERVER_KEY";
    /** Folder of the user head pictures: GET HEAD_PATH + userId + ".jpg". */
    public static final String HEAD_PATH = "/UserHeadPic/";

    /** Answers one call: returns the reply body, JSON or '#'-separated text. */
    public interface Handler {
        String handle(Request req) throws Exception;
    }

    private static final Pattern HANDLER_PATH = Pattern.compile("/MobileClientAjaxServices/(\\w+)Handler\\.ashx");
    /** The Beidou box's web service (MainApp.server_url), called without the access key: handlers named "name.do". */
    private static final Pattern BEIDOU_PATH = Pattern.compile("/quaritix/(\\w+\\.do)");

    private final Map<String, Handler> handlers = new HashMap<>();
    private final JsonObject data;
    private final Path files;
    private HttpServer http;

    private OaServer() throws IOException {
        try (InputStreamReader in = new InputStreamReader(
                OaServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        files = Files.createTempDirectory("oaserver");
        // each area's handlers (a class <Area>Handlers with static register(OaServer)) are added here
        HomeHandlers.register(this);
        LoginHandlers.register(this);
        MessageHandlers.register(this);
        ContactsHandlers.register(this);
        SignInHandlers.register(this);
        LeaveHandlers.register(this);
        BusinessTripHandlers.register(this);
        OverseasHandlers.register(this);
        AttendanceHandlers.register(this);
        ChatHandlers.register(this);
        BeidouHandlers.register(this);
        WorkPlanHandlers.register(this);
        AnnounceHandlers.register(this);
        WorkAuditHandlers.register(this);
        ScheduleHandlers.register(this);
        ArticleHandlers.register(this);
        OverworkHandlers.register(this);
    }

    /** Starts a server on the port (0 = a free one). */
    public static OaServer start(int port) throws IOException {
        OaServer server = new OaServer();
        server.http = HttpServer.create(new InetSocketAddress(port), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        OaServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("OA server at " + server.root() + ", files in " + server.files());
        // the call signalling, on the port of the app's node_server_web_root
        System.out.println("socket.io at http://127.0.0.1:" + CallHandlers.start(9092).port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String root() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers the handler of /MobileClientAjaxServices/&lt;name&gt;Handler.ashx. */
    public void handle(String name, Handler handler) {
        handlers.put(name, handler);
    }

    /** The folder the static files are served from; uploads are stored here under their URL path. */
    public Path files() {
        return files;
    }

    /** A table of the store, created empty when the seed has none. */
    public JsonArray table(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    /** The first row of the table whose key has this value, or null. */
    public JsonObject find(String table, String key, Object value) {
        for (JsonElement row : table(table)) {
            JsonElement v = row.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(String.valueOf(value))) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    /** {"Result":true}, to which the handler adds its keys. */
    public static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("Result", true);
        return reply;
    }

    /** {"Result":false,"ErrorMsg":msg} */
    public static String fail(String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Result", false);
        reply.addProperty("ErrorMsg", msg);
        return reply.toString();
    }

    /** Text reply: hash(true, a, b) = "true#a#b", hash(false, err) = "false#err". */
    public static String hash(Object... parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            text.append(text.length() > 0 ? "#" : "").append(part);
        }
        return text.toString();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            // the raw text: URI would take the "//Name" of a doubled slash for a host
            String path = ex.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
            Matcher m = HANDLER_PATH.matcher(path);
            Matcher beidou = BEIDOU_PATH.matcher(path);
            if (m.matches()) {
                Handler handler = handlers.get(m.group(1));
                if (handler == null) {
                    send(ex, 404, "");
                } else if (!"POST".equals(ex.getRequestMethod())) {
                    send(ex, 405, "");
                } else {
                    Request req = new Request(this, ex);
                    send(ex, 200, ACCESS_KEY.equals(req.query("key")) ? handler.handle(req) : fail("access key refused"));
                }
            } else if (beidou.matches() && handlers.containsKey(beidou.group(1))) {
                send(ex, 200, handlers.get(beidou.group(1)).handle(new Request(this, ex)));
            } else if ("GET".equals(ex.getRequestMethod())
                    && (path.startsWith("/MobileUpload/") || path.startsWith(HEAD_PATH))) {
                Path file = files.resolve(URI.create(path).getPath().substring(1)).normalize();
                if (file.startsWith(files) && Files.isRegularFile(file)) {
                    sendBytes(ex, 200, Files.readAllBytes(file));
                } else {
                    send(ex, 404, "");
                }
            } else {
                send(ex, 404, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type",
                (body.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
        sendBytes(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
