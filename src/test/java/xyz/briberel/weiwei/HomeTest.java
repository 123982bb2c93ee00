/*
 * Tests the main screen (conversation list, contacts tab, profile tab) and the message and social
 * notifications that OnlineService posts while no page is open. Each test first sets up data on
 * the test server, then logs in as user 1 and opens the screen. Rows are read by binding them
 * through the list's own adapter, so assertions never depend on what the RecyclerView has laid
 * out. The notification tests go through online(), which clears OnlineService's static listener
 * and drives the service by hand; they then read posted notifications by channel. Server data
 * reaches the app over the network and socket, so every check of it polls with waitFor.
 */
package xyz.briberel.weiwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import xyz.briberel.weiwei.ui.ChatActivity;
import xyz.briberel.weiwei.ui.MainActivity;

public class HomeTest extends AppTestBase {

    private MainActivity main() throws Exception {
        // Signs in with user 1's phone before the activity starts, so MainActivity opens on that
        // session.
        login("13800000001");
        return start(MainActivity.class, new Intent(app, MainActivity.class));
    }

    /** Row i of a list, bound by the list's own adapter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static View row(MainActivity m, int list, int i) {
        RecyclerView rv = m.findViewById(list);
        RecyclerView.Adapter a = rv.getAdapter();
        // Each call makes a new holder and binds it at position i, so the row can be read even if
        // the list has not laid it out; the view is a snapshot, so after a data change the row
        // must be fetched again.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
        a.bindViewHolder(h, i);
        return h.itemView;
    }

    /**
     * Counts what the adapter holds, not the rows on screen; waits poll this until a load has
     * arrived.
     */
    private static int count(MainActivity m, int list) { return ((RecyclerView) m.findViewById(list)).getAdapter().getItemCount(); }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    @Test public void conversationListInServerOrder() throws Exception {
        // This group never gets a message, so it must come last and show no badge.
        server.addGroup("Empty", 1, 1, 2);
        long team = server.addGroup("Team", 1, 1, 2);
        long direct = server.directConvId(1, 2);
        JSONObject hi = server.sendAs(2, direct, "text", "在吗", null);
        // 100 unread messages exceed what the badge shows, so the row must read 99+ rather than
        // 100.
        for (int i = 1; i <= 100; i++) server.sendAs(2, team, "text", "消息 " + i, null);
        MainActivity m = main();
        // The expected order is the one the server returns: the group with the newest message
        // first, then the direct chat, then the silent group.
        waitFor("convs", () -> count(m, R.id.conv_list) == 3);
        View r0 = row(m, R.id.conv_list, 0), r1 = row(m, R.id.conv_list, 1), r2 = row(m, R.id.conv_list, 2);
        assertEquals("Team", text(r0, R.id.name));
        assertEquals("消息 100", text(r0, R.id.last));
        assertEquals("99+", text(r0, R.id.badge));
        assertEquals("Bob", text(r1, R.id.name));
        // The avatar shows the first letter of the peer's name.
        assertEquals("B", text(r1, R.id.avatar));
        assertEquals("在吗", text(r1, R.id.last));
        // The time is the message's createdAt formatted as HH:mm in the default locale, so the
        // test recomputes it instead of fixing a string.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(hi.getLong("createdAt"))), text(r1, R.id.time));
        assertEquals("1", text(r1, R.id.badge));
        // One unread message shows the badge with 1; with zero unread the badge is GONE, as the
        // last row checks.
        assertEquals(View.VISIBLE, r1.findViewById(R.id.badge).getVisibility());
        assertEquals("Empty", text(r2, R.id.name));
        assertEquals(View.GONE, r2.findViewById(R.id.badge).getVisibility());
    }

