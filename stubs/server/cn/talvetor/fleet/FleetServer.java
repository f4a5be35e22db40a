/*
 * Stand-in for the fleet platform server, which commands the vehicles' terminals and can't be had
 * here: a small in-memory HTTPS server answering the app's /mapi form POSTs (see GbosWebService)
 * with {"ret":0,"token":...,"data":...} or {"ret":-1,"code":...,"msg":...}, built from a JSON data
 * file, plus GET /photos/... serving a tiny generated PNG. Reach it through the JVM proxy settings
 * (http(s).proxyHost=127.0.0.1, http(s).proxyPort=getPort()); routing is on the URI path only.
 * Plain requests and CONNECT tunnels both come in on that port; a tunnel is answered over TLS with
 * the key in the PKCS12 file that -Dfleet.keystore names (password changeit), which the build makes
 * with keytool for app.fleet.example and the test JVM trusts.
 */
package cn.talvetor.fleet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FleetServer {
    // Relative data, resolved at load: a numeric "date" n (n <= 0) means n days from today, but never before the 1st of the current month; a "tick" given as "HH:mm:ss" means that time today.
    private static final String[] RECORD_LISTS = {"behavior", "oil", "breakdowns", "alarms"};
    private static final String[] BEHAVIOR_KEYS = {"osn", "orn", "sun", "sdn", "oin", "ian", "cn", "fden", "mden"};
    private static final String[] OIL_KEYS = {"oc", "aoc", "tm", "loc", "hoc", "hso", "lso", "ert"};
    private static final String PHOTO_BASE = "http://photo.example.com/photos/";

    private final JsonObject data;
    private final Map<String, String> tokens = new HashMap<String, String>();           // token -> user
    private final Map<String, JsonObject> lastMsgs = new HashMap<String, JsonObject>();  // car_id -> msg
    private final Map<String, String> devices = new HashMap<String, String>();          // user -> device
    private final Map<String, Map<String, String>> lastParams = new HashMap<String, Map<String, String>>();
    private HttpServer server;     // plain requests
    private HttpsServer tls;       // requests through a CONNECT tunnel
    private ServerSocket front;    // the proxy port, relaying to one of the two

    public FleetServer(String dataJson) {
        data = JsonParser.parseString(dataJson).getAsJsonObject();
        LocalDate today = LocalDate.now();
        for (String list : RECORD_LISTS) {
            for (JsonObject r : objects(data.get(list))) {
                JsonElement d = r.get("date");
                if (d != null && d.isJsonPrimitive() && d.getAsJsonPrimitive().isNumber()) {
                    LocalDate date = today.plusDays(d.getAsLong());
                    if (date.isBefore(today.withDayOfMonth(1))) date = today.withDayOfMonth(1);
                    r.addProperty("date", date.toString());
                }
            }
        }
        List<JsonObject> points = objects(data.get("cars"));
        for (Map.Entry<String, JsonElement> e : obj(data, "tracks").entrySet()) points.addAll(objects(e.getValue()));
        for (JsonObject p : points) {
            if (str(p, "tick").matches("\\d\\d:\\d\\d:\\d\\d")) p.addProperty("tick", today + " " + str(p, "tick"));
        }
    }

    public synchronized void start(int port) {
        start(port, this::serve);
    }

    /** Listens on port and answers every request, plain or tunnelled, with handler. */
    public synchronized void start(int port, HttpHandler handler) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            front = new ServerSocket();
            front.setReuseAddress(true);
            front.bind(new InetSocketAddress("127.0.0.1", port));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        for (HttpServer s : new HttpServer[] {server, tls}) {
            s.createContext("/", handler);
            s.start();
        }
        ServerSocket listening = front;
        daemon(() -> {
            try {
                while (true) relay(listening.accept());
            } catch (IOException closed) {
                // stopped
            }
        });
    }

    public int getPort() {
        return front.getLocalPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            tls.stop(0);
            try {
                front.close();
            } catch (IOException e) {
                // already closed
            }
        }
        server = null;
    }

    /** Reads the request head; a CONNECT is answered and its tunnel joined to tls, else the request goes to server. */
    private void relay(Socket client) {
        int plain = server.getAddress().getPort(), tunnel = tls.getAddress().getPort();
        daemon(() -> {
            try (Socket c = client) {
                InputStream in = c.getInputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                    int b = in.read();
                    if (b < 0) return;
                    head.write(b);
                }
                boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
                try (Socket target = new Socket("127.0.0.1", connect ? tunnel : plain)) {
                    OutputStream to = connect ? c.getOutputStream() : target.getOutputStream();
                    to.write(connect ? "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1) : head.toByteArray());
                    Thread back = daemon(() -> pipe(target, c));
                    pipe(c, target);
                    back.join();
                }
            } catch (IOException | InterruptedException e) {
                // the connection ends
            }
        });
    }

    /** Copies from's input to to's output until it ends, then ends to's output. */
    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            to.shutdownOutput();
        } catch (IOException e) {
            // the connection ends
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "fleet-relay");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("fleet.keystore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    /** The last value of form param name sent to path ("/car/follow" or "/mapi/car/follow"); null if none. */
    public synchronized String lastParam(String path, String name) {
        Map<String, String> p = lastParams.get(path.startsWith("/mapi/") ? path.substring(5) : path);
        return p == null ? null : p.get(name);
    }

    /** Manual run: java -Dfleet.keystore=target/fleet.p12 cn.talvetor.fleet.FleetServer demo-data.json 8080 (port 0 or none: any). */
    public static void main(String[] args) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : "demo-data.json")), StandardCharsets.UTF_8);
        FleetServer s = new FleetServer(json);
        s.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("FleetServer listening on 127.0.0.1:" + s.getPort());
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/photos/")) {
                reply(ex, 200, "image/png", png());
                return;
            }
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            JsonObject answer = null;
            // Like the platform, the API answers over TLS only.
            if (path.startsWith("/mapi/") && ex instanceof HttpsExchange) {
                synchronized (this) {
                    lastParams.put(path.substring(5), params);
                    answer = answer(path.substring(5), params);
                }
            }
            if (answer == null) {
                reply(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The JSON answer for one API call, or null for an unknown path. */
    private JsonObject answer(String path, Map<String, String> p) {
        String token = p.get("token");
        if (path.equals("/login")) {
            String user = p.get("user_name");
            if (user != null) {
                for (JsonObject u : objects(data.get("users"))) {
                    if (user.equals(str(u, "user_name")) && str(u, "user_pwd").equals(p.get("user_pwd"))) {
                        String fresh = UUID.randomUUID().toString().replace("-", "");
                        tokens.put(fresh, user);
                        return ok(fresh, null);
                    }
                }
                return error("1001", "用户名或密码错误");
            }
        }
        if (token == null || !tokens.containsKey(token)) return error("401", "登录已失效，请重新登录");
        String carId = p.get("car_id");
        JsonObject car = carById(carId);
        if (path.equals("/login")) return ok(token, null);
        if (path.equals("/logout")) {
            tokens.remove(token);
            return ok(token, null);
        }
        if (path.equals("/user/device")) {
            devices.put(tokens.get(token), p.get("device_token") + "/" + p.get("device_type"));
            return ok(token, null);
        }
        if (path.equals("/car/stat")) {
            int[] n = new int[4];
            List<JsonObject> cars = objects(data.get("cars"));
            for (JsonObject c : cars) {
                int i = Arrays.asList("1001", "1002", "1003").indexOf(str(c, "status"));
                n[i < 0 ? 3 : i]++;
            }
            return ok(token, put(new JsonObject(), "total_cnt", cars.size(), "on_cnt", n[0], "off_cnt", n[1], "outline_cnt", n[2], "neverOnline_cnt", n[3]));
        }
        if (path.equals("/car/position") || path.equals("/car/positionByStatus") || path.equals("/car/position/search")) {
            String ids = "," + value(p, "car_ids", "0").replace(" ", "") + ",";
            JsonArray list = new JsonArray();
            for (JsonObject c : objects(data.get("cars"))) {
                boolean match = path.equals("/car/position") ? ids.equals(",0,") || ids.contains("," + str(c, "car_id") + ",")
                        : path.equals("/car/positionByStatus") ? str(c, "status").equals(p.get("car_status"))
                        : str(c, "car_no").toUpperCase().contains(value(p, "search_text", "").toUpperCase());
                if (match) list.add(pick(c, "car_id", "car_no", "status", "lat", "lng"));
            }
            return ok(token, list);
        }
        if (path.equals("/user/carfollowlist")) {
            List<JsonObject> followed = new ArrayList<JsonObject>();
            for (JsonObject c : objects(data.get("cars"))) {
                if (str(c, "is_followed").equals("1")) followed.add(pick(c, "car_id", "car_no", "is_followed"));
            }
            return ok(token, page(followed, p));
        }
        if (path.equals("/car/photo/list")) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject c : objects(data.get("cars"))) {
                int n = photos(str(c, "car_id")).size();
                if (n > 0) list.add(put(pick(c, "car_id", "car_no"), "photo_count", n));
            }
            return ok(token, toArray(list));
        }
        if (path.startsWith("/behavior/") || path.startsWith("/oil/") || path.startsWith("/breakdown/") || path.startsWith("/alarm/")) {
            return ok(token, statistics(path, p));
        }
        if (!path.startsWith("/car/")) return null;
        if (car == null) return error("1002", "车辆不存在");
        if (path.equals("/car/status")) {
            return ok(token, pick(car, "gps_speed", "rev", "tick", "address", "day_mileage", "status_text", "is_followed"));
        } else if (path.equals("/car/follow") || path.equals("/car/unfollow")) {
            car.addProperty("is_followed", path.equals("/car/follow") ? "1" : "0");
        } else if (path.equals("/car/sendmsg")) {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            lastMsgs.put(carId, put(new JsonObject(), "send_time", now, "content", value(p, "content", "")));
        } else if (path.equals("/car/lastmsg")) {
            JsonObject msg = lastMsgs.get(carId);
            return ok(token, msg != null ? msg : pick(new JsonObject(), "send_time", "content"));
        } else if (path.equals("/car/takephoto")) {
            JsonArray urls = photos(carId);
            urls.add(new JsonPrimitive(PHOTO_BASE + carId + "/" + (urls.size() + 1) + ".png"));
        } else if (path.equals("/car/photo/details")) {
            JsonArray list = new JsonArray();
            for (JsonElement url : photos(carId)) list.add(put(new JsonObject(), "photo_url", url.getAsString()));
            return ok(token, list);
        } else if (path.equals("/car/historytack")) {
            JsonArray history = new JsonArray(), alarms = new JsonArray();
            JsonObject tracks = obj(data, "tracks");
            String from = value(p, "start_time", ""), to = value(p, "end_time", "");
            for (JsonObject pt : objects(tracks.get(carId))) {
                String tick = str(pt, "tick");
                if (tick.compareTo(from) < 0 || tick.compareTo(to) > 0) continue;
                history.add(pick(pt, "lat", "lng", "speed", "rev", "tick"));
                String alarm = str(pt, "alarm");
                if (alarm.equals("true") || alarm.equals("1")) alarms.add(pick(pt, "lat", "lng"));
            }
            return ok(token, put(new JsonObject(), "history_list", history, "alarm_list", alarms));
        } else {
            return null;
        }
        return ok(token, null);
    }

    /** The /behavior, /oil, /breakdown and /alarm answers, from the dated records in range. */
    private JsonElement statistics(String path, Map<String, String> p) {
        String month = value(p, "month", "");
        String from = path.startsWith("/alarm/") ? month + "-01" : value(p, "start_date", "");
        String to = path.startsWith("/alarm/") ? month + "-31" : value(p, "end_date", "");
        String type = value(p, "type", "");
        boolean desc = !"asc".equals(p.get("sort"));
        if (path.equals("/behavior/stat")) return sums(inRange("behavior", from, to, null), BEHAVIOR_KEYS, null);
        if (path.equals("/oil/stat")) return sums(inRange("oil", from, to, null), OIL_KEYS, "aoc");
        if (path.equals("/behavior/rank")) return page(averages(inRange("behavior", from, to, null), "score", desc), p);
        if (path.equals("/oil/save/rank")) return page(averages(inRange("oil", from, to, null), "rate", desc), p);
        if (path.equals("/breakdown/stat")) {
            return put(new JsonObject(), "serious_cnt", inRange("breakdowns", from, to, "1").size(),
                    "generl_cnt", inRange("breakdowns", from, to, "2").size(), "no_effect_cnt", inRange("breakdowns", from, to, "3").size());
        }
        if (path.equals("/alarm/stat")) {
            Map<Integer, Integer> perDay = new TreeMap<Integer, Integer>();
            for (JsonObject r : inRange("alarms", from, to, type)) {
                int day = Integer.parseInt(str(r, "date").substring(8, 10));
                perDay.put(day, perDay.containsKey(day) ? perDay.get(day) + 1 : 1);
            }
            JsonArray list = new JsonArray();
            for (Map.Entry<Integer, Integer> e : perDay.entrySet()) list.add(put(new JsonObject(), "day", e.getKey(), "day_number", e.getValue()));
            return list;
        }
        boolean breakdowns = path.equals("/breakdown/rank");
        if (!breakdowns && !path.equals("/alarm/rank")) return null;
        Map<String, JsonObject> perCar = new LinkedHashMap<String, JsonObject>();
        for (JsonObject r : inRange(breakdowns ? "breakdowns" : "alarms", from, to, type)) {
            JsonObject item = perCar.get(str(r, "car_id"));
            if (item == null) {
                JsonObject car = carById(str(r, "car_id"));
                item = put(pick(r, "car_id", "car_no"), "number", 0, "is_followed", car == null ? "0" : str(car, "is_followed"));
                if (breakdowns) item.add("desc_list", new JsonArray());
                perCar.put(str(r, "car_id"), item);
            }
            item.addProperty("number", String.valueOf(Integer.parseInt(str(item, "number")) + 1));
            if (breakdowns) item.getAsJsonArray("desc_list").add(put(new JsonObject(), "time", (str(r, "date") + " " + str(r, "time")).trim(), "desc", str(r, "desc")));
        }
        return page(sorted(new ArrayList<JsonObject>(perCar.values()), "number", true), p);
    }

    /** The one filter: records of data list whose date lies in from..to (inclusive) and, if type is given, of that type. */
    private List<JsonObject> inRange(String list, String from, String to, String type) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject r : objects(data.get(list))) {
            String date = str(r, "date");
            if (date.compareTo(from) >= 0 && date.compareTo(to) <= 0 && (type == null || type.isEmpty() || type.equals(str(r, "type")))) out.add(r);
        }
        return out;
    }

    /** The one sort helper: by the numeric value of key, descending or ascending (stable). */
    private static List<JsonObject> sorted(List<JsonObject> list, final String key, final boolean desc) {
        Comparator<JsonObject> byKey = Comparator.comparingDouble(o -> number(str(o, key)));
        Collections.sort(list, desc ? byKey.reversed() : byKey);
        return list;
    }

    /** Sums of keys over records as strings; the key averaged (if any) gets the mean instead. */
    private static JsonObject sums(List<JsonObject> records, String[] keys, String averaged) {
        JsonObject d = new JsonObject();
        for (String k : keys) {
            double sum = 0;
            for (JsonObject r : records) sum += number(str(r, k));
            if (k.equals(averaged) && !records.isEmpty()) sum /= records.size();
            d.addProperty(k, format(sum));
        }
        return d;
    }

    /** [{car_no, key}] per car_no with the mean of key over its records, sorted by it. */
    private static List<JsonObject> averages(List<JsonObject> records, String key, boolean desc) {
        Map<String, double[]> acc = new LinkedHashMap<String, double[]>();
        for (JsonObject r : records) {
            double[] a = acc.get(str(r, "car_no"));
            if (a == null) acc.put(str(r, "car_no"), a = new double[2]);
            a[0] += number(str(r, key));
            a[1]++;
        }
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (Map.Entry<String, double[]> e : acc.entrySet()) {
            out.add(put(new JsonObject(), "car_no", e.getKey(), key, format(e.getValue()[0] / e.getValue()[1])));
        }
        return sorted(out, key, desc);
    }

    /** Page page (from 1) of page_size items (defaults 1 and 10). */
    private static JsonArray page(List<JsonObject> list, Map<String, String> p) {
        int page = Math.max(1, (int) number(value(p, "page", "1")));
        int size = Math.max(1, (int) number(value(p, "page_size", "10")));
        int from = Math.min(list.size(), (page - 1) * size);
        return toArray(list.subList(from, Math.min(list.size(), from + size)));
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return a;
    }

    private JsonObject carById(String carId) {
        for (JsonObject c : objects(data.get("cars"))) {
            if (str(c, "car_id").equals(carId)) return c;
        }
        return null;
    }

    private JsonArray photos(String carId) {
        JsonObject all = obj(data, "photos");
        if (!all.has(carId)) all.add(carId, new JsonArray());
        return all.getAsJsonArray(carId);
    }

    /** o's object member key, added empty if missing. */
    private static JsonObject obj(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    /** Adds key/value pairs to o: JSON values as they are, anything else as its string. */
    private static JsonObject put(JsonObject o, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof JsonElement) o.add((String) pairs[i], (JsonElement) pairs[i + 1]);
            else o.addProperty((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return o;
    }

    /** Copy of the given keys of o, every value as a string ("" if missing). */
    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) out.addProperty(k, str(o, k));
        return out;
    }

    private static List<JsonObject> objects(JsonElement array) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        if (array != null && array.isJsonArray()) {
            for (JsonElement e : array.getAsJsonArray()) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String value(Map<String, String> p, String key, String fallback) {
        return p.get(key) == null || p.get(key).isEmpty() ? fallback : p.get(key);
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 12 for 12.0, else rounded to two decimals (12.35). */
    private static String format(double d) {
        double r = Math.round(d * 100) / 100.0;
        return r == Math.rint(r) ? String.valueOf((long) r) : String.valueOf(r);
    }

    private static JsonObject ok(String token, JsonElement payload) {
        JsonObject o = put(new JsonObject(), "ret", new JsonPrimitive(0), "token", token);
        return payload == null ? o : put(o, "data", payload);
    }

    private static JsonObject error(String code, String msg) {
        return put(new JsonObject(), "ret", new JsonPrimitive(-1), "code", code, "msg", msg);
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> out = new HashMap<String, String>();
        if (form == null || form.isEmpty()) return out;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            if (!k.isEmpty()) out.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A solid green 8x8 PNG. */
    private static byte[] png() throws IOException {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) img.setRGB(x % 8, x / 8, new Color(17, 159, 51).getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
