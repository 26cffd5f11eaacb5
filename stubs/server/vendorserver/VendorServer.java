/*
 * Stand-in for the vendor's web service, which cannot be had here: a small HTTP server on loopback
 * with the three calls the app makes (update, bind, unbind). Bindings are kept in memory; every
 * answer is Result-shaped JSON {"state":..., "msg":..., "value":...}. The latest release comes from
 * a JSON data file (stubs/server/release.json by default).
 *
 * Start: mvn -B test-compile exec:java -Dexec.args="PORT [RELEASE_FILE]"
 */
package vendorserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class VendorServer {
    private final HttpServer mServer;
    private final JSONObject mRelease;
    /** binding id -> the bind request that made it */
    private final Map<String, JSONObject> mBindings = new ConcurrentHashMap<>();
    private final AtomicLong mNextId = new AtomicLong(1);

    public VendorServer(int port, String releaseFile) throws IOException {
        mRelease = JSON.parseObject(new String(Files.readAllBytes(Paths.get(releaseFile)), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public Map<String, JSONObject> getBindings() {
        return mBindings;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            JSONObject request = JSON.parseObject(read(exchange.getRequestBody()));
            if (request == null) {
                request = new JSONObject();
            }
            switch (exchange.getRequestURI().getPath()) {
                case "/app/api/update":
                    answer = update(request);
                    break;
                case "/app/api/bind":
                    answer = bind(request);
                    break;
                case "/app/api/unbind":
                    answer = unbind(request);
                    break;
                default:
                    break;
            }
        }
        byte[] body = answer == null ? "Not Found".getBytes(StandardCharsets.UTF_8)
                : JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The latest release, or null when the app already runs it. */
    private JSONObject update(JSONObject request) {
        boolean latest = mRelease.getString("sn").equals(request.getString("sn"));
        return result(true, "", latest ? null : mRelease);
    }

    private synchronized JSONObject bind(JSONObject request) {
        String sn = request.getString("sn");
        String phone = request.getString("phone");
        if (sn == null || sn.isEmpty() || phone == null || phone.isEmpty()) {
            return result(false, "Serial and phone are required", null);
        }
        for (JSONObject binding : mBindings.values()) {
            if (sn.equals(binding.getString("sn"))) {
                return result(false, "This device is already bound", null);
            }
        }
        String id = String.valueOf(mNextId.getAndIncrement());
        mBindings.put(id, request);
        return result(true, "", id);
    }

    private JSONObject unbind(JSONObject request) {
        String id = request.getString("id");
        if (id == null || mBindings.remove(id) == null) {
            return result(false, "No such binding", null);
        }
        return result(true, "", null);
    }

    private static JSONObject result(boolean state, String msg, Object value) {
        JSONObject result = new JSONObject(true);
        result.put("state", state);
        result.put("msg", msg);
        result.put("value", value);
        return result;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            body.write(buf, 0, len);
        }
        return body.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String release = args.length > 1 ? args[1] : "stubs/server/release.json";
        new VendorServer(port, release);
        System.out.println("Vendor server stand-in on http://127.0.0.1:" + port);
    }
}
