/*
 * Holds one WebSocket to the server's /ws endpoint, authenticated by the session token in the
 * query, and hands each JSON frame to every registered Listener on the main thread. connect and
 * disconnect are synchronized and replace the client field. Nothing here reconnects after a close;
 * connect must be called again.
 */
package xyz.briberel.weiwei;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/** 实时连接：{base}/ws?token=…（ws/wss），收到的事件在主线程分发给所有监听者。 */
public class Ws {

    public interface Listener { void onEvent(JSONObject event); }

    private final Session session;
    /**
     * The copy-on-write list lets a listener add or remove listeners while a dispatch loop is
     * iterating it.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private WebSocketClient client;

    public Ws(Session session) { this.session = session; }

    /**
     * A repeated registration is ignored, so each listener receives an event once.
     */
    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }

    /** 未注册过的监听者直接忽略 */
    public void removeListener(Listener l) { listeners.remove(l); }

    /**
     * The field is read once so a concurrent disconnect cannot null it between the two checks.
     */
    public boolean isConnected() { WebSocketClient c = client; return c != null && c.isOpen(); }

    /** 已在连接中或已连上则不再新开 */
    public synchronized void connect() {
        if (client != null && !client.isClosing() && !client.isClosed()) return;
        Handler main = new Handler(Looper.getMainLooper());
        try {
            // replaceFirst turns http into ws and https into wss; a missing token is sent as an
            // empty parameter.
            URI uri = URI.create(Api.base().replaceFirst("^http", "ws") + "/ws?token="
                    + URLEncoder.encode(session.token() == null ? "" : session.token(), "UTF-8"));
            client = new WebSocketClient(uri) {
                @Override public void onOpen(ServerHandshake h) {}
                @Override public void onMessage(String text) {
                    JSONObject ev;
                    try { ev = new JSONObject(text); } catch (Exception e) { return; }
                    main.post(() -> { for (Listener l : listeners) l.onEvent(ev); });
                }
                @Override public void onClose(int code, String reason, boolean remote) {}
                @Override public void onError(Exception e) {}
            };
            client.connect();
        } catch (Exception ignored) {}
    }

    public synchronized void disconnect() {
        if (client != null) client.close();
        client = null;
    }

    /** 发送一帧（如 call:* 信令）；未连接时抛出异常 */
    public void send(JSONObject frame) { client.send(frame.toString()); }
}
