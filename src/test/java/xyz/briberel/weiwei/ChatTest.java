/*
 * Robolectric tests of the chat screen against the stub server. open() logs Alice in, taps a
 * conversation row on the main screen and waits for her socket. Tests seed messages through
 * server.sendAs or a Peer's REST calls, then read the MessageAdapter's items and the laid-out
 * rows. Helpers find a message by type and body, scroll its row into view to reach the bubble,
 * drive long-press menus, picker results and red packet dialogs, and fund wallets through paid
 * top-up orders. Coverage runs from history loading, echo handling and refused sends through
 * media, red packets, message actions, group details, rich bubbles and call buttons.
 */
package xyz.briberel.weiwei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.Billing;
import xyz.briberel.weiwei.adapter.MessageAdapter;
import xyz.briberel.weiwei.model.Message;
import xyz.briberel.weiwei.ui.ChatActivity;
import xyz.briberel.weiwei.ui.GroupInfoActivity;
import xyz.briberel.weiwei.ui.MainActivity;
import xyz.briberel.weiwei.ui.VideoPlayerActivity;
import xyz.briberel.weiwei.ui.WebViewActivity;

/** The chat screen, opened from the conversation list; Bob (and Carol) act through the server. */
public class ChatTest extends AppTestBase {
    /** A 4x2 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAEElEQVR4nGP4z8AARwzIHABvqgf5gNwAKAAAAABJRU5ErkJggg==");

    /**
     * The server's direct conversation between user 1 (Alice) and user 2 (Bob).
     */
    private long bobConv() { return server.directConvId(1, 2); }

    /** Logs Alice in, starts the main screen and taps the conversation row with this name. */
    private ChatActivity open(String name) throws Exception {
        // Logs in only when needed, so a test that logged in earlier keeps its session.
        if (!app.session.isLoggedIn()) login("13800000001");
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        RecyclerView list = main.findViewById(R.id.conv_list);
        // Rows appear only after the list loads, so the search is repeated until this name shows
        // up.
        waitFor("row " + name, () -> row(list, name) != null);
        row(list, name).performClick();
        ChatActivity chat = next(main, ChatActivity.class);
        // The server must hold a socket for user 1 before the test sends live messages.
        waitFor("socket", () -> server.socketCount(1) > 0);
        return chat;
    }

    /**
     * Only rows attached to the RecyclerView are scanned, so a row that is off screen is not found
     * and null is returned. contentEquals compares against any CharSequence text.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (name.contentEquals(((TextView) v.findViewById(R.id.name)).getText())) return v;
        }
        return null;
    }

    private static List<Message> items(ChatActivity a) {
        return ((MessageAdapter) ((RecyclerView) a.findViewById(R.id.msg_list)).getAdapter()).items();
    }

    /** Waits for a message of this type (and body, if given) in the chat's list. */
    private static Message await(ChatActivity a, String type, String body) {
        Message[] found = new Message[1];
        // The match is captured in the predicate itself, so it is never looked up twice.
        waitFor(type + " " + body, () -> (found[0] = find(a, type, body)) != null);
        return found[0];
    }

    private static Message find(ChatActivity a, String type, String body) {
        // Returns the first match in list order. A null body matches any body.
        for (Message m : items(a)) if (type.equals(m.type) && (body == null || body.equals(m.body))) return m;
        return null;
    }

    /** The message's row, scrolled into view. */
    private static View rowOf(ChatActivity a, Message m) {
        RecyclerView rv = a.findViewById(R.id.msg_list);
        int pos = items(a).indexOf(m);
        rv.scrollToPosition(pos);
        // The holder exists only after the layout pass that follows the scroll.
        waitFor("row laid out", () -> rv.findViewHolderForAdapterPosition(pos) != null);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static View bubble(ChatActivity a, Message m) {
        // The bubble is the first child of the row's content container.
        return ((ViewGroup) rowOf(a, m).findViewById(R.id.content)).getChildAt(0);
    }

    /** Long-presses a message, checks the offered actions and picks one. */
    private static void act(ChatActivity a, Message m, String pick, String... offered) {
        rowOf(a, m).findViewById(R.id.content).performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence s : shadowOf(d).getItems()) items.add(s.toString());
        // The offered actions must match exactly, including their order.
        assertEquals(Arrays.asList(offered), items);
        // When pick is null, the dialog is only checked and left open.
        if (pick != null) shadowOf(d).clickOnItem(items.indexOf(pick));
    }

