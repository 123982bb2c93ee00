/*
 * Drives the favorites, search, mentions, notifications, call-record and chat-backup screens as
 * Alice, while Bob acts through a Peer or is seeded straight into the server. Each test seeds
 * data, opens one activity, waits for text to appear, then taps views. It then checks which
 * activity was started and with which extras, or what the server now holds. tap, hold and pick
 * simulate input, and chat() takes the started chat intent. The backup tests install
 * MediaStoreStandIn so that an exported file can be found on disk and read back.
 */
package xyz.briberel.weiwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.briberel.weiwei.MomentsTest.await;
import static xyz.briberel.weiwei.MomentsTest.file;
import static xyz.briberel.weiwei.MomentsTest.find;
import static xyz.briberel.weiwei.MomentsTest.positive;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import xyz.briberel.weiwei.ui.CallRecordsActivity;
import xyz.briberel.weiwei.ui.ChatActivity;
import xyz.briberel.weiwei.ui.ChatBackupActivity;
import xyz.briberel.weiwei.ui.FavoritesActivity;
import xyz.briberel.weiwei.ui.GlobalSearchActivity;
import xyz.briberel.weiwei.ui.MentionsActivity;
import xyz.briberel.weiwei.ui.MomentsActivity;
import xyz.briberel.weiwei.ui.NotificationsActivity;

/** Favorites, global search, mentions, notifications, call records, chat backup. Alice is logged in; Bob is a Peer. */
public class SocialTest extends AppTestBase {
    private Peer bob;
    /**
     * Id of the one-to-one conversation between users 1 and 2. The server creates it on demand in
     * users(), so it is valid before any message is sent.
     */
    private long direct;

    /**
     * Runs before each test: Alice logs in through the app, and Bob logs in over HTTP with his own
     * session.
     */
    @Before public void users() throws Exception {
        login("13800000001");
        bob = new Peer(server.url(), "13800000002", "passw0rd1");
        direct = server.directConvId(1, 2);
    }

    // ---- helpers ----
    static <T extends Activity> T open(Class<T> cls) { return start(cls, new Intent(App.get(), cls)); }

    /** Clicks the nearest view (itself or a parent) that handles clicks. */
    static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Same upward walk as tap, but it looks for a view that accepts long clicks.
     */
    static void hold(View v) {
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
    }

