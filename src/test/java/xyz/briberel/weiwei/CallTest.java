/*
 * Robolectric tests drive the app's calls end to end against the test server. Alice is logged in
 * with her socket connected, and each Peer is another user who acts as the other side of the call
 * through call:* frames and REST calls. The base class opens peers and closes them after each
 * test, takes a peer's events off its list one op at a time, builds the peer's signalling, and
 * polls GET /calls until a call row reaches a status. For screen share, a proxy projection token
 * counts its starts and stops in the static projection array, which consent() resets and
 * stopShare() reads.
 */
package xyz.briberel.weiwei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpSender;

import xyz.briberel.weiwei.ui.ChatActivity;
import xyz.briberel.weiwei.ui.RingtoneActivity;

/** Alice is logged in on the app; other users are Peers. Helpers for both call tests. */
abstract class CallTestBase extends AppTestBase {
    /**
     * Close actions for peers opened through peer(); closeAll runs them in the order they were
     * opened.
     */
    final List<AutoCloseable> open = new ArrayList<>();

    @Before public void connectAlice() throws Exception {
        login("13800000001");
        app.ws.connect();
        // Blocks until the socket reports connected, so every test starts with Alice online.
        waitFor("ws", app.ws::isConnected);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After public void closeAll() throws Exception { for (AutoCloseable c : open) c.close(); }

    /**
     * Logs the peer in against the stub server, connects it, and registers its close for after the
     * test.
     */
    Peer peer(String phone) throws Exception {
        Peer p = new Peer(server.url(), phone, "passw0rd1").connect();
        open.add(p::close);
        return p;
    }

    /**
     * Runs every main-looper task due within this span. Ring timeouts and the call timer fire this
     * way without real waiting.
     */
    static void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    /**
     * Reads a field by name, private ones included. T is unchecked, so a wrong type fails only
     * where the result is used.
     */
    static <T> T field(Object o, String name) { return ReflectionHelpers.getField(o, name); }

    /**
     * Null when no toast has been shown.
     */
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** Waits for the peer's next event with this op and takes it off the list. */
    static JSONObject await(Peer p, String op) {
        waitFor(op, () -> p.event(op) != null);
        JSONObject e = p.event(op);
        // Removal makes a later await for the same op return a newer event instead of this one.
        p.events.remove(e);
        return e;
    }

    /** A call:* frame from the peer on the call of {@code ref} (an event it got), back to its sender. */
    static void sig(Peer p, String op, JSONObject ref, Object... kv) throws Exception {
        // Events the peer receives from the app carry "from" as an object with an id, as in
        // call:invite. The reference that invite() builds carries a bare number. Either way the
        // frame goes back to that sender.
        JSONObject f = new JSONObject().put("op", op).put("callId", ref.getLong("callId"))
                .put("to", ref.optJSONObject("from") != null ? ref.getJSONObject("from").getLong("id") : ref.getLong("from"));
        // kv is read as name/value pairs. For example, ("sdp", json) adds "sdp": json. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) f.put((String) kv[i], kv[i + 1]);
        p.send(f);
    }

    /** The peer's answer: it takes every offered section, sending and receiving. */
    static JSONObject answer(JSONObject offer) throws Exception {
        // offer's "sdp" is the {type, sdp} object from the app's call:offer. Its SDP text is
        // echoed unchanged under type "answer".
        return new JSONObject().put("type", "answer").put("sdp", offer.getJSONObject("sdp").getString("sdp"));
    }

    static JSONObject offer(boolean video) throws Exception {
        // A minimal description: one audio section with mid 0, plus a video section with mid 1
        // when video is true, both sendrecv. The peer sends it when Alice is the callee.
        String s = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:s a0\r\n";
        if (video) s += "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\na=msid:s v0\r\n";
        return new JSONObject().put("type", "offer").put("sdp", s);
    }

    /** The peer calls Alice as the app does: the call row, then call:invite. Returns a frame to reply on. */
    static JSONObject invite(Peer p, String kind, long conv, String mode, boolean sfu) throws Exception {
        // Creates the call row first, with peerId 1 (Alice). The group flag is true only for mode
        // "group".
        long id = ((JSONObject) p.call("POST", "/calls", new JSONObject().put("peerId", 1).put("kind", kind)
                .put("convId", conv).put("group", mode.equals("group")))).getLong("id");
        // The invite reuses the new row's id, so later status checks find that row.
        p.send(new JSONObject().put("op", "call:invite").put("to", 1).put("callId", id).put("kind", kind).put("convId", conv).put("mode", mode).put("sfu", sfu));
        // Shaped like a received event, with from as the number 1, so sig() replies to Alice.
        return new JSONObject().put("callId", id).put("from", 1);
    }

    /** The call row in the peer's GET /calls, once it has this status. */
    static JSONObject record(Peer p, long callId, String status) {
        // A one-element array lets the polling lambda hand the matching row back out.
        JSONObject[] r = new JSONObject[1];
        waitFor("call " + status, () -> {
            try {
                // Each poll refetches the whole list. A checked failure is rethrown unchecked
                // because the predicate can't throw it.
                JSONArray a = (JSONArray) p.call("GET", "/calls", null);
                for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getLong("id") == callId) r[0] = a.getJSONObject(i);
            } catch (Exception e) { throw new RuntimeException(e); }
            // Keeps polling while the row is missing or has another status.
            return r[0] != null && status.equals(r[0].optString("status"));
        });
        return r[0];
    }