    private static void waitToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Intent waitStarted(Activity a) {
        Intent[] it = new Intent[1];
        // Each poll consumes a queued start; the first one found is returned.
        waitFor("activity started", () -> (it[0] = shadowOf(a).getNextStartedActivity()) != null);
        return it[0];
    }

    /** Texts of all TextViews inside a view. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        // Depth-first: a view's own text comes before its children's. Views that are neither
        // TextView nor ViewGroup add nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole response body from the URL.
        try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
    }

    /** Funds a wallet the only way money comes in: a top-up order marked paid by test code. */
    private void fund(long uid, JSONObject order) throws Exception {
        // Marks the order's tradeNo as paid for this user id on the stub server.
        Billing.markPaid(server, uid, order.getString("tradeNo"));
    }

    @Test public void openShowsLatest50ScrolledToEndAndClearsUnread() throws Exception {
        // Seeds 55 messages, m0 to m54. The screen keeps the latest 50, so the list runs from m5
        // to m54.
        for (int i = 0; i < 55; i++) server.sendAs(2, bobConv(), "text", "m" + i, null);
        ChatActivity chat = open("Bob");
        waitFor("50 messages", () -> items(chat).size() == 50);
        assertEquals("m5", items(chat).get(0).body);
        assertEquals("m54", items(chat).get(49).body);
        RecyclerView rv = chat.findViewById(R.id.msg_list);
        waitFor("scrolled to end", () -> ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition() == 49);
        // Opening the chat brings the first conversation's unread count to zero.
        assertEquals(0, app.api.convs().getJSONObject(0).getInt("unread"));
    }

    @Test public void sendTextShowsOnceDespiteEcho() throws Exception {
        server.sendAs(2, bobConv(), "text", "hi", null);
        ChatActivity chat = open("Bob");
        waitFor("loaded", () -> find(chat, "text", "hi") != null);
        int[] echoes = {0};
        // Counts every "msg" frame the app's socket receives.
        app.ws.addListener(e -> { if ("msg".equals(e.optString("op"))) echoes[0]++; });
        EditText input = chat.findViewById(R.id.input);
        // Input that is only whitespace is not sent.
        input.setText("   ");
        chat.findViewById(R.id.btn_send).performClick();
        // " hello " is trimmed and shows up as "hello".
        input.setText(" hello ");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("", input.getText().toString());
        waitFor("echo", () -> echoes[0] == 1 && find(chat, "text", "hello") != null);
        // Waits 300 ms of real time so the send's reply also arrives.
        long settle = System.currentTimeMillis() + 300;
        waitFor("send reply", () -> System.currentTimeMillis() > settle);
        // Both the echo and the reply arrived, yet the list holds only "hi" and "hello".
        assertEquals(2, items(chat).size());
        assertEquals(2, server.allMessages(bobConv()).length());
    }

    @Test public void refusedTextStaysInTheInput() throws Exception {
        long team = server.addGroup("Team", 2, 1, 2);
        Peer bob = new Peer(server.url(), "13800000002", "passw0rd1");
        // Bob mutes user 1 in Team for 10 minutes.
        bob.call("POST", "/groups/" + team + "/mute", new JSONObject().put("userId", 1).put("muted", true).put("minutes", 10));
        ChatActivity chat = open("Team");
        EditText input = chat.findViewById(R.id.input);
        input.setText("hush");
        chat.findViewById(R.id.btn_send).performClick();
        waitToast("你已被禁言");
        // A refused send keeps the text in the input.
        assertEquals("hush", input.getText().toString());
    }