    /** The chat the activity opened (waits for it: some taps resolve the conversation first). */
    static Intent chat(Activity a) {
        // peekNextStartedActivity leaves the intent queued, so polling it is harmless.
        // getNextStartedActivity below then removes it, so each chat() call consumes exactly one
        // started activity.
        waitFor("chat opened", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), it.getComponent().getClassName());
        return it;
    }

    /** Bob says this in the conversation. */
    JSONObject say(long conv, String body) throws Exception {
        // Posts as Bob over HTTP and returns the stored message JSON; callers read its id.
        return (JSONObject) bob.call("POST", "/convs/" + conv + "/messages", new JSONObject().put("type", "text").put("body", body));
    }

    // ---- favorites ----
    @Test public void favoritesOpenChatAndDelete() throws Exception {
        // Seeds the favorite on the server for user 1 instead of long-pressing a chat message; the
        // target is Bob's message.
        server.addFavorite(1, say(direct, "明天见").getLong("id"));
        Activity a = open(FavoritesActivity.class);
        await(a, "共 1 条收藏");
        tap(find(a, "明天见"));
        // 0 is the fallback value, so a missing convId extra fails against direct.
        assertEquals(direct, chat(a).getLongExtra("convId", 0));

        // A long-press followed by positive() confirms the delete. The empty-state text alone
        // would not prove a server change, so the API list is checked too.
        hold(find(a, "明天见"));
        positive();
        await(a, "暂无收藏\n长按聊天消息可收藏");
        assertEquals(0, app.api.favorites().length());
    }

    // ---- global search ----
    @Test public void globalSearchOpensEachChat() throws Exception {
        // addGroup(name, owner, members...): user 1 owns the group, and users 1 and 2 are its
        // members.
        long group = server.addGroup("登山小队", 1, 1, 2);
        say(direct, "登山装备清单");
        Activity a = open(GlobalSearchActivity.class);
        EditText input = a.findViewById(R.id.search_input);
        ListView list = a.findViewById(R.id.search_list);

        input.setText("bob");
        // The "bob" keyword matches Bob's nickname, so a contact row appears; picking it must open
        // the direct chat with peer 2.
        pick(list, await(a, "联系人：Bob"));
        Intent it = chat(a);
        assertEquals(direct, it.getLongExtra("convId", 0));
        assertEquals(2, it.getLongExtra("peerId", 0));

        input.setText("登山");
        await(a, "消息：登山装备清单");
        // The keyword matches the group name and Bob's message but no contact, so exactly those
        // two rows are listed.
        assertEquals(2, list.getCount());
        pick(list, find(a, "群聊：登山小队"));
        assertEquals(group, chat(a).getLongExtra("convId", 0));
        pick(list, find(a, "消息：登山装备清单"));
        assertEquals(direct, chat(a).getLongExtra("convId", 0));

        input.setText("  ");
        // This is checked right after setText, with no wait, so a whitespace-only query must empty
        // the list synchronously.
        assertEquals(0, list.getCount());
    }

    /**
     * performItemClick needs the row's position, and getPositionForView derives it from the row
     * view found by its text.
     */
    static void pick(ListView list, View item) { list.performItemClick(item, list.getPositionForView(item), 0); }

    // ---- mentions ----
    @Test public void mentionsOpenTheGroup() throws Exception {
        long group = server.addGroup("项目组", 1, 1, 2);
        // Only the second message contains @Alice, so exactly one mention is expected.
        say(group, "大家好");
        say(group, "@Alice 下午开会");
        Activity a = open(MentionsActivity.class);
        await(a, "共 1 条提及");
        // The subtitle is the second child of the row that holds the message text: sender, group
        // name, then a time. Only the prefix is compared because the time varies.
        String sub = ((TextView) ((ViewGroup) find(a, "@Alice 下午开会").getParent()).getChildAt(1)).getText().toString();
        assertTrue(sub, sub.startsWith("Bob · 项目组 · "));
        tap(find(a, "@Alice 下午开会"));
        assertEquals(group, chat(a).getLongExtra("convId", 0));
    }

    // ---- notifications ----
    @Test public void notificationsMarkedReadAndOpenByKind() throws Exception {
        // Alice posts a moment and Bob likes it, which gives her a like notification. The join
        // request to a group she owns adds a second one. moments(1) lists user 1's moments, newest
        // first.
        app.api.createMoment("新动态", new JSONArray());
        bob.call("POST", "/moments/" + app.api.moments(1).getJSONObject(0).getLong("id") + "/like", null);
        server.addJoinRequest(server.addGroup("读书会", 1, 1), 2, "");
        Activity a = open(NotificationsActivity.class);
        View like = await(a, "Bob：Bob 赞了你的动态");
        assertEquals(3, ((ViewGroup) like.getParent().getParent()).getChildCount());   // badge, text, unread dot
        // Opening the screen is expected to mark the notifications read on the server. The wait
        // polls the two entries created above until both report read.
        waitFor("marked read", () -> {
            try {
                JSONArray n = app.api.notifications().getJSONArray("notifications");
                return n.getJSONObject(0).getBoolean("read") && n.getJSONObject(1).getBoolean("read");
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        tap(like);
        next(a, MomentsActivity.class);
        tap(find(a, "Bob：申请加入群聊「读书会」"));
        next(a, xyz.briberel.weiwei.ui.MainActivity.class);
    }

    // ---- call records ----
    @Test public void callRecordsFromMissedCallAndCallBack() throws Exception {
        // Alice calls Bob, and Bob accepts and then ends the call with 125 seconds. The record
        // shows this as 2分05秒 (125 = 2 × 60 + 5).
        long out = app.api.createCall(2, "audio", 0);
        bob.call("POST", "/calls/" + out + "/accept", null);
        bob.call("POST", "/calls/" + out + "/end", new JSONObject().put("status", "answered").put("durationSec", 125));
        long in = ((JSONObject) bob.call("POST", "/calls", new JSONObject().put("peerId", 1).put("kind", "video"))).getLong("id");
        bob.call("POST", "/calls/" + in + "/end", new JSONObject().put("status", "canceled"));   // Bob hangs up before Alice answers
        Activity n = open(NotificationsActivity.class);
        tap(await(n, "Bob：未接来电"));
        Activity a = next(n, CallRecordsActivity.class);
        // ↙ marks a call Alice received and ↗ one she placed.
        await(a, "↙ 视频 · 已取消");
        assertNotNull(find(a, "↗ 语音 · 已接通 · 2分05秒"));

        // Tapping a record calls back. The started CallActivity must be outgoing, to Bob, and of
        // the record's kind.
        tap(find(a, "↙ 视频 · 已取消"));
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), it.getComponent().getClassName());
        // The default here is true, so an absent extra fails the check.
        assertFalse(it.getBooleanExtra("incoming", true));
        assertEquals(2, it.getLongExtra("peerId", 0));
        assertEquals("Bob", it.getStringExtra("peerName"));
        assertEquals("video", it.getStringExtra("kind"));
    }

    // ---- chat backup ----
    /** Stand-in for the system MediaStore (Robolectric has none): an inserted download is the file DISPLAY_NAME in the public directory RELATIVE_PATH. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Uri of the latest insert; the export test hands it back to restore() as the picked
         * document.
         */
        static Uri last;
        /**
         * Counter for the row id appended to each returned Uri; it starts at 1.
         */
        private long n;

        @Override public Uri insert(Uri uri, ContentValues v) {
            // Splits at the first slash only: rel[0] names a public directory and rel[1] the
            // subfolder below it. RELATIVE_PATH must therefore contain a slash.
            String[] rel = v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).split("/", 2);   // e.g. Download/WeiWei
            File f = new File(new File(Environment.getExternalStoragePublicDirectory(rel[0]), rel[1]), v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            f.getParentFile().mkdirs();
            Uri u = last = ContentUris.withAppendedId(uri, ++n);
            // Registers stream suppliers on Robolectric's content resolver, so opening this Uri
            // for writing or reading uses the real file. Each output open truncates the file,
            // because a FileOutputStream without append mode does.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(u, () -> {
                try { return new FileOutputStream(f); } catch (IOException e) { throw new UncheckedIOException(e); }
            });
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(u, () -> {
                try { return new FileInputStream(f); } catch (IOException e) { throw new UncheckedIOException(e); }
            });
            return u;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Only insert does anything; the other operations return empty results.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The status line is the second child of the backup screen's root layout.
     */
    static String status(Activity a) { return ((TextView) ((ViewGroup) a.findViewById(R.id.bk_root)).getChildAt(1)).getText().toString(); }

    /** Picks this document on the import card; returns the status line once done. */
    static String restore(Activity a, Uri doc) {
        tap(find(a, "从文件恢复"));
        IntentForResult p = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("*/*", p.intent.getType());
        // Returns the chosen document to the activity as if the system picker had answered with
        // RESULT_OK.
        shadowOf(a).receiveResult(p.intent, Activity.RESULT_OK, new Intent().setData(doc));
        // Both outcomes, 恢复完成 and 恢复失败, start with 恢复, so the wait ends on either result.
        waitFor("restored", () -> status(a).startsWith("恢复"));
        return status(a);
    }

    @Test public void backupExportThenImportRestoresDeleted() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        long first = say(direct, "第一条").getLong("id");
        say(direct, "第二条");
        Activity a = open(ChatBackupActivity.class);
        tap(find(a, "导出聊天记录"));
        // Both messages are in the direct chat, so one conversation is exported.
        waitFor("exported", () -> status(a).startsWith("已导出 1 个会话"));
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WeiWei").listFiles();
        assertEquals(1, files.length);
        assertTrue(status(a).contains(files[0].getName()));
        // File name: a fixed prefix, an eight-digit date and a six-digit time, then .json.
        assertTrue(files[0].getName().matches("weiwei-chat-backup-\\d{8}-\\d{6}\\.json"));

        app.api.deleteMessages(new long[]{first});
        assertEquals("恢复完成：新增 1 条，跳过 1 条\n涉及会话：1 个", restore(a, MediaStoreStandIn.last));
        // Messages come back oldest first, so index 0 is the restored message.
        assertEquals("第一条", app.api.messages(direct, 10).getJSONObject(0).getString("body"));
    }

    @Test public void importUnwrapsBackupKeyAndReportsBadFile() throws Exception {
        long first = say(direct, "第一条").getLong("id");
        // The export is taken before the delete and wrapped under a backup key, which restore must
        // unwrap. Bob sent only this one message, so nothing is skipped.
        Uri wrapped = file("wrapped.json", new JSONObject().put("backup", app.api.backupExport()).toString());
        app.api.deleteMessages(new long[]{first});
        Activity a = open(ChatBackupActivity.class);
        assertEquals("恢复完成：新增 1 条，跳过 0 条\n涉及会话：1 个", restore(a, wrapped));
        // A file that is not a backup must end in a failure status line rather than a crash.
        assertTrue(restore(a, file("notes.txt", "not a backup")).startsWith("恢复失败："));
    }
}