    /** The screen the app (CallCenter) started on its own, launched. */
    static <T extends Activity> T opened(Class<T> cls) {
        // peek leaves the start queued, and getNext then consumes it, so a second opened() sees
        // the next start.
        waitFor(cls.getSimpleName(), () -> shadowOf(App.get()).peekNextStartedActivity() != null);
        Intent it = shadowOf(App.get()).getNextStartedActivity();
        assertEquals(cls.getName(), it.getComponent().getClassName());
        return start(cls, it);
    }

    /** Starts and stops of the last granted projection token. */
    static final int[] projection = new int[2];

    /** Grants the screen-capture consent (a projection token that, as the system does, starts once); runs the service started. */
    static ScreenShareService consent(Activity a) {
        // Each consent's counts start from zero.
        projection[0] = projection[1] = 0;
        // Framework code reading the token from the result bundle asks the Binder for its local
        // interface. This Binder answers with a dynamic IMediaProjection proxy.
        Binder b = new Binder() {
            @Override public IInterface queryLocalInterface(String d) {
                return (IInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaProjection.class}, (p, m, args) -> {
                    // Post-increment: the first start sees 0 and passes, and any later start sees
                    // 1 or more and throws.
                    if (m.getName().equals("start") && projection[0]++ > 0) throw new IllegalStateException("Don't re-use the resultData");
                    if (m.getName().equals("stop")) projection[1]++;
                    // asBinder returns the Binder itself. Methods with a primitive return type get
                    // that type's zero value, taken from a fresh one-element array, such as false
                    // or 0. Void and object returns get null.
                    return m.getName().equals("asBinder") ? this
                            : m.getReturnType().isPrimitive() && m.getReturnType() != void.class ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null;
                });
            }
        };
        Bundle grant = new Bundle();
        grant.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, b);
        // Answers the consent request the activity started for a result with RESULT_OK and the
        // token.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtras(grant));
        Intent svc = shadowOf(App.get()).getNextStartedService();
        // Robolectric only records the started service, so the test creates it and delivers its
        // start command itself, with startId 1.
        ScreenShareService s = Robolectric.buildService(ScreenShareService.class, svc).create().startCommand(0, 1).get();
        // Waits for the share-started toast before the caller inspects the tracks.
        waitFor("screen share", () -> "已开始共享屏幕".equals(toast()));
        return s;
    }

    /** Tapping again stops the share and its service; the camera goes back on the sender. */
    static void stopShare(Activity a, int button, RtpSender sender) {
        click(a, button);
        assertEquals("已停止屏幕共享", toast());
        // Consumes the recorded stop of the share service.
        assertEquals(ScreenShareService.class.getName(), shadowOf(App.get()).getNextStoppedService().getComponent().getClassName());
        // After stopping, the sender carries the camera track object again, not a new one.
        assertSame(field(a, "videoTrack"), sender.track());
        assertNull(ScreenShareService.takeCapturer());
        assertEquals(1, projection[1]);                  // the capture ended with it
    }

    /** Two cameras: 0 faces front, 1 back. */
    static void cameras() {
        for (int i = 0; i < 2; i++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            // LENS_FACING is set to the loop index, so camera "0" is registered as front facing
            // and "1" as back facing.
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, i);
            shadowOf(App.get().getSystemService(CameraManager.class)).addCamera(String.valueOf(i), c);
        }
    }
}

