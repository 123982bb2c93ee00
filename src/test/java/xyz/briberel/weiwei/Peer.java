/*
 * Logs a second user in over HTTP, then makes API calls and opens a WebSocket as that user, so a
 * test can act and observe from the other side of a chat. The constructor must succeed first,
 * because it sets the token and id that every later call uses. connect() must run before send(),
 * and events only starts filling once the socket is open.
 */
package xyz.briberel.weiwei;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.json.JSONTokener;

/** The other user in a test: logged in to the server stand-in with its own token and socket. */
public class Peer {
    public final String token;
    public final long id;
    /**
     * The socket's listener thread adds to this list while the test thread reads it, which is why
     * it is a copy-on-write list. Frames that parse as a JSON object are kept in arrival order;
     * any other frame is dropped.
     */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final String base;
    private WebSocketClient socket;

    public Peer(String base, String phone, String password) throws Exception {
        this.base = base;
        // Logs in without a token; the reply's token and user.id become this peer's identity. A
        // 4xx reply, such as wrong credentials, throws here, so no Peer is built.
        JSONObject r = (JSONObject) call(null, "POST", "/auth/login", new JSONObject().put("phone", phone).put("password", password));
        token = r.getString("token");
        id = r.getJSONObject("user").getLong("id");
    }

    /** An API call as this user: method, path under /api, JSON body or null. */
    public Object call(String method, String path, JSONObject body) throws Exception {
        return call(token, method, path, body);
    }

    /**
     * Sends the body as UTF-8 JSON and reads the reply with JSONTokener, so the result can be a
     * JSONObject, a JSONArray, or null for an empty body. A status of 400 or more throws: the
     * message is the reply's error field when the reply is a JSON object, otherwise the raw text.
     */
    private Object call(String token, String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/api" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // getErrorStream can return null, and then the body stays empty.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) { if (in != null) in.transferTo(buf); }
        String s = buf.toString("UTF-8").trim();
        Object v = s.isEmpty() ? null : new JSONTokener(s).nextValue();
        if (code >= 400) throw new Exception(v instanceof JSONObject ? ((JSONObject) v).optString("error") : s);
        return v;
    }

    /** Opens this user's socket; events land in {@link #events}. */
    public Peer connect() throws Exception {
        // Builds the socket URL from the HTTP base by replacing the leading "http" with "ws", so
        // http becomes ws and https becomes wss; the token travels in the query string.
        socket = new WebSocketClient(URI.create(base.replaceFirst("^http", "ws") + "/ws?token=" + token)) {
            @Override public void onOpen(ServerHandshake h) {}
            @Override public void onMessage(String text) { try { events.add(new JSONObject(text)); } catch (Exception ignored) {} }
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception e) {}
        };
        // connectBlocking waits for the handshake to finish; false means the socket did not open.
        if (!socket.connectBlocking()) throw new Exception("socket not open");
        return this;
    }

    public void send(JSONObject frame) { socket.send(frame.toString()); }

    /** The first event with this op received so far, or null. */
    public JSONObject event(String op) {
        for (JSONObject e : events) if (op.equals(e.optString("op"))) return e;
        return null;
    }

    public void close() { if (socket != null) socket.close(); }
}
