/*
 * Robolectric tests that drive group calls from start to finish against the test server. The app
 * runs as activities, and the other members act as Peer signalling clients. In big rooms a member
 * can also hold an Sfu WebSocket that reads the offers the SFU sends it. Helpers build a group,
 * start a call from the group info screen through the kind and member pickers, press dialog
 * buttons, and let a peer take an invite and answer the app's offer. Small-room tests check
 * per-member connections and screen share. Big-room tests check the msid lines in SFU offers and
 * the mic request, approve and kick flow. The last test covers an incoming call through its
 * notification.
 */
package xyz.briberel.weiwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.webrtc.RtpSender;

import xyz.briberel.weiwei.ui.ChatActivity;
import xyz.briberel.weiwei.ui.GroupInfoActivity;

public class GroupCallTest extends CallTestBase {

    /** Group "Team" of Alice (1), Bob (2), Carol and {@code extra} more; Carol logs in as 13800000102. */
    private long group(long owner, int extra) {
        // Slots 0 and 1 are the existing users 1 and 2, and the rest are created here. For
        // example, group(1, 1) gives a length of 4: slot 2 is Carol and slot 3 is "U3". The owner
        // is passed apart from the member ids.
        long[] ids = new long[3 + extra];
        ids[0] = 1;
        ids[1] = 2;
        // The phone is the shared prefix with the index appended, so the peers log in as created
        // users by index. Carol is index 2 and U3 is index 3.
        for (int i = 2; i < ids.length; i++) ids[i] = server.addUser("1380000010" + i, "passw0rd1", i == 2 ? "Carol" : "U" + i);
        return server.addGroup("Team", owner, ids);
    }

    /** A member's SFU socket, opened with a token as the app opens it; joins with an empty offer. */
    private class Sfu extends WebSocketClient {
        /**
         * The socket thread appends to this list while the test thread scans it and removes from
         * it in waitFor, so the list must be safe for concurrent reads and writes.
         */
        final List<JSONObject> in = new CopyOnWriteArrayList<>();

        Sfu(JSONObject t) throws Exception {
            // The room, uid and token from the token response become query parameters on the SFU
            // url.
            super(URI.create(t.getString("url") + "?room=" + t.getString("room") + "&uid=" + t.getLong("uid") + "&token=" + t.getString("token")));
            // The call blocks until the handshake completes, so the offer below is never sent on a
            // closed socket. Passing close to open ties this socket's teardown to the base class's
            // shared list.
            connectBlocking();
            open.add(this::close);
            // An offer with no media sections joins the room as a pure receiver.
            offer("");
        }

        @Override public void onOpen(ServerHandshake h) {}
        @Override public void onMessage(String s) { try { in.add(new JSONObject(s)); } catch (Exception ignored) {} }
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception e) {}