    @Test public void conversationListReloadsOnMsgAndPresence() throws Exception {
        long direct = server.directConvId(1, 2);
        server.sendAs(2, direct, "text", "在吗", null);
        MainActivity m = main();
        // Waits for both the socket and the first list, so later changes can only come from live
        // events.
        waitFor("online", () -> server.socketCount(1) == 1 && count(m, R.id.conv_list) == 1);
        // the screen loads the list more than once as it opens; a late answer would hide the reload
        long settle = System.currentTimeMillis() + 500;
        waitFor("first loads", () -> System.currentTimeMillis() > settle);
        server.sendAs(2, direct, "text", "晚上吃饭", null);
        // A second message from user 2 must reload the list: the row shows it and the unread count
        // rises to 2.
        waitFor("msg reload", () -> "晚上吃饭".equals(text(row(m, R.id.conv_list, 0), R.id.last)));
        assertEquals("2", text(row(m, R.id.conv_list, 0), R.id.badge));
        server.addGroup("Team", 2, 1, 2);  // no event of its own
        // Only user 2 connecting sends a presence event; the list reaching two rows shows the
        // screen reloaded on it and so picked up the new group.
        Peer bob = new Peer(server.url(), "13800000002", "passw0rd1").connect();
        waitFor("presence reload", () -> count(m, R.id.conv_list) == 2);
        // Closes the peer's socket so it does not outlive the test.
        bob.close();
    }

