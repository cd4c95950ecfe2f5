package ax.cust.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for both backends of the app: the community backend (/zeus_proj/..., uploads at
 * /zeus_proj/upload/upload) and the e-shop (/v1/eshop/...), plus GET /files/... for the seed
 * pictures (stubs/server/files) and the uploaded files. State lives in memory, seeded from
 * seed.json. Run: java -cp <classes>:gson-2.10.1.jar ax.cust.server.StandInServer [port] [seed.json]
 */
public final class StandInServer implements HttpHandler {

    /** One handler per path: computes the reply envelope from the request and the state. */
    interface Route {
        JsonObject handle(Req q) throws Exception;
    }

    private static volatile StandInServer running;
    private static File seedFile;
    private static volatile String brokenPrefix;
    private static volatile int brokenStatus;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final JsonObject db;
    final File files;
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, String> sms = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>(); // sid -> user id
    private final Map<String, Route> routes = new HashMap<>();

    private StandInServer(File seed) throws IOException {
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(seed.toPath()), StandardCharsets.UTF_8)) {
            db = JsonParser.parseReader(in).getAsJsonObject();
        }
        files = new File(seed.getAbsoluteFile().getParentFile(), "files");
        new Community(this).register(routes);
        new Eshop(this).register(routes);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
                new File(args.length > 1 ? args[1] : "stubs/server/seed.json"));
    }

    /** Starts the server on the port once per JVM; later calls do nothing. */
    public static synchronized void start(int port, File seed) throws IOException {
        if (running != null) return;
        StandInServer s = new StandInServer(seed);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> running.handle(ex));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        running = s;
        seedFile = seed;
        System.out.println("stand-in server on http://127.0.0.1:" + port);
    }

    /** Back to the seed's state (uploads, SMS codes and sessions forgotten): each test starts from it. */
    public static synchronized void reset() throws IOException {
        running = new StandInServer(seedFile);
        brokenPrefix = null;
    }

    /**
     * Until reset(): every request whose path starts with the prefix is answered with the status and
     * a plain-text body (503: a server that is down; 200: a reply that is no JSON).
     */
    public static void breakPaths(String prefix, int status) {
        brokenStatus = status;
        brokenPrefix = prefix;
    }

    /** The last SMS code made for the phone (also printed as "SMS phone code"), or null. */
    public static String smsCode(String phone) {
        synchronized (running) {
            return running.sms.get(phone);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String broken = brokenPrefix;
            if (broken != null && path.startsWith(broken)) {
                send(ex, brokenStatus, "text/plain", "stand-in: broken".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/files/")) {
                sendFile(ex, path.substring("/files/".length()));
                return;
            }
            Route route = routes.get(path);
            if (route == null) {
                send(ex, 404, "text/plain", ("no such path " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject reply;
            try {
                Req q = new Req(ex, readAll(ex.getRequestBody()));
                synchronized (this) {
                    reply = route.handle(q);
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = fail("请求错误: " + e);
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        byte[] data;
        synchronized (this) {
            data = uploads.get(name);
        }
        File f = new File(files, name);
        if (data == null && !name.contains("..") && f.isFile()) data = Files.readAllBytes(f.toPath());
        if (data == null) {
            send(ex, 404, "text/plain", ("no such file " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg")
                ? "image/jpeg" : "application/octet-stream", data);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * One request: the JSON envelope {header, body} (raw JSON body, or the form/multipart field
     * jsonString), and for multipart the text parts and the file parts.
     */
    static final class Req {
        final HttpExchange ex;
        JsonObject header = new JsonObject();
        JsonObject body = new JsonObject();
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> fileData = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        Req(HttpExchange ex, byte[] raw) throws IOException {
            this.ex = ex;
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) form(query);
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String json = null;
            if (text.startsWith("{")) json = text;
            else if (type.contains("multipart/")) multipart(raw, type);
            else form(text);
            if (json == null) json = fields.get("jsonString");
            if (json != null && !json.trim().isEmpty()) {
                JsonObject env = JsonParser.parseString(json).getAsJsonObject();
                if (env.has("header") && env.get("header").isJsonObject()) header = env.getAsJsonObject("header");
                if (env.has("body") && env.get("body").isJsonObject()) body = env.getAsJsonObject("body");
            }
        }

        private void form(String s) throws IOException {
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) fields.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }

        private void multipart(byte[] raw, String type) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
            String all = new String(raw, StandardCharsets.ISO_8859_1); // one char per byte
            for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0) continue;
                String head = part.substring(0, end);
                String content = part.substring(end + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                String name = attr(head, "name");
                if (name == null) continue;
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                String fileName = attr(head, "filename");
                if (fileName != null) {
                    fileData.put(name, bytes);
                    fileNames.put(name, fileName);
                } else {
                    fields.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        private static String attr(String head, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        /** A body value as text, "" when absent or null. */
        String s(String key) {
            return str(body, key);
        }

        int headerInt(String key) {
            try {
                return Integer.parseInt(str(header, key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** This server's own address as the client reached it. */
        String base() {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
            return "http://" + host;
        }

        /** The URL of a stored picture name (seed file or upload path); URLs pass unchanged. */
        String url(String name) {
            if (name == null || name.isEmpty() || name.startsWith("http")) return name == null ? "" : name;
            return base() + "/files/" + name;
        }

        /** Text with {files} replaced by this server's file URL prefix (HTML of news and adverts). */
        String html(String text) {
            return text.replace("{files}", base() + "/files");
        }

        /** The page of a list that the header's pagesize / pagenum ask for (all when pagesize <= 0). */
        JsonArray page(List<JsonObject> all) {
            int size = headerInt("pagesize");
            int num = Math.max(headerInt("pagenum"), 1);
            JsonArray out = new JsonArray();
            int from = size <= 0 ? 0 : (num - 1) * size;
            int to = size <= 0 ? all.size() : Math.min(all.size(), from + size);
            for (int i = from; i < to; i++) out.add(all.get(i));
            return out;
        }
    }

    // ---- helpers shared by the routes ----

    static JsonObject ok(JsonObject data) {
        JsonObject o = obj("code", 0, "msg", "ok", "message", "ok");
        o.add("data", data);
        return o;
    }

    static JsonObject fail(String why) {
        JsonObject o = obj("code", 1, "msg", why, "message", why);
        o.add("data", new JsonObject());
        return o;
    }

    /** A JSON object from key, value pairs (JsonElement kept, Number as number, else text). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else o.addProperty((String) kv[i], v == null ? "" : String.valueOf(v));
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static List<JsonObject> list(JsonObject parent, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : parent.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject find(JsonObject parent, String arrayKey, String key, String value) {
        for (JsonObject o : list(parent, arrayKey)) if (str(o, key).equals(value) && !value.isEmpty()) return o;
        return null;
    }

    /** The next numeric id of an array: one more than the largest id in it. */
    static String nextId(JsonObject parent, String arrayKey) {
        int max = 0;
        for (JsonObject o : list(parent, arrayKey)) {
            try {
                max = Math.max(max, Integer.parseInt(str(o, "id")));
            } catch (NumberFormatException ignored) {
            }
        }
        return String.valueOf(max + 1);
    }

    /** The picture names of a comma-joined picList. */
    static JsonArray picList(String joined) {
        JsonArray out = new JsonArray();
        for (String p : joined.split(",")) if (!p.trim().isEmpty()) out.add(p.trim());
        return out;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