    @Test public void receivesLiveMessagesOfThisConversationOnly() throws Exception {
        server.sendAs(2, bobConv(), "text", "hi", null);
        long team = server.addGroup("Team", 2, 1, 2);
        ChatActivity chat = open("Bob");
        Peer bob = new Peer(server.url(), "13800000002", "passw0rd1");
        // Posted before "live", so it has had its chance to reach this chat by the time "live"
        // appears.
        bob.call("POST", "/convs/" + team + "/messages", new JSONObject().put("type", "text").put("body", "elsewhere"));
        bob.call("POST", "/convs/" + bobConv() + "/messages", new JSONObject().put("type", "text").put("body", "live"));
        assertFalse(await(chat, "text", "live").mine);
        assertNull(find(chat, "text", "elsewhere"));
    }

    /** Picks a file for the image or file button as the system picker would. */
    private static void pick(ChatActivity chat, int button, File f) {
        chat.findViewById(button).performClick();
        ShadowActivity.IntentForResult req = shadowOf(chat).getNextStartedActivityForResult();
        // The buttons must use the GET_CONTENT picker. Its result then carries a file URI.
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.getAction());
        shadowOf(chat).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** MediaRecorder as on a device: recording creates the output file (the stock shadow writes none). */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Known bytes that the uploaded voice file is checked against.
         */
        static final byte[] CLIP = "aac frames".getBytes();

        @Implementation @Override protected void start() {
            super.start();
            // A failed write is rethrown unchecked because start() declares no checked exceptions.
            try { Files.write(new File(getOutputPath()).toPath(), CLIP); } catch (Exception e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Installs the Recorder shadow for this test only.
     */
    @Config(shadows = Recorder.class)
    @Test public void sendsImageFileAndVoice() throws Exception {
        server.sendAs(2, bobConv(), "text", "hi", null);
        ChatActivity chat = open("Bob");
        File png = new File(chat.getFilesDir(), "pic.png");
        Files.write(png.toPath(), PNG);
        pick(chat, R.id.btn_image, png);
        Message img = await(chat, "image", "[图片]");
        assertEquals(4, img.width);
        assertEquals(2, img.height);
        // The upload returns byte for byte what was sent.
        assertArrayEquals(PNG, fetch(App.absUrl(img.fileUrl)));
        bubble(chat, img).performClick();
        // Tapping an image opens a dialog whose view is an ImageView.
        ImageView viewer = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        waitFor("image shown", () -> viewer.getDrawable() != null);
        // a camera-sized photo is decoded near its bubble's size, not at full resolution
        File photo = new File(chat.getFilesDir(), "photo.png");
        // Written through the JVM's ImageIO, because the file only needs to be a real 2000x1000
        // PNG.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2000, 1000, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
        pick(chat, R.id.btn_image, photo);
        waitFor("photo sent", () -> items(chat).stream().anyMatch(x -> x.width == 2000));
        Message big = items(chat).stream().filter(x -> x.width == 2000).findFirst().get();
        waitFor("photo shown", () -> ((ImageView) bubble(chat, big)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) bubble(chat, big)).getDrawable()).getBitmap().getWidth() > 100);
        ImageView photoView = (ImageView) bubble(chat, big);
        int shown = ((BitmapDrawable) photoView.getDrawable()).getBitmap().getWidth();
        // For example, a 200 px wide bubble allows at most 400 px of decoded width.
        assertTrue("decoded " + shown + " px wide", shown <= 2 * photoView.getLayoutParams().width);

        File txt = new File(chat.getFilesDir(), "notes.txt");
        Files.write(txt.toPath(), "hello file".getBytes());
        pick(chat, R.id.btn_file, txt);
        Message file = await(chat, "file", null);
        // "hello file" is 10 bytes, shown as "10 B".
        assertTrue(texts(bubble(chat, file)).contains("10 B"));
        bubble(chat, file).performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("hello file", new String(fetch(view.getDataString())));

        // record (the permission is asked first), stop after 2 s
        chat.findViewById(R.id.btn_voice).performClick();
        // The first tap only requests the microphone permission.
        ShadowActivity.PermissionsRequest req = shadowOf(chat).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, req.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not deliver the permission result, so the callback is invoked by hand
        // with a grant.
        chat.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("停止录音", text(chat, R.id.btn_voice));
        // Real time, since recording length is measured by the clock, so the duration reaches at
        // least 2 s.
        Thread.sleep(2000);
        chat.findViewById(R.id.btn_voice).performClick();
        Message voice = await(chat, "voice", null);
        assertTrue(voice.duration >= 2);
        assertTrue(texts(bubble(chat, voice)).contains(voice.duration + "\""));
        assertArrayEquals(Recorder.CLIP, fetch(App.absUrl(voice.fileUrl)));
        DataSource[] played = new DataSource[1];
        // Records which source the player opened. It reports 3000 ms of length and prepares
        // immediately.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played[0] = ds; return new ShadowMediaPlayer.MediaInfo(3000, 0); });
        System.gc(); // the row's label must still be found after a collection
        bubble(chat, voice).performClick();
        waitToast("播放中…");
        assertEquals(DataSource.toDataSource(App.absUrl(voice.fileUrl)), played[0]);
        // the row waves while the 3 s clip plays, and shows the plain duration once it ends
        String label = voice.duration + "\"";
        List<String> playing = texts(bubble(chat, voice));
        // While playing, a label is three characters from ▁▃▅, a space, then the duration, e.g.
        // ▅▁▃ 2".
        assertTrue(playing.toString(), playing.stream().anyMatch(t -> t.matches("[▁▃▅]{3} " + label)));
        // Advancing 3000 ms on the looper plays the clip to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(texts(bubble(chat, voice)).contains(label));
    }