    @Test public void contactsOpenDirectChat() throws Exception {
        // User 1 gave user 2 a remark; the contact row and the chat title must show that remark
        // instead of the profile name.
        server.loadSeed(new JSONObject("{friendships:[{a:1,b:2,aRemark:'老鲍'}]}"));
        MainActivity m = main();
        // Switching to the contacts tab makes the contact list visible.
        m.findViewById(R.id.tab_contacts).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.contact_list).getVisibility());
        waitFor("contacts", () -> count(m, R.id.contact_list) == 1);
        View r = row(m, R.id.contact_list, 0);
        assertEquals("老鲍", text(r, R.id.name));
        // The second line of a contact row shows the contact's phone.
        assertEquals("13800000002", text(r, R.id.sub));
        r.performClick();
        // The chat may start after the click returns, so the test polls for a started activity.
        waitFor("chat", () -> shadowOf(m).peekNextStartedActivity() != null);
        ChatActivity c = next(m, ChatActivity.class);
        // The intent carries the direct conversation of users 1 and 2.
        assertEquals(server.directConvId(1, 2), c.getIntent().getLongExtra(ChatActivity.EXTRA_CONV_ID, 0));
        assertEquals("老鲍", text(c, R.id.title));
        // A direct chat offers both call buttons.
        assertEquals(View.VISIBLE, c.findViewById(R.id.btn_audio_call).getVisibility());
        assertEquals(View.VISIBLE, c.findViewById(R.id.btn_video_call).getVisibility());
    }

    @Test public void meTabShowsProfile() throws Exception {
        MainActivity m = main();
        // The profile tab shows its panel, hides the conversation list and sets the header to the
        // tab's title.
        m.findViewById(R.id.tab_me).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.profile_panel).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.conv_list).getVisibility());
        assertEquals(m.getString(R.string.tab_me), text(m, R.id.header));
        // The avatar shows the first letter of the user's name.
        assertEquals("A", text(m, R.id.me_avatar));
        assertEquals("Alice", text(m, R.id.me_name));
        assertEquals("13800000001", text(m, R.id.me_phone));
    }

    // ---- OnlineService ----

    /** Robolectric keeps app statics between tests in one JVM; a new process starts without the listener. */
    private static void freshProcess() {
        // Cleared through reflection because the field is private static.
        ReflectionHelpers.setStaticField(OnlineService.class, "notifListener", null);
    }

    /** Logs in and starts OnlineService as App.afterLogin asks; no page is open. */
    private void online() throws Exception {
        freshProcess();
        login("13800000001");
        // afterLogin must start OnlineService; the next started service intent is checked to be
        // exactly that.
        app.afterLogin();
        Intent it = shadowOf(app).getNextStartedService();
        assertEquals(OnlineService.class.getName(), it.getComponent().getClassName());
        // Robolectric does not run the service on its own: the test builds it and delivers the
        // intent through startCommand with flags 0 and start id 1.
        Robolectric.buildService(OnlineService.class, it).create().startCommand(0, 1);
        // Waits until user 1's socket is open so server events reach the service.
        waitFor("online", () -> server.socketCount(1) == 1);
    }

    private Notification posted(String channel) {
        // Returns the first notification on the channel; later ones on the same channel are
        // ignored, and null means none was posted.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (channel.equals(n.getChannelId())) return n;
        return null;
    }

    /**
     * Message body used for posting text messages through the HTTP API.
     */
    private static JSONObject body(String text) throws Exception { return new JSONObject().put("type", "text").put("body", text); }

    @Test public void backgroundMessageNotifiesAndOpensChat() throws Exception {
        online();
        long direct = server.directConvId(1, 2);
        // A separate client for user 2 posts over HTTP while no page is open, so only the service
        // can react.
        new Peer(server.url(), "13800000002", "passw0rd1").call("POST", "/convs/" + direct + "/messages", body("在吗"));
        waitFor("notification", () -> posted("messages") != null);
        Notification n = posted("messages");
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("在吗", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent records the activity it starts, which must open the same
        // conversation.
        n.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(direct, open.getLongExtra(ChatActivity.EXTRA_CONV_ID, 0));
        ChatActivity c = start(ChatActivity.class, open);
        assertEquals("Bob", text(c, R.id.title));
    }

    @Test public void noMessageNotificationForOwnMessageOrWithPageInFront() throws Exception {
        long team = server.addGroup("Team", 1, 1, 2);
        long direct = server.directConvId(1, 2);
        online();
        Peer bob = new Peer(server.url(), "13800000002", "passw0rd1");
        // A second client for user 1 sends to the direct chat; a user's own message must not
        // notify.
        new Peer(server.url(), "13800000001", "passw0rd1").call("POST", "/convs/" + direct + "/messages", body("我的另一台设备"));
        bob.call("POST", "/convs/" + team + "/messages", body("群消息"));
        waitFor("notification", () -> posted("messages") != null);
        assertEquals("群消息", posted("messages").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Exactly one message notification, holding the group text, shows the own message added
        // none.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "messages".equals(n.getChannelId())).count());
        // Cleared so the final check only sees what comes after the page opens.
        app.getSystemService(NotificationManager.class).cancelAll();
        // With MainActivity in front, a new message updates the page and must not notify.
        MainActivity m = start(MainActivity.class, new Intent(app, MainActivity.class));
        bob.call("POST", "/convs/" + direct + "/messages", body("前台"));
        // Waits until the page shows the message before checking that no notification was posted.
        waitFor("page got it", () -> count(m, R.id.conv_list) > 0 && "前台".equals(text(row(m, R.id.conv_list, 0), R.id.last)));
        assertNull(posted("messages"));
    }

    @Test public void serverNotificationBecomesSocialNotification() throws Exception {
        online();
        // User 1 posts a moment; the reply's id is used to like it.
        long moment = ((JSONObject) new Peer(server.url(), "13800000001", "passw0rd1").call("POST", "/moments", new JSONObject().put("text", "周末爬山"))).getLong("id");
        // User 2's like makes the server send user 1 a notification, which the service posts on
        // the social channel.
        new Peer(server.url(), "13800000002", "passw0rd1").call("POST", "/moments/" + moment + "/like", null);
        waitFor("social notification", () -> posted("social") != null);
        Notification n = posted("social");
        assertEquals("微维通知", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob 赞了你的动态", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        n.contentIntent.send();
        // Tapping a social notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void joinRequestBecomesSocialNotification() throws Exception {
        online();
        // A join request from user 2 to user 1's group, with an empty message, must also post on
        // the social channel.
        server.addJoinRequest(server.addGroup("Team", 1, 1), 2, "");
        waitFor("join request notification", () -> posted("social") != null);
        assertEquals("入群申请", posted("social").extras.getString(Notification.EXTRA_TITLE));
    }
}