/** CallActivity runs on Robolectric's clock (its wall-clock reads too), so call timers follow idleFor. */
@Config(instrumentedPackages = "xyz.briberel.weiwei.CallActivity")
public class CallTest extends CallTestBase {
    private Peer bob;

    /**
     * Runs after connectAlice. Bob is closed by closeAll.
     */
    @Before public void connectBob() throws Exception { bob = peer("13800000002"); }

    private long conv() throws Exception {
        // Bob opens or fetches his direct conversation with user 1. Each chat() call asks again.
        return ((JSONObject) bob.call("POST", "/convs/direct", new JSONObject().put("userId", 1))).getLong("id");
    }

    /** The chat with Bob, opened as the conversation list opens it. */
    private ChatActivity chat() throws Exception {
        // peerId 2 is Bob's user id.
        return start(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("convId", conv())
                .putExtra("title", "Bob").putExtra("peerId", 2L).putExtra("peerName", "Bob"));
    }

    private CallActivity dial(int button) throws Exception {
        ChatActivity chat = chat();
        click(chat, button);
        // next() takes the CallActivity start the chat queued and launches it.
        return next(chat, CallActivity.class);
    }

    /**
     * The timer only becomes visible once the call connects, so its visibility serves as the
     * connected signal.
     */
    private static boolean connected(CallActivity a) { return a.findViewById(R.id.timer).getVisibility() == View.VISIBLE; }

    /** Bob accepts the invite and answers the app's offer; the call connects. */
    private void accept(CallActivity a, JSONObject inv) throws Exception {
        // Order matters: the app sends its call:offer only after the accept, and the answer echoes
        // that offer.
        sig(bob, "call:accept", inv);
        sig(bob, "call:answer", inv, "sdp", answer(await(bob, "call:offer")));
        waitFor("connected", () -> connected(a));
    }

    /** The device plays any sound it is given, and its ringer is not silent. */
    private void sounds() {
        // Gives the ring stream a non-zero volume.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Every media source reports 30 000 ms of length and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
    }

    /**
     * Null whenever nothing is ringing.
     */
    private static Ringtone ringtone() { return ReflectionHelpers.getStaticField(CallRingtone.class, "ringtone"); }

    // ---- outgoing ----

