package xyz.briberel.weiwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import xyz.briberel.weiwei.ui.ChatActivity;

/** CallActivity runs on Robolectric's clock (its wall-clock reads too), so call timers follow idleFor. */
@Config(instrumentedPackages = "xyz.briberel.weiwei.CallActivity")
public class CallTest extends AppTestBase {
    protected Peer bob;

    @Before public void connectBoth() throws Exception {
        login("13800000001");
        app.ws.connect();
        waitFor("ws", app.ws::isConnected);
        bob = new Peer(server.url(), "13800000002", "passw0rd1").connect();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After public void closePeer() { bob.close(); }

    // ---- helpers (also used by GroupCallTest) ----

    static void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /** Waits for the peer's next event with this op and takes it off the list. */
    static JSONObject await(Peer p, String op) {
        waitFor(op, () -> p.event(op) != null);
        JSONObject e = p.event(op);
        p.events.remove(e);
        return e;
    }

    /** A call:* frame from the peer, on the call of {@code ref} (an event it got), to its sender. */
    static void sig(Peer p, String op, JSONObject ref, Object... kv) throws Exception {
        JSONObject f = new JSONObject().put("op", op).put("callId", ref.getLong("callId"))
                .put("to", ref.optJSONObject("from") != null ? ref.getJSONObject("from").getLong("id") : ref.getLong("from"));
        for (int i = 0; i < kv.length; i += 2) f.put((String) kv[i], kv[i + 1]);
        p.send(f);
    }

    /** The peer's answer: it takes every offered section, sending and receiving. */
    static JSONObject answer(JSONObject offer) throws Exception {
        return new JSONObject().put("type", "answer").put("sdp", offer.getJSONObject("sdp").getString("sdp"));
    }

    static JSONObject offer(boolean video) throws Exception {
        String s = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:s a0\r\n";
        if (video) s += "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\na=msid:s v0\r\n";
        return new JSONObject().put("type", "offer").put("sdp", s);
    }

    /** The call row as the peer's GET /calls lists it, once its status is {@code status}. */
    static JSONObject record(Peer p, long callId, String status) {
        JSONObject[] r = new JSONObject[1];
        waitFor("call " + callId + " " + status, () -> {
            try {
                JSONArray a = (JSONArray) p.call("GET", "/calls", null);
                for (int i = 0; i < a.length(); i++)
                    if (a.getJSONObject(i).getLong("id") == callId) r[0] = a.getJSONObject(i);
            } catch (Exception e) { throw new RuntimeException(e); }
            return r[0] != null && status.equals(r[0].optString("status"));
        });
        return r[0];
    }

    /** Opens the chat with Bob as the conversation list does, and taps a call button there. */
    private CallActivity dial(int button) throws Exception {
        long conv = ((JSONObject) bob.call("POST", "/convs/direct", new JSONObject().put("userId", 1))).getLong("id");
        ChatActivity chat = start(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("convId", conv)
                .putExtra("title", "Bob").putExtra("peerId", 2L).putExtra("peerName", "Bob"));
        chat.findViewById(button).performClick();
        return next(chat, CallActivity.class);
    }

    /** Bob accepts the invite, answers the app's offer; the call connects. */
    private void accept(CallActivity a, JSONObject inv) throws Exception {
        sig(bob, "call:accept", inv);
        sig(bob, "call:answer", inv, "sdp", answer(await(bob, "call:offer")));
        waitFor("connected", () -> a.findViewById(R.id.timer).getVisibility() == View.VISIBLE);
    }

    // ---- 1. outgoing call ----

    @Test public void outgoingVideoCallConnectsTimesAndHangsUp() throws Exception {
        CallActivity a = dial(R.id.btn_video_call);
        JSONObject inv = await(bob, "call:invite");
        assertEquals("video", inv.getString("kind"));
        assertEquals("Alice", inv.getJSONObject("from").getString("nickname"));
        accept(a, inv);
        idle(65);
        assertEquals("01:05", text(a, R.id.timer));
        a.findViewById(R.id.btn_hangup_standalone).performClick();
        await(bob, "call:hangup");
        assertTrue(a.isFinishing());
        JSONObject r = record(bob, inv.getLong("callId"), "answered");
        assertEquals(65, r.getInt("durationSec"));
        assertEquals("in", r.getString("direction"));
    }

    @Test public void outgoingCallEndsUnansweredRejectedOrCanceled() throws Exception {
        CallActivity a = dial(R.id.btn_audio_call);
        JSONObject inv = await(bob, "call:invite");
        idle(44);
        assertFalse(a.isFinishing());
        idle(1);
        assertTrue(a.isFinishing());
        assertEquals("对方暂时没有接听", ShadowToast.getTextOfLatestToast());
        record(bob, inv.getLong("callId"), "missed");

        // Bob declines: he records it and tells the caller, as the app does on its reject button.
        a = dial(R.id.btn_audio_call);
        inv = await(bob, "call:invite");
        bob.call("POST", "/calls/" + inv.getLong("callId") + "/end", new JSONObject().put("status", "declined").put("durationSec", 0));
        sig(bob, "call:reject", inv);
        CallActivity b = a;
        waitFor("rejected", b::isFinishing);
        assertEquals("对方拒绝接听", ShadowToast.getTextOfLatestToast());
        record(bob, inv.getLong("callId"), "declined");

        a = dial(R.id.btn_audio_call);
        inv = await(bob, "call:invite");
        a.findViewById(R.id.btn_hangup_standalone).performClick();
        await(bob, "call:hangup");
        record(bob, inv.getLong("callId"), "canceled");
    }
}
