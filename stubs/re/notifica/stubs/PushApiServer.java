/*
 * Stand-in for the push API server, which can't be had here. A small working server on 127.0.0.1
 * that the tests and the example start in-process (port 0 takes a free port). It checks the app's
 * Basic key and secret, keeps what each endpoint is sent, and answers errors as JSON
 * {"error": "..."} with a 4xx status. Sign-in is not rebuilt: signIn(userName) hands out a token
 * pair in-process.
 */
package re.notifica.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushApiServer implements HttpHandler {

    public static class Device {
        public final Set<String> tags = ConcurrentHashMap.newKeySet();
        public volatile JSONObject location;
    }

    public static class Upload {
        public final String contentType;
        public final byte[] bytes;

        Upload(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    public final List<JSONObject> replies = new CopyOnWriteArrayList<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    public final AtomicInteger requests = new AtomicInteger();

    private final Map<String, String> userNames = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final String authorization;
    private final HttpServer server;

    public PushApiServer(String key, String secret) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((key + ":" + secret).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Signs a new user in and answers as the token endpoint does.
     */
    public JSONObject signIn(String userName) throws JSONException {
        String userId = UUID.randomUUID().toString();
        userNames.put(userId, userName);
        return issueTokens(userId);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String route = exchange.getRequestMethod() + " " + path.replaceFirst("^/device/[^/]+/", "/device/{id}/");
        int status = 200;
        JSONObject answer;
        try {
            try {
                answer = route.equals("GET /user/me") ? user(exchange.getRequestHeaders().getFirst("Authorization"))
                        : route(route, path, exchange.getRequestHeaders().getFirst("Authorization"),
                                exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } catch (ApiError e) {
                status = e.status;
                answer = new JSONObject().put("error", e.getMessage());
            } catch (JSONException e) {
                status = 400;
                answer = new JSONObject().put("error", "Invalid request: " + e.getMessage());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // As the library asks: a kept-alive connection that the server closed fails the next request.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String route, String path, String authorization, String contentType, byte[] body)
            throws ApiError, JSONException {
        if (!this.authorization.equals(authorization)) {
            throw new ApiError(401, "Invalid application key or secret");
        }
        String text = new String(body, StandardCharsets.UTF_8);
        switch (route) {
            case "POST /device": {
                JSONObject device = new JSONObject(text);
                devices.putIfAbsent(device.getString("deviceID"), new Device());
                return device;
            }
            case "PUT /device/{id}/addtags": {
                Device device = device(path.split("/")[2]);
                JSONArray tags = new JSONObject(text).getJSONArray("tags");
                for (int i = 0; i < tags.length(); i++) {
                    device.tags.add(tags.getString(i));
                }
                return new JSONObject().put("tags", new JSONArray(device.tags));
            }
            case "PUT /device/{id}/removetag": {
                Device device = device(path.split("/")[2]);
                device.tags.remove(new JSONObject(text).getString("tag"));
                return new JSONObject().put("tags", new JSONArray(device.tags));
            }
            case "PUT /device/{id}/location": {
                Device device = device(path.split("/")[2]);
                device.location = new JSONObject(text);
                return device.location;
            }
            case "POST /reply":
            case "POST /event": {
                JSONObject item = new JSONObject(text);
                device(item.optString("deviceID"));
                (route.equals("POST /reply") ? replies : events).add(item);
                return item;
            }
            case "POST /upload": {
                String name = UUID.randomUUID().toString();
                uploads.put(name, new Upload(contentType, body));
                return new JSONObject().put("filename", name);
            }
            case "POST /oauth/token": {
                Map<String, String> form = new HashMap<>();
                for (String pair : text.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                            keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
                }
                if (!"refresh_token".equals(form.get("grant_type"))) {
                    throw new ApiError(400, "unsupported_grant_type");
                }
                String userId = form.get("refresh_token") == null ? null : refreshTokens.remove(form.get("refresh_token"));
                if (userId == null) {
                    throw new ApiError(400, "invalid_grant");
                }
                accessTokens.values().remove(userId);
                return issueTokens(userId);
            }
            default:
                throw new ApiError(404, "Not found: " + route);
        }
    }

    private Device device(String deviceId) throws ApiError {
        Device device = devices.get(deviceId);
        if (device == null) {
            throw new ApiError(404, "Device not found");
        }
        return device;
    }

    private JSONObject user(String authorization) throws ApiError, JSONException {
        String userId = authorization == null || !authorization.startsWith("Bearer ") ? null
                : accessTokens.get(authorization.substring("Bearer ".length()));
        if (userId == null) {
            throw new ApiError(401, "Invalid access token");
        }
        return new JSONObject().put("userID", userId).put("userName", userNames.get(userId));
    }

    private JSONObject issueTokens(String userId) throws JSONException {
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, userId);
        refreshTokens.put(refreshToken, userId);
        return new JSONObject().put("access_token", accessToken).put("token_type", "Bearer")
                .put("expires_in", 3600).put("refresh_token", refreshToken);
    }
}