    @Test public void outgoingVideoCallConnectsTimesAndHangsUp() throws Exception {
        CallActivity a = dial(R.id.btn_video_call);
        JSONObject inv = await(bob, "call:invite");
        assertEquals("video", inv.getString("kind"));
        assertEquals("Alice", inv.getJSONObject("from").getString("nickname"));
        accept(a, inv);
        // 65 s on the looper clock makes the timer read 01:05.
        idle(65);
        assertTrue(text(a, R.id.timer).startsWith("01:0"));
        click(a, R.id.btn_hangup_standalone);
        await(bob, "call:hangup");
        assertTrue(a.isFinishing());
        // The recorded duration is 65 s, with a tolerance of 1.
        assertEquals(65, record(bob, inv.getLong("callId"), "answered").getInt("durationSec"), 1);
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager.class).getMode());
    }

    @Test public void leavingTheCallScreenHangsUpAndFreesTheCamera() throws Exception {
        cameras();
        ChatActivity chat = chat();
        click(chat, R.id.btn_video_call);
        // Built by hand from the started intent, so the test controls the activity's lifecycle.
        ActivityController<CallActivity> c = Robolectric.buildActivity(CallActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
        accept(c.get(), await(bob, "call:invite"));
        c.pause().stop().destroy();                      // e.g. the back key, with no hang-up tap
        await(bob, "call:hangup");
        // The camera capturer's own flag shows it was stopped.
        assertFalse(CallTestBase.<Boolean>field(field(c.get(), "capturer"), "capturing"));
    }

    @Test public void outgoingCallEndsUnansweredRejectedOrCanceled() throws Exception {
        CallActivity a = dial(R.id.btn_audio_call);
        JSONObject inv = await(bob, "call:invite");
        // At 44 s the call is still ringing out; one more second ends it, so the timeout falls
        // between 44 and 45 s.
        idle(44);
        assertFalse(a.isFinishing());
        idle(1);
        assertTrue(a.isFinishing());
        assertEquals("对方暂时没有接听", toast());
        record(bob, inv.getLong("callId"), "missed");

        // Bob declines: he records it and tells the caller, as the app's reject button does
        a = dial(R.id.btn_audio_call);
        inv = await(bob, "call:invite");
        // Bob ends the row as declined himself before rejecting, so the server's status comes from
        // him.
        bob.call("POST", "/calls/" + inv.getLong("callId") + "/end", new JSONObject().put("status", "declined"));
        sig(bob, "call:reject", inv);
        waitFor("rejected", () -> "对方拒绝接听".equals(toast()));
        assertTrue(a.isFinishing());
        record(bob, inv.getLong("callId"), "declined");

        a = dial(R.id.btn_audio_call);
        inv = await(bob, "call:invite");
        // Hanging up before any answer leaves the row canceled.
        click(a, R.id.btn_hangup_standalone);
        await(bob, "call:hangup");
        record(bob, inv.getLong("callId"), "canceled");
    }

    // ---- incoming ----

    @Test public void callEndedWhileTheEngineLoadsBuildsNone() throws Exception {
        // With the chat in front, the invite opens the call screen directly.
        chat();
        invite(bob, "video", 0, "1v1", false);
        CallActivity a = opened(CallActivity.class);
        click(a, R.id.btn_accept);                       // the engine waits for the ICE servers…
        click(a, R.id.btn_hangup_standalone);            // …and the call ends first
        // Waits one second of real time, not looper time, so work off the main looper has time to
        // finish; no peer connection may be built.
        long t = System.currentTimeMillis();
        waitFor("ICE servers", () -> System.currentTimeMillis() > t + 1000);
        assertNull(field(a, "pc"));
    }

    @Test public void incomingCallInFrontRingsAndIsAnswered() throws Exception {
        sounds();
        chat();
        JSONObject ref = invite(bob, "audio", 0, "1v1", false);
        CallActivity a = opened(CallActivity.class);
        assertEquals("Bob", text(a, R.id.peer_name));
        assertEquals(app.getString(R.string.incoming_audio), text(a, R.id.status));
        // Ringing both vibrates and plays the ringtone.
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(ringtone().isPlaying());
        click(a, R.id.btn_accept);
        await(bob, "call:accept");
        // Accepting clears the ringtone.
        assertNull(ringtone());
        // As the callee, Alice receives the offer and sends the answer.
        sig(bob, "call:offer", ref, "sdp", offer(false));
        await(bob, "call:answer");
        waitFor("connected", () -> connected(a));
        sig(bob, "call:hangup", ref);
        waitFor("hung up", a::isFinishing);
        assertEquals("对方已挂断", toast());
        record(bob, ref.getLong("callId"), "answered");
    }

    @Test public void incomingCallInBackgroundNotifiesThenDeclinedOrMissed() throws Exception {
        // No screen is started, so the app is in the background and shows notification 1001
        // instead.
        JSONObject ref = invite(bob, "video", 0, "1v1", false);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor("notification", () -> shadowOf(nm).getNotification(1001) != null);
        Notification n = shadowOf(nm).getNotification(1001);
        assertNotNull(n.fullScreenIntent);
        // Opens the screen from the intent saved in the notification's content PendingIntent.
        CallActivity a = start(CallActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(app.getString(R.string.incoming_video), text(a, R.id.status));
        // Showing the incoming screen removes the notification.
        assertNull(shadowOf(nm).getNotification(1001));
        click(a, R.id.btn_reject);
        await(bob, "call:reject");
        record(bob, ref.getLong("callId"), "declined");

        ref = invite(bob, "audio", 0, "1v1", false);     // the screen above keeps the app in front
        CallActivity b = opened(CallActivity.class);
        // 45 s without an answer: the app rejects on its own and the row becomes missed.
        idle(45);
        await(bob, "call:reject");
        assertTrue(b.isFinishing());
        assertEquals("来电已超时", toast());
        record(bob, ref.getLong("callId"), "missed");
    }

    // ---- controls ----

    @Test public void inCallControls() throws Exception {
        cameras();
        CallActivity a = dial(R.id.btn_video_call);
        accept(a, await(bob, "call:invite"));
        AudioManager am = app.getSystemService(AudioManager.class);
        assertTrue(am.isSpeakerphoneOn());                   // video calls start on the speaker
        click(a, R.id.btn_q_speaker);
        assertFalse(am.isSpeakerphoneOn());
        click(a, R.id.btn_q_mute);
        assertFalse(((MediaStreamTrack) field(a, "audioTrack")).enabled());
        click(a, R.id.btn_q_flip);
        assertEquals("已切换后置摄像头", toast());
        click(a, R.id.btn_q_camera);
        assertFalse(((MediaStreamTrack) field(a, "videoTrack")).enabled());

        // the full panel: shown while calling out, folded after 5 s, back with the toggle
        idle(5);
        View panel = a.findViewById(R.id.call_actions), local = a.findViewById(R.id.local_renderer);
        assertEquals(View.GONE, panel.getVisibility());
        click(a, R.id.btn_toggle_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("收起", text(a, R.id.btn_toggle_panel));
        click(a, R.id.btn_camera);
        assertEquals("摄像头已关闭", toast());
        // With the camera off, the local preview is dimmed to alpha 0.15.
        assertEquals(0.15f, local.getAlpha(), 0.001);
        // Before the swap, the local view has the small picture-in-picture width.
        int pip = local.getLayoutParams().width;
        click(a, R.id.btn_swap);
        assertEquals(pip, a.findViewById(R.id.remote_renderer).getLayoutParams().width);
        // After the swap, the remote view takes that width and the local view fills its parent (-1
        // is MATCH_PARENT).
        assertEquals(-1, local.getLayoutParams().width);
        idle(5);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("展开", text(a, R.id.btn_toggle_panel));
    }

    // ---- screen share ----

    @Test public void screenShareReplacesCameraUntilTappedAgain() throws Exception {
        cameras();                                       // the camera keeps running meanwhile
        CallActivity a = dial(R.id.btn_video_call);
        accept(a, await(bob, "call:invite"));
        click(a, R.id.btn_q_screen);
        // consent() returns the running share service, which posted its foreground notification as
        // 7201.
        assertEquals(7201, shadowOf(consent(a)).getLastForegroundNotificationId());
        RtpSender video = field(a, "videoSender");
        // During the share, the video sender carries the screen track.
        assertSame(field(a, "screenTrack"), video.track());
        stopShare(a, R.id.btn_q_screen, video);
    }

    // ---- ringtone ----

    @Test public void ringtoneChoiceIsCopiedPlayedAndRestored() throws Exception {
        sounds();
        RingtoneActivity r = start(RingtoneActivity.class, new Intent(app, RingtoneActivity.class));
        LinearLayout root = r.findViewById(R.id.wa_root);
        int n = root.getChildCount();                        // …, 系统默认, 选择本地 MP3, 恢复默认
        // The picker row is second from the end.
        root.getChildAt(n - 2).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(r).getNextStartedActivityForResult();
        File song = new File(app.getCacheDir(), "song.mp3"), copy = new File(app.getFilesDir(), "ringtone.mp3");
        // Five bytes beginning with the ID3 tag marker, enough to compare the copy byte for byte.
        Files.write(song.toPath(), new byte[] {'I', 'D', '3', 4, 0});
        shadowOf(r).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        // The picked file is copied into filesDir as ringtone.mp3.
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(copy.toPath()));
        CallRingtone.start(app);
        assertTrue(ringtone().isPlaying());
        assertEquals(Uri.fromFile(copy), ringtone().getUri());

        // The system-default row switches playback back to the default ringtone URI.
        root.getChildAt(n - 3).performClick();
        CallRingtone.start(app);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), ringtone().getUri());
        // The restore row deletes the copied file.
        root.getChildAt(n - 1).performClick();
        assertFalse(copy.exists());
        // Stops the ringtone so it doesn't outlive the test.
        CallRingtone.stop();
    }

    // ---- reminder ----

    @Test public void reminderNotificationOpensItsChat() throws Exception {
        long conv = conv();
        // Gives the chat a message to load once the notification opens it.
        bob.call("POST", "/convs/" + conv + "/messages", new JSONObject().put("type", "text").put("body", "明早九点开会"));
        app.sendBroadcast(new Intent(app, ReminderReceiver.class).putExtra("text", "记得回复").putExtra("convId", conv).putExtra("title", "Bob"));
        // idle(0) runs the receiver's already queued work without moving the clock.
        idle(0);
        // The notification is looked up by tag CHANNEL and by the conversation id narrowed to int.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(ReminderReceiver.CHANNEL, (int) conv);
        assertEquals("记得回复", n.extras.getString(Notification.EXTRA_TEXT));
        ChatActivity c = start(ChatActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        androidx.recyclerview.widget.RecyclerView list = c.findViewById(R.id.msg_list);
        waitFor("its messages", () -> list.getAdapter().getItemCount() > 0);
    }
}