        void offer(String sections) throws Exception {
            // This is a bare session header with the caller's media sections appended, wrapped as
            // {type, sdp:{type, sdp}}.
            send(new JSONObject().put("type", "offer").put("sdp", new JSONObject().put("type", "offer")
                    .put("sdp", "v=0\r\no=- 9 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + sections)).toString());
        }

        /** The SDP of the next offer the SFU sends this member. */
        String nextOffer() {
            waitFor("sfu offer", () -> in.stream().anyMatch(o -> "offer".equals(o.optString("type"))));
            // The oldest offer is taken, and removing it lets the next call return the following
            // offer, not the same one again.
            JSONObject o = in.stream().filter(x -> "offer".equals(x.optString("type"))).findFirst().get();
            in.remove(o);
            return o.optJSONObject("sdp").optString("sdp");
        }
    }

    private Sfu sfu(Peer p, long g) throws Exception {
        // The token request names the group as convId, and the response object feeds the Sfu
        // constructor.
        return new Sfu((JSONObject) p.call("POST", "/sfu/token", new JSONObject().put("convId", g)));
    }

    /** On the group's info page: group call, kind (0 voice, 1 video), tick picker rows, start. */
    private GroupCallActivity call(long g, int kind, int... rows) {
        GroupInfoActivity info = start(GroupInfoActivity.class, new Intent(app, GroupInfoActivity.class).putExtra("convId", g));
        // The member list must be loaded first, which waits out the screen's background load.
        waitFor("members", () -> ((ListView) info.findViewById(R.id.member_list)).getCount() > 0);
        click(info, R.id.btn_group_call);
        // The first dialog is the kind choice: item 0 is voice and item 1 is video. Tapping it
        // replaces the latest dialog with the member picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Each row is ticked in the picker. For example, rows 0, 1 and 2 in a group(1, 1) group
        // tick Bob, Carol and U3.
        for (int r : rows) shadowOf(picker).clickOnItem(r);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        return next(info, GroupCallActivity.class);
    }

    /** Taps a button of the shown dialog with this message. */
    private static void answerDialog(String message, int button) {
        // A one-slot array lets the wait lambda hand the matching dialog out.
        AlertDialog[] d = new AlertDialog[1];
        waitFor(message, () -> {
            for (Dialog x : ShadowDialog.getShownDialogs())
                if (x instanceof AlertDialog && x.isShowing() && message.contentEquals(shadowOf((AlertDialog) x).getMessage())) d[0] = (AlertDialog) x;
            return d[0] != null;
        });
        d[0].getButton(button).performClick();
    }

    /** The member takes the invite it got and answers the app's offer; returns the invite. */
    private static JSONObject join(Peer p) throws Exception {
        JSONObject inv = await(p, "call:invite");
        // Accept goes first, because the app sends its offer only after it gets the accept.
        sig(p, "call:accept", inv);
        sig(p, "call:answer", inv, "sdp", answer(await(p, "call:offer")));
        return inv;
    }

    private static String members(GroupCallActivity a) { return text(a, R.id.gc_members); }

    private static String status(GroupCallActivity a) { return text(a, R.id.gc_status); }

    private static String micStatus(Peer p, long g) throws Exception { return ((JSONObject) p.call("GET", "/convs/" + g + "/mic", null)).getString("status"); }

    // ---- small room ----

    @Test public void smallRoomConnectsEachMemberWhoAccepts() throws Exception {
        long g = group(1, 1);
        Peer bob = peer("13800000002"), carol = peer("13800000102"), dan = peer("13800000103");
        // This is a voice call with all three other members ticked: Bob joins, Carol rejects and
        // Dan (U3) never answers.
        GroupCallActivity a = call(g, 0, 0, 1, 2);
        JSONObject ic = await(carol, "call:invite");
        assertEquals("Team", ic.getString("groupName"));
        sig(carol, "call:reject", ic);
        JSONObject ib = join(bob);
        waitFor("Bob connected", () -> members(a).contains("Bob  · 已连接"));
        assertTrue(members(a).contains("Carol  · 呼叫中"));
        // The count 2 is Alice plus Bob. Carol still ringing is not counted.
        assertEquals("群通话进行中 · 2 人", status(a));
        click(a, R.id.gc_hangup);
        await(bob, "call:hangup");
        await(dan, "call:hangup");                       // still ringing: told too
        assertTrue(a.isFinishing());
        record(bob, ib.getLong("callId"), "answered");
    }

    // ---- screen share in a group call ----

    @Test public void groupScreenShareReplacesCameraForEachMember() throws Exception {
        cameras();                                       // the camera keeps running meanwhile
        Peer bob = peer("13800000002");
        GroupCallActivity a = call(group(1, 0), 1, 0);
        join(bob);
        waitFor("Bob connected", () -> members(a).contains("已连接"));
        click(a, R.id.gc_screen);
        consent(a);
        // Senders are keyed by uid, so 2L is Bob. After consent his sender must carry the screen
        // track itself, not the camera.
        RtpSender toBob = ((Map<Long, RtpSender>) field(a, "videoSenders")).get(2L);
        assertSame(field(a, "screenTrack"), toBob.track());
        stopShare(a, R.id.gc_screen, toBob);
    }

    // ---- big room ----

    @Test public void bigRoomHostSeesRosterDecidesMicRequestsAndKicks() throws Exception {
        long g = group(1, 4);
        Peer bob = peer("13800000002"), carol = peer("13800000102");
        // Video, with all six other members of group(1, 4) ticked; the invite then reports an SFU
        // room.
        GroupCallActivity a = call(g, 1, 0, 1, 2, 3, 4, 5);
        JSONObject inv = await(bob, "call:invite");
        assertTrue(inv.getBoolean("sfu"));
        sig(bob, "call:accept", inv);                    // accepting joins the room, with no mesh connection
        // Alice owns the group: her request is approved at once and she publishes
        waitFor("published", () -> CallTestBase.<Boolean>field(a, "micApproved"));
        Sfu sb = sfu(bob, g);
        String fromAlice = sb.nextOffer();
        // msid 1 is Alice's uid, so Bob receives her video. The assertion message prints the SDP
        // when it fails.
        assertTrue(fromAlice, fromAlice.contains("m=video") && fromAlice.contains("a=msid:1 "));
        waitFor("roster", () -> status(a).equals("大房间通话中 · 2 人"));
        assertTrue(members(a).contains("Bob"));

        bob.call("POST", "/convs/" + g + "/mic/request", null);
        carol.call("POST", "/convs/" + g + "/mic/request", null);
        idle(2);                                         // the host's 2 s poll finds both requests
        // Bob's request is approved and Carol's is refused, and the server's mic state is then
        // checked for each.
        answerDialog("Bob 申请连麦", AlertDialog.BUTTON_POSITIVE);
        answerDialog("Carol 申请连麦", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("approved", await(bob, "call:mic").getString("action"));
        // The lambda cannot throw checked exceptions, so the API failure is rethrown unchecked.
        waitFor("Carol refused", () -> { try { return "none".equals(micStatus(carol, g)); } catch (Exception e) { throw new RuntimeException(e); } });

        // Bob publishes: the SFU offers his video to Alice as stream "2"; its tile lets her kick him
        sb.offer("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=sendrecv\r\na=msid:sfu-video v2\r\n");
        // The tile only gets a click listener once a remote stream fills it; the listener is what
        // offers the kick.
        waitFor("Bob's tile", () -> a.findViewById(R.id.gc_video_1).hasOnClickListeners());
        click(a, R.id.gc_video_1);
        answerDialog("将 Bob 踢出连麦？", AlertDialog.BUTTON_POSITIVE);
        assertEquals("kick", await(bob, "call:mic").getString("action"));
        assertEquals("none", micStatus(bob, g));
        // After the kick, no remote stream entry remains on Alice's side.
        assertTrue(((Map<?, ?>) field(a, "peers")).isEmpty());
        click(a, R.id.gc_hangup);
        // Alice's hangup shows on Bob's socket as a peers list with one entry, which is Bob
        // himself.
        waitFor("Alice left", () -> sb.in.stream().anyMatch(o -> o.has("peers") && o.optJSONArray("peers").length() == 1));
    }

    @Test public void bigRoomMemberAsksToSpeakAndIsKicked() throws Exception {
        // Bob owns this group, so he decides Alice's mic request here.
        long g = group(2, 4);
        Peer bob = peer("13800000002");
        Sfu sb = sfu(bob, g);
        // A chat screen in front lets the incoming invite open the call screen directly.
        start(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("convId", g).putExtra("title", "Team").putExtra("isGroup", true));
        JSONObject ref = invite(bob, "audio", g, "group", true);
        GroupCallActivity a = opened(GroupCallActivity.class);
        click(a, R.id.gc_accept);
        assertEquals(ref.getLong("callId"), await(bob, "call:accept").getLong("callId"));
        // the status line is soon replaced by roster updates, so the request is checked on the server
        waitFor("asked", () -> { try { return bob.call("GET", "/convs/" + g + "/mic/pending", null).toString().contains("\"uid\":1"); } catch (Exception e) { throw new RuntimeException(e); } });
        bob.call("POST", "/convs/" + g + "/mic/decide", new JSONObject().put("userId", 1).put("agree", true));
        String o = sb.nextOffer();
        // After approval, Alice's stream appears in Bob's offer as send-only from her side.
        assertTrue(o, o.contains("a=msid:1 ") && o.contains("a=sendonly"));
        bob.call("POST", "/convs/" + g + "/mic/kick", new JSONObject().put("userId", 1));
        waitFor("kicked", () -> "你已被群主移出连麦".equals(status(a)));
        o = sb.nextOffer();
        // After the kick, the next offer drops Alice's stream.
        assertFalse(o, o.contains("a=msid:1 "));
    }

    // ---- incoming group call ----

    @Test public void incomingGroupCallDeclinedFromNotificationJoinedInFront() throws Exception {
        long g = group(2, 0);
        Peer bob = peer("13800000002"), carol = peer("13800000102");
        // No activity is started, so the invite goes to a notification instead of a screen.
        JSONObject rc = invite(carol, "audio", g, "group", false);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor("notification", () -> shadowOf(nm).getNotification(1002) != null);
        Notification n = shadowOf(nm).getNotification(1002);
        assertNotNull(n.fullScreenIntent);
        // The screen is opened from the notification's content intent, as tapping it would.
        GroupCallActivity d = start(GroupCallActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("Team", text(d, R.id.gc_title));
        assertEquals("Carol 邀请你加入群通话", status(d));
        click(d, R.id.gc_reject);
        assertEquals(rc.getLong("callId"), await(carol, "call:reject").getLong("callId"));

        rc = invite(carol, "audio", g, "group", false);   // the screen above keeps the app in front
        GroupCallActivity e = opened(GroupCallActivity.class);
        sig(carol, "call:hangup", rc);                    // Carol gives up while it rings
        waitFor("closed", e::isFinishing);
        // When the caller hangs up, the ringing screen closes and vibration stops.
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        JSONObject rb = invite(bob, "video", g, "group", false);   // the screen above keeps the app in front
        GroupCallActivity a = opened(GroupCallActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.gc_camera).getVisibility());
        click(a, R.id.gc_accept);
        await(bob, "call:accept");
        // Here Bob offers and the app answers, the reverse of join().
        sig(bob, "call:offer", rb, "sdp", offer(true));
        await(bob, "call:answer");
        waitFor("joined", () -> members(a).contains("Bob  · 已连接"));
        assertEquals("群通话进行中 · 2 人", status(a));
    }
}
