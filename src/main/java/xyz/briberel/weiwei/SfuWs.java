/*
 * Opens a WebSocket to the given SFU URL and relays its open, JSON-message and close events to one
 * Listener through the main looper. send and close act on the client from the latest connect.
 */
package xyz.briberel.weiwei;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/** 群通话大房间的 SFU 信令连接；回调都在主线程（onMessage 会直接改界面）。 */
public class SfuWs {

    public interface Listener {
        void onOpen();
        void onMessage(JSONObject msg);
        void onClose();
    }

    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebSocketClient client;

    public SfuWs(Listener listener) { this.listener = listener; }

    public void connect(String url) {
        client = new WebSocketClient(URI.create(url)) {
            @Override public void onOpen(ServerHandshake h) { main.post(listener::onOpen); }
            @Override public void onMessage(String text) {
                JSONObject o;
                // Frames that are not a JSON object are dropped without notice.
                try { o = new JSONObject(text); } catch (Exception e) { return; }
                main.post(() -> listener.onMessage(o));
            }
            @Override public void onClose(int code, String reason, boolean remote) { main.post(listener::onClose); }
            // Errors are not reported; only onOpen, onMessage and onClose reach the listener.
            @Override public void onError(Exception e) {}
        };
        // connect returns at once; the handshake completes on the library's own thread.
        client.connect();
    }

    /** 未连接时抛出异常（调用处已捕获） */
    public void send(JSONObject msg) { client.send(msg.toString()); }

    public void close() { if (client != null) client.close(); }
}
