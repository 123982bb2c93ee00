/*
 * Robolectric tests of the group info screen and the group QR screen against a seeded test server.
 * Before each test a seed adds Carol, Dave and Eve, Alice's friendships and group 50, then logs in
 * as Alice, the owner. Helpers open the info screen, catch each dialog a click opens (possibly
 * after background work), read list labels, tap items and buttons, and idle the main looper so
 * listeners run. Tests switch users to compare what the owner, an admin and a plain member may do.
 * The features covered are the notice, avatar, votes, join requests, members, files, leaving, and
 * the QR code's save, share and scan.
 */
package xyz.briberel.weiwei;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import xyz.briberel.weiwei.ui.ChatActivity;
import xyz.briberel.weiwei.ui.GroupInfoActivity;
import xyz.briberel.weiwei.ui.GroupQrActivity;
import xyz.briberel.weiwei.ui.MainActivity;
import xyz.briberel.weiwei.ui.ScanActivity;
import xyz.briberel.weiwei.ui.WebViewActivity;

/** Group info screen and group QR. Group 50 "Team": Alice owner, Bob admin, Carol; Dave is Alice's friend outside. */
public class GroupTest extends AppTestBase {
    /**
     * This must match the group id in the seed below.
     */
    private static final long G = 50;

    @Before public void group() throws Exception {
        // Carol and Dave are Alice's friends and Eve is not, while Carol is already a member. The
        // add-member and join-request tests rely on exactly this split.
        server.loadSeed(new JSONObject("{users:[{id:3,phone:'13800000003',password:'passw0rd1',nickname:'Carol'},"
                + "{id:4,phone:'13800000004',password:'passw0rd1',nickname:'Dave'},{id:5,phone:'13800000005',password:'passw0rd1',nickname:'Eve'}],friendships:[[1,3],[1,4]],"
                + "groups:[{id:50,name:'Team',ownerId:1,admins:[2],members:[1,2,3],notice:'Hello'}]}"));
        login("13800000001");
    }

    // ---- helpers ----
    /** Group info started with the intent ChatActivity builds, members loaded. */
    private GroupInfoActivity open() {
        GroupInfoActivity a = start(GroupInfoActivity.class, new Intent(app, GroupInfoActivity.class).putExtra("convId", G));
        waitFor("members", () -> members(a).size() > 0);
        return a;
    }

    private static List<String> members(Activity a) { return items(a.findViewById(R.id.member_list)); }

    private static List<String> items(ListView lv) {
        List<String> l = new ArrayList<>();
        // Labels come from String.valueOf on the adapter items, so they are whatever each item's
        // toString yields.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(String.valueOf(lv.getAdapter().getItem(i)));
        return l;
    }

    /** Runs the click and returns the dialog it opens, once background work has shown it. */
    private static AlertDialog dialog(Runnable click) {
        // The previous latest dialog is remembered, so a dialog already showing before the click
        // is not mistaken for the new one.
        AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
        click.run();
        // The dialog must be both new by reference and showing, because some dialogs appear only
        // after a server round trip.
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != old && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog's list: its item list, or the ListView it shows as its view. */
    private static ListView list(AlertDialog d) { return d.getListView() != null ? d.getListView() : (ListView) shadowOf(d).getView(); }

    /** Taps the first item whose label starts with text. */
    private static void pick(AlertDialog d, String text) {
        ListView lv = list(d);
        List<String> l = items(lv);
        // The scan has no bound, so a label that is absent ends in an index exception and fails
        // the test.
        int i = 0;
        while (!l.get(i).startsWith(text)) i++;
        // The item click is passed a null view, and the position doubles as the id.
        lv.performItemClick(null, i, i);
    }

    /** Taps a dialog button; its listener runs from the main looper. */
    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // The button's listener runs from the main looper, so idling it runs the listener before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a member row (through the list's listener: the list has no height on the test screen); returns the action dialog. */
    private static AlertDialog longPress(Activity a, String label) {
        ListView lv = a.findViewById(R.id.member_list);
        // This is an exact label match, suffixes included, such as the owner or muted tags.
        int pos = members(a).indexOf(label);
        return dialog(() -> lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos));
    }