    /** Fills the red packet dialog and sends it. */
    private static void sendPacket(ChatActivity chat, String yuan, String count, String greeting) {
        chat.findViewById(R.id.btn_redpacket).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view holds three EditTexts in order: amount in yuan, count and greeting.
        ViewGroup box = (ViewGroup) shadowOf(d).getView();
        ((EditText) box.getChildAt(0)).setText(yuan);
        ((EditText) box.getChildAt(1)).setText(count);
        ((EditText) box.getChildAt(2)).setText(greeting);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Taps a red packet bubble and waits for its dialog. */
    private static AlertDialog openPacket(ChatActivity chat, Message rp) {
        // The dialog that was latest before the tap, so a new one can be told apart.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        bubble(chat, rp).performClick();
        waitFor("packet dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void sendRedPacketChargesWallet() throws Exception {
        server.sendAs(2, bobConv(), "text", "hi", null);
        ChatActivity chat = open("Bob");
        sendPacket(chat, "0.5", "2", "新年快乐");
        // The wallet is still empty, so the first send is refused.
        waitToast("余额不足");
        // Funds 1 through a USDT top-up order that is then marked paid.
        fund(1, app.api.usdtCreate("1"));
        sendPacket(chat, "0.5", "2", "新年快乐");
        waitToast("红包已发送");
        Message rp = await(chat, "redpacket", null);
        // After the 0.5 packet, 500 000 of the funded amount remains, and the ledger records -500
        // 000.
        assertEquals(500_000, server.balance(1));
        JSONObject tx = app.api.wallet().getJSONArray("txs").getJSONObject(0);
        assertEquals("redpacket_send", tx.getString("kind"));
        assertEquals(-500_000, tx.getLong("amountFen"));
        assertEquals("新年快乐", ((TextView) bubble(chat, rp).findViewById(R.id.rp_bubble_title)).getText().toString());
        AlertDialog d = openPacket(chat, rp);
        assertEquals("新年快乐\n剩余 0.50 元", shadowOf(d).getMessage().toString());
        // The sender's own packet offers no grab button.
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test public void grabRedPacketOnceWhileSomeLeft() throws Exception {
        long carol = server.addUser("13800000003", "passw0rd1", "Carol");
        long team = server.addGroup("Team", 2, 1, 2, carol);
        Peer bob = new Peer(server.url(), "13800000002", "passw0rd1");
        fund(2, (JSONObject) bob.call("POST", "/wallet/recharge", new JSONObject().put("amount", "1")));
        // A single-share packet with totalFen 30, shown to Alice as 0.30.
        bob.call("POST", "/redpackets", new JSONObject().put("convId", team).put("totalFen", 30).put("count", 1).put("greeting", "抢"));
        ChatActivity chat = open("Team");
        Message rp = await(chat, "redpacket", null);
        AlertDialog d = openPacket(chat, rp);
        assertEquals("抢\n剩余 0.30 元", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("领取成功：0.30 元");
        // A second grab by the same user is refused.
        openPacket(chat, rp).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("你已经领过这个红包了");
        assertEquals(300_000, server.balance(1));
        assertEquals("redpacket", app.api.wallet().getJSONArray("txs").getJSONObject(0).getString("kind"));
        Peer c = new Peer(server.url(), "13800000003", "passw0rd1");
        // Carol's grab fails with the server's message. If it succeeded, the AssertionError is an
        // Error rather than an Exception, so it escapes the catch and fails the test.
        try { c.call("POST", "/redpackets/" + new JSONObject(rp.extraJson).getLong("packetId") + "/grab", null); throw new AssertionError("grabbed an empty packet"); }
        catch (Exception e) { assertEquals("手慢了，红包已被领完", e.getMessage()); }
    }

    @Test public void longPressCopiesRecallsAndDeletes() throws Exception {
        server.sendAs(2, bobConv(), "text", "from bob", null);
        server.sendAs(1, bobConv(), "text", "mine 1", null);
        server.sendAs(1, bobConv(), "text", "mine 2", null);
        ChatActivity chat = open("Bob");
        // Another user's message offers copy and delete only.
        act(chat, await(chat, "text", "from bob"), "复制", "复制", "删除");
        waitToast("已复制");
        assertEquals("from bob", chat.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        // Own messages also offer recall.
        act(chat, await(chat, "text", "mine 1"), "撤回", "复制", "撤回", "删除");
        // A recalled message stays in place, as the second of three items.
        waitFor("recalled", () -> items(chat).size() == 3 && items(chat).get(1).recalled);
        Message recalled = items(chat).get(1);
        assertEquals("消息已撤回", ((TextView) bubble(chat, recalled)).getText().toString());
        // A recalled message offers only delete.
        act(chat, recalled, null, "删除");

        Message m2 = await(chat, "text", "mine 2");
        act(chat, m2, "删除", "复制", "撤回", "删除");
        waitFor("deleted", () -> find(chat, "text", "mine 2") == null);
        JSONArray left = app.api.messages(bobConv(), 50);
        // The server's listing no longer holds the deleted message.
        for (int i = 0; i < left.length(); i++) assertTrue(left.getJSONObject(i).getLong("id") != m2.id);
    }

    @Test public void selectionModeKeepsBubblesAndToggles() throws Exception {
        server.sendAs(2, bobConv(), "text", "pick me", null);
        ChatActivity chat = open("Bob");
        Message m = await(chat, "text", "pick me");
        List<Message> toggled = new ArrayList<>();
        ((MessageAdapter) ((RecyclerView) chat.findViewById(R.id.msg_list)).getAdapter()).setSelection(true, new HashSet<>(), toggled::add);
        View content = rowOf(chat, m).findViewById(R.id.content);
        // In selection mode the content still shows just the bubble's text.
        assertEquals(List.of("pick me"), texts(content));
        content.performClick();
        assertEquals(List.of(m), toggled);
    }

    @Test public void groupChatShowsSendersAndOpensGroupInfo() throws Exception {
        long team = server.addGroup("Team", 2, 1, 2);
        server.sendAs(2, team, "text", "hello team", null);
        ChatActivity chat = open("Team");
        Message m = await(chat, "text", "hello team");
        TextView sender = rowOf(chat, m).findViewById(R.id.sender_name);
        assertEquals(View.VISIBLE, sender.getVisibility());
        assertEquals("Bob", sender.getText().toString());
        // Group chats hide the call buttons.
        assertEquals(View.GONE, chat.findViewById(R.id.btn_audio_call).getVisibility());
        chat.findViewById(R.id.title).performClick();
        Intent it = shadowOf(chat).getNextStartedActivity();
        assertEquals(GroupInfoActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(team, it.getLongExtra(GroupInfoActivity.EXTRA_CONV_ID, 0));
    }

    @Test public void richBubblesFromOthersOpenTheirViews() throws Exception {
        long carol = server.addUser("13800000003", "passw0rd1", "Carol");
        login("13800000001");
        // Uploads 16 zero bytes as Alice, so Bob's video message has a file to point at.
        File mp4 = new File(app.getCacheDir(), "clip.mp4");
        Files.write(mp4.toPath(), new byte[16]);
        JSONObject up = app.api.upload(mp4, "video/mp4");
        long conv = bobConv();
        server.sendAs(2, conv, "video", "", new JSONObject().put("fileId", up.getString("id")).put("name", "clip.mp4"));
        server.sendAs(2, conv, "link", "看看", new JSONObject().put("url", "https://example.org/a").put("title", "A"));
        server.sendAs(2, conv, "location", "外滩", new JSONObject().put("lat", 31.24).put("lng", 121.49).put("title", "外滩"));
        server.sendAs(2, conv, "card", "Carol", new JSONObject().put("userId", carol).put("name", "Carol"));
        ChatActivity chat = open("Bob");

        Message video = await(chat, "video", null);
        bubble(chat, video).performClick();
        Intent it = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(App.absUrl(video.fileUrl), it.getStringExtra("url"));
        assertEquals("clip.mp4", it.getStringExtra("title"));

        bubble(chat, await(chat, "link", null)).performClick();
        it = shadowOf(chat).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("https://example.org/a", it.getStringExtra("url"));

        bubble(chat, await(chat, "location", null)).performClick();
        // The coordinates become the geo URI's query, with the comma percent-encoded.
        assertEquals("geo:0,0?q=31.24%2C121.49", shadowOf(chat).getNextStartedActivity().getDataString());

        bubble(chat, await(chat, "card", null)).performClick();
        // The card's chat start is polled for, since it appears later rather than on the tap.
        it = waitStarted(chat);
        assertEquals(ChatActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(server.directConvId(1, carol), it.getLongExtra(ChatActivity.EXTRA_CONV_ID, 0));
        assertEquals(carol, it.getLongExtra(ChatActivity.EXTRA_PEER_ID, 0));
        assertEquals("Carol", it.getStringExtra(ChatActivity.EXTRA_TITLE));
    }

    @Test public void callButtonsStartCallAsCaller() throws Exception {
        server.sendAs(2, bobConv(), "text", "hi", null);
        ChatActivity chat = open("Bob");
        for (String kind : new String[]{"audio", "video"}) {
            chat.findViewById("audio".equals(kind) ? R.id.btn_audio_call : R.id.btn_video_call).performClick();
            Intent it = shadowOf(chat).getNextStartedActivity();
            assertEquals(CallActivity.class.getName(), it.getComponent().getClassName());
            // The default is true, so this assert only passes when the intent says false.
            assertFalse(it.getBooleanExtra("incoming", true));
            assertEquals(2, it.getLongExtra("peerId", 0));
            assertEquals(kind, it.getStringExtra("kind"));
            assertEquals(bobConv(), it.getLongExtra("convId", 0));
        }
    }
}