    /** Long-presses a member and taps an action; confirms when the action asks. */
    private static void act(Activity a, String label, String action, boolean confirm) {
        AlertDialog d = longPress(a, label);
        // A confirming action opens a second dialog, and its positive button performs the action.
        if (confirm) press(dialog(() -> pick(d, action)), BUTTON_POSITIVE);
        else pick(d, action);
    }

    private static void waitMembers(Activity a, String... labels) {
        // Equality is checked in order, so it also fixes the row order.
        waitFor(Arrays.toString(labels), () -> members(a).equals(Arrays.asList(labels)));
    }

    private static void waitToast(String t) { waitFor(t, () -> t.equals(ShadowToast.getTextOfLatestToast())); }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
    }

    /** A small real PNG picked by the user. */
    private File png() throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The whole 64 by 64 image is filled with one colour, one pixel per index split into
        // column and row.
        for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, 0xFF3366);
        File f = File.createTempFile("avatar", ".png");
        javax.imageio.ImageIO.write(img, "png", f);
        return f;
    }

    // ---- group info and QR ----
    @Test public void groupInfoOpensFromGroupChatTitle() throws Exception {
        // Carol is muted beforehand so her row shows the muted suffix.
        app.api.muteMember(G, 3, true, 10);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        RecyclerView convs = main.findViewById(R.id.conv_list);
        waitFor("group row", () -> convs.getChildCount() > 0);
        convs.getChildAt(0).performClick();
        ChatActivity chat = next(main, ChatActivity.class);
        chat.findViewById(R.id.title).performClick();
        GroupInfoActivity a = next(chat, GroupInfoActivity.class);
        waitMembers(a, "Alice（群主）", "Bob（管理员）", "Carol（已禁言）");
        assertEquals("Team", text(a, R.id.group_title));
        assertEquals("群公告：Hello", text(a, R.id.group_notice));
        // The join-request button is visible to the owner. Compare it being hidden after a
        // transfer and for a plain member.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_join).getVisibility());
    }

    @Test public void editNoticeAndChangeAvatar() throws Exception {
        GroupInfoActivity a = open();
        AlertDialog d = dialog(() -> a.findViewById(R.id.btn_notice).performClick());
        ((EditText) shadowOf(d).getView()).setText("  Meet at 9  ");
        press(d, BUTTON_POSITIVE);
        waitFor("notice", () -> text(a, R.id.group_notice).equals("群公告：Meet at 9"));
        a.findViewById(R.id.btn_group_avatar).performClick();
        // The avatar button starts a picker, and the test hands its result back with the PNG's
        // uri.
        Intent pick = shadowOf(a).getNextStartedActivity();
        File f = png();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        waitToast("群头像已更新");
        // The server must return exactly the chosen file's bytes.
        assertArrayEquals(Files.readAllBytes(f.toPath()), fetch(server.url() + "/api/conv-avatar/" + G));
    }

    private String counts() throws Exception {
        // Only the first vote of the group is read.
        JSONArray o = app.api.votes(G).getJSONObject(0).getJSONArray("options");
        StringBuilder b = new StringBuilder();
        // The per-option counts are concatenated as digits. For example, one vote for Rice and
        // Soup gives 1, 0, 1, which is "101".
        for (int i = 0; i < o.length(); i++) b.append(o.getJSONObject(i).getInt("count"));
        return b.toString();
    }

    @Test public void votesCreateCastAndClose() throws Exception {
        GroupInfoActivity a = open();
        AlertDialog none = dialog(() -> a.findViewById(R.id.btn_vote).performClick());
        assertEquals(List.of("暂无投票"), items(list(none)));
        AlertDialog create = dialog(() -> press(none, BUTTON_POSITIVE));
        LinearLayout box = (LinearLayout) shadowOf(create).getView();
        ((EditText) box.getChildAt(0)).setText("Lunch");
        ((EditText) box.getChildAt(1)).setText("Rice\n\n Noodles\nSoup");
        // The third child is clicked before saving, and the later vote, which ticks two options
        // and counts "101", depends on that.
        box.getChildAt(2).performClick();
        AlertDialog votes = dialog(() -> press(create, BUTTON_POSITIVE));
        assertEquals(List.of("Lunch（0 人参与）"), items(list(votes)));
        AlertDialog vote = dialog(() -> pick(votes, "Lunch"));
        assertEquals(List.of("Rice  0 票", "Noodles  0 票", "Soup  0 票"), items(list(vote)));
        pick(vote, "Rice");
        pick(vote, "Soup");
        press(vote, BUTTON_POSITIVE);
        waitToast("投票成功");
        assertEquals("101", counts());
        AlertDialog again = dialog(() -> a.findViewById(R.id.btn_vote).performClick());
        AlertDialog detail = dialog(() -> pick(again, "Lunch"));
        // The owner's neutral button ends the vote, and the refreshed list marks it as finished.
        AlertDialog closed = dialog(() -> press(detail, BUTTON_NEUTRAL));
        assertEquals(List.of("Lunch（1 人参与，已结束）"), items(list(closed)));
    }

    @Test public void joinRequestsApproveAndReject() throws Exception {
        server.addJoinRequest(G, 4, "hi");
        // A request with no message is listed by name alone, with no separator.
        server.addJoinRequest(G, 5, "");
        GroupInfoActivity a = open();
        AlertDialog reqs = dialog(() -> a.findViewById(R.id.btn_join).performClick());
        assertEquals(List.of("Dave：hi", "Eve"), items(list(reqs)));
        // Tapping a request opens its action dialog, and approving adds Dave to the member list.
        pick(dialog(() -> pick(reqs, "Dave")), "同意入群");
        waitMembers(a, "Alice（群主）", "Bob（管理员）", "Carol", "Dave");
        AlertDialog rest = dialog(() -> a.findViewById(R.id.btn_join).performClick());
        assertEquals(List.of("Eve"), items(list(rest)));
        pick(dialog(() -> pick(rest, "Eve")), "拒绝");
        waitToast("已拒绝");
        a.findViewById(R.id.btn_join).performClick();
        waitToast("暂无待审批的入群申请");
        // There are four members: the original three plus Dave, since Eve was rejected.
        assertEquals(4, app.api.groupDetail(G).getJSONArray("members").length());
    }

    @Test public void addMembersFromContactsNotInGroup() throws Exception {
        GroupInfoActivity a = open();
        AlertDialog d = dialog(() -> a.findViewById(R.id.btn_add_member).performClick());
        // Only friends who are not yet members are offered, so Carol and Eve are excluded.
        assertEquals(List.of("Dave"), items(list(d)));
        pick(d, "Dave");
        press(d, BUTTON_POSITIVE);
        waitMembers(a, "Alice（群主）", "Bob（管理员）", "Carol", "Dave");
    }

    @Test public void groupFilesUploadOpenDelete() throws Exception {
        GroupInfoActivity a = open();
        AlertDialog empty = dialog(() -> a.findViewById(R.id.btn_files).performClick());
        press(empty, BUTTON_POSITIVE);
        Intent pick = shadowOf(a).getNextStartedActivity();
        File f = File.createTempFile("notes", ".txt");
        // A file of 1500 bytes is shown below as 1 KB.
        Files.write(f.toPath(), new byte[1500]);
        // Handing back the picked file uploads it, and the files dialog reopens with the new
        // entry.
        AlertDialog files = dialog(() -> shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f))));
        assertEquals(List.of("file  1 KB"), items(list(files)));
        ListView lv = list(files);
        lv.performItemClick(null, 0, 0);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent's URL serves the uploaded bytes unchanged.
        assertArrayEquals(Files.readAllBytes(f.toPath()), fetch(view.getDataString()));
        // A long press by the owner asks to delete, and confirming reopens the list, now empty.
        AlertDialog del = dialog(() -> lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0));
        AlertDialog after = dialog(() -> press(del, BUTTON_POSITIVE));
        assertTrue(items(list(after)).isEmpty());
        lv.performItemClick(null, 0, 0); // the first dialog, still open, keeps the list it showed
        assertEquals(view.getDataString(), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test public void leaveGroupOwnerMustTransferFirst() throws Exception {
        GroupInfoActivity owner = open();
        press(dialog(() -> owner.findViewById(R.id.btn_leave).performClick()), BUTTON_POSITIVE);
        // The owner is refused and the screen stays open.
        waitToast("群主请先转让群主再退出");
        assertFalse(owner.isFinishing());
        // Carol, a plain member, may leave, and her screen closes.
        login("13800000003");
        GroupInfoActivity a = open();
        press(dialog(() -> a.findViewById(R.id.btn_leave).performClick()), BUTTON_POSITIVE);
        waitFor("left", a::isFinishing);
        login("13800000001");
        assertEquals(2, app.api.groupDetail(G).getJSONArray("members").length());
    }

    @Test public void ownerMemberActions() throws Exception {
        GroupInfoActivity a = open();
        AlertDialog d = longPress(a, "Carol");
        // The owner's menu for a plain member holds seven actions in this order.
        assertEquals(List.of("设置群昵称", "禁言 10 分钟", "禁言 1 小时", "解除禁言", "转让群主", "设为管理员", "移出群成员"), items(list(d)));
        pick(d, "设为管理员");
        waitMembers(a, "Alice（群主）", "Bob（管理员）", "Carol（管理员）");
        act(a, "Carol（管理员）", "禁言 1 小时", false);
        waitMembers(a, "Alice（群主）", "Bob（管理员）", "Carol（管理员）（已禁言）");
        // Carol is the third member. One hour of muting must put mutedUntil past now plus 50
        // minutes, which leaves slack for test time.
        assertTrue(app.api.groupDetail(G).getJSONArray("members").getJSONObject(2).getLong("mutedUntil") > System.currentTimeMillis() + 50 * 60_000L);
        act(a, "Carol（管理员）（已禁言）", "解除禁言", false);
        waitMembers(a, "Alice（群主）", "Bob（管理员）", "Carol（管理员）");
        // Once Carol is an admin, the menu offers removing the admin role instead of granting it.
        act(a, "Carol（管理员）", "取消管理员", false);
        waitMembers(a, "Alice（群主）", "Bob（管理员）", "Carol");
        AlertDialog nick = dialog(() -> pick(longPress(a, "Carol"), "设置群昵称"));
        ((EditText) shadowOf(nick).getView()).setText(" Cat ");
        press(nick, BUTTON_POSITIVE);
        waitMembers(a, "Alice（群主）", "Bob（管理员）", "Cat");
        act(a, "Cat", "移出群成员", true);
        waitMembers(a, "Alice（群主）", "Bob（管理员）");
        act(a, "Bob（管理员）", "转让群主", true);
        // After the transfer, Alice loses the owner tag and Bob gets it.
        waitMembers(a, "Alice", "Bob（群主）");
        // Alice is no longer owner, so the join-request button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btn_join).getVisibility());
    }

    @Test public void adminMayOnlyRemoveNonOwners() throws Exception {
        login("13800000002");
        GroupInfoActivity a = open();
        // An admin may only set the owner's nickname.
        assertEquals(List.of("设置群昵称"), items(list(longPress(a, "Alice（群主）"))));
        AlertDialog d = longPress(a, "Carol");
        assertEquals(List.of("设置群昵称", "移出群成员"), items(list(d)));
        press(dialog(() -> pick(d, "移出群成员")), BUTTON_POSITIVE);
        waitMembers(a, "Alice（群主）", "Bob（管理员）");
    }

    @Test public void plainMemberGetsNoManagerControls() throws Exception {
        login("13800000002");
        // Bob, an admin, creates a single-choice vote and a group file, so Carol has something to
        // see.
        app.api.createVote(G, "Day", new JSONArray("['Mon','Tue']"), false);
        app.api.addGroupFile(G, app.api.upload(png(), "image/png").optString("id"), "a.png", "image/png", 10);
        login("13800000003");
        GroupInfoActivity a = open();
        assertEquals(View.GONE, a.findViewById(R.id.btn_join).getVisibility());
        assertEquals(List.of("设置群昵称"), items(list(longPress(a, "Bob（管理员）"))));
        AlertDialog files = dialog(() -> a.findViewById(R.id.btn_files).performClick());
        ListView lv = list(files);
        // A plain member's long press on a file opens no dialog, so the files dialog stays the
        // latest.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        assertSame(files, ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog votes = dialog(() -> a.findViewById(R.id.btn_vote).performClick());
        AlertDialog create = dialog(() -> press(votes, BUTTON_POSITIVE));
        LinearLayout box = (LinearLayout) shadowOf(create).getView();
        ((EditText) box.getChildAt(0)).setText("Solo");
        ((EditText) box.getChildAt(1)).setText("Only\n ");
        // Only one non-blank option is left, so the create is refused with a toast shown at once.
        press(create, BUTTON_POSITIVE);
        assertEquals("标题和至少两个选项不能为空", ShadowToast.getTextOfLatestToast());
        AlertDialog again = dialog(() -> a.findViewById(R.id.btn_vote).performClick());
        AlertDialog detail = dialog(() -> pick(again, "Day"));
        // A plain member gets no button to end the vote.
        assertTrue(detail.getButton(BUTTON_NEUTRAL).getVisibility() != View.VISIBLE);
        // In a single-choice vote, tapping an option casts the vote at once.
        pick(detail, "Tue");
        waitToast("投票成功");
        assertEquals("01", counts());
        // The refused vote was never created.
        assertEquals(1, app.api.votes(G).length());
    }

    @Test public void qrEncodesJoinUrlWithAvatarSavesSharesAndScans() throws Exception {
        // The group avatar is set first so the QR can have it drawn in.
        app.api.updateGroup(G, new JSONObject().put("avatarFileId", app.api.upload(png(), "image/png").optString("id")));
        GroupInfoActivity info = open();
        info.findViewById(R.id.btn_qr).performClick();
        GroupQrActivity a = next(info, GroupQrActivity.class);
        ImageView iv = a.findViewById(R.id.qr_image);
        waitFor("qr", () -> iv.getDrawable() != null);
        Bitmap plain = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // The first bitmap is the plain code, and the avatar version replaces it later.
        waitFor("avatar drawn in", () -> ((BitmapDrawable) iv.getDrawable()).getBitmap() != plain);
        // the gallery: images written through MediaStore land here
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        Map<Uri, ByteArrayOutputStream> gallery = new HashMap<>();
        // Two gallery uris are registered because saving and sharing each write one image.
        // computeIfAbsent returns the same stream for repeated opens of one uri.
        for (int i = 1; i <= 2; i++) {
            Uri u = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + i);
            cr.registerOutputStreamSupplier(u, () -> gallery.computeIfAbsent(u, k -> new ByteArrayOutputStream()));
        }
        a.findViewById(R.id.btn_save_qr).performClick();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_share_qr).performClick();
        // Sharing goes through a chooser, and the inner send intent carries the image uri.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri img = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(2, gallery.size());
        // The shared image's bytes are fed back so the scanner can read the uri.
        cr.registerInputStream(img, new ByteArrayInputStream(gallery.get(img).toByteArray()));
        a.findViewById(R.id.btn_scan).performClick();
        ScanActivity scan = next(a, ScanActivity.class);
        // Starting a scan closes the QR screen.
        assertTrue(a.isFinishing());
        Intent pickIt = shadowOf(scan).getNextStartedActivity();
        shadowOf(scan).receiveResult(pickIt, Activity.RESULT_OK, new Intent().setData(img));
        waitFor("join page", () -> shadowOf(scan).peekNextStartedActivity() != null);
        // Decoding the shared image opens the join page for group 50 on the test server.
        assertEquals(server.url() + "/join/group/50", next(scan, WebViewActivity.class).getIntent().getStringExtra("url"));
    }
}
