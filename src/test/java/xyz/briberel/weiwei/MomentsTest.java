/*
 * Robolectric tests that drive the moments feed and one user's moments page against the test
 * server. Alice acts through the app's UI and API after logging in, while Bob acts through raw
 * HTTP calls, so each test mixes server-side setup with UI clicks and checks. Views are found by
 * walking the laid-out view tree for exact text, and asynchronous results are awaited with waitFor
 * on a condition. Dialogs are reached as the "latest" one, so each step must act on the dialog it
 * has just opened before opening another.
 */
package xyz.briberel.weiwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import xyz.briberel.weiwei.ui.MomentsActivity;
import xyz.briberel.weiwei.ui.UserMomentsActivity;
import xyz.briberel.weiwei.ui.VideoPlayerActivity;

/** The moments feed and one user's moments. Alice is logged in; Bob is a Peer. */
public class MomentsTest extends AppTestBase {
    /**
     * A second account, created again before each test, used to post, comment and view as someone
     * other than Alice.
     */
    private Peer bob;

    /**
     * Alice and Bob use different phone numbers so they are separate accounts on the same server.
     */
    @Before public void users() throws Exception {
        login("13800000001");
        bob = new Peer(server.url(), "13800000002", "passw0rd1");
    }

    // ---- helpers ----
    /** Lays the window out (the paused looper draws no frames) and finds the view whose text is exactly this. */
    static TextView find(View root, String text) {
        // The very tall exact height lets the RecyclerView bind every card, not just a screenful,
        // so text in later cards can be found.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 20000);
        // Matches the whole text exactly, so "赞" does not match "取消赞"; it returns the first hit in
        // depth-first preorder, or null, which tests use to check that something is gone.
        for (View v : all(root)) if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        return null;
    }

    static TextView find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    /**
     * Preorder list of the root and every descendant, built recursively.
     */
    static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Waits until the text appears, then searches again to return the view, laying the window out
     * once more.
     */
    static TextView await(Activity a, String text) {
        waitFor(text, () -> find(a, text) != null);
        return find(a, text);
    }

    /** The moment card (RecyclerView item) holding this view. */
    static ViewGroup card(View v) {
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        // The view must sit inside a RecyclerView; the walk stops at the child directly under it,
        // which is the card.
        return (ViewGroup) v;
    }

    /** A picked document: a content uri whose stream gives these bytes. */
    static Uri file(String name, String content) {
        // Registering the uri with the shadow resolver makes the app's stream reads return these
        // bytes, and the supplier gives a fresh stream on each read.
        Uri u = Uri.parse("content://picker/" + name);
        shadowOf(App.get().getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        return u;
    }

    /** Opens the publish sheet and answers the picker its button starts. */
    IntentForResult pick(Activity a, Dialog d, int button, Intent result) {
        // The shadow records the picker the button started; a null result leaves it unanswered so
        // only its intent is checked.
        d.findViewById(button).performClick();
        IntentForResult p = shadowOf(a).getNextStartedActivityForResult();
        if (result != null) shadowOf(a).receiveResult(p.intent, Activity.RESULT_OK, result);
        return p;
    }

    /**
     * The latest alert dialog's view is an EditText; it is filled and confirmed.
     */
    static AlertDialog comment(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        positive();
        return d;
    }

    /**
     * Confirms whichever alert dialog opened last, such as a delete prompt.
     */
    static void positive() { ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); }

    static Activity moments() { return start(MomentsActivity.class, new Intent(App.get(), MomentsActivity.class)); }

    // ---- moments feed ----
    @Test public void publishNineImagesLikeAndComment() throws Exception {
        Activity a = moments();
        a.findViewById(R.id.btn_publish).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.pm_publish).performClick();
        // Publishing with no text and no media is refused with a toast.
        assertEquals("写点什么或选张图片/视频吧", ShadowToast.getTextOfLatestToast());

        ((EditText) d.findViewById(R.id.pm_text)).setText("周末爬山");
        ClipData clip = ClipData.newRawUri("", file("p0.jpg", "img0"));
        // Eleven picked files p0 to p10, whose contents are "img0" to "img10".
        for (int i = 1; i < 11; i++) clip.addItem(new ClipData.Item(file("p" + i + ".jpg", "img" + i)));
        Intent data = new Intent();
        data.setClipData(clip);
        IntentForResult p = pick(a, d, R.id.pm_add, data);
        assertEquals("image/*", p.intent.getType());
        assertTrue(p.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals(3, ((ViewGroup) d.findViewById(R.id.pm_grid)).getChildCount());
        // The add button is hidden once the picked images reach the limit.
        assertEquals(View.GONE, d.findViewById(R.id.pm_add).getVisibility());
        d.findViewById(R.id.pm_publish).performClick();
        waitFor("published", () -> !d.isShowing());
        assertEquals("已发表", ShadowToast.getTextOfLatestToast());

        ViewGroup c = card(await(a, "周末爬山"));
        long images = all(c).stream().filter(v -> v instanceof ImageView).count();
        // Of the eleven picked files, nine image views end up on the card.
        assertEquals(9, images);
        JSONObject m = ((JSONArray) bob.call("GET", "/moments", null)).getJSONObject(0);
        assertEquals(9, m.getJSONArray("images").length());
        // The image entries are paths on the test server; entry 8 reads back "img8", so the first
        // nine picks are kept in order and p9 and p10 are dropped.
        try (java.io.InputStream in = new java.net.URL(server.url() + m.getJSONArray("images").getString(8)).openStream()) {
            assertEquals("img8", new String(in.readAllBytes()));
        }

        // Liking swaps the button to "取消赞" and adds the "❤ Alice" line; unliking reverses both.
        find(a, "赞").performClick();
        waitFor("liked", () -> find(a, "❤ Alice") != null && find(a, "取消赞") != null);
        find(a, "取消赞").performClick();
        waitFor("unliked", () -> find(a, "❤ Alice") == null && find(a, "赞") != null);

        find(a, "评论").performClick();
        comment("好风景");
        await(a, "Alice：好风景");
    }

    @Test public void actionsFollowOwnership() throws Exception {
        app.api.createMoment("Alice 的动态", new JSONArray());
        // The new moment is the only one, so it is first in the list.
        long mine = app.api.moments(1).getJSONObject(0).getLong("id");
        long bobs = ((JSONObject) bob.call("POST", "/moments", new JSONObject().put("text", "Bob 的动态"))).getLong("id");
        bob.call("POST", "/moments/" + mine + "/comments", new JSONObject().put("text", "赞一个"));
        bob.call("POST", "/moments/" + bobs + "/comments", new JSONObject().put("text", "自己顶"));
        app.api.commentMoment(bobs, "路过");
        // Bob's read of the feed records him as a viewer, which the viewers list checks later.
        bob.call("GET", "/moments", null);   // Bob views Alice's moment
        Activity a = moments();

        // someone else's comment on someone else's moment: no reaction
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        await(a, "Bob：自己顶").performLongClick();
        // The latest dialog is unchanged, so the long press opened nothing.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // own comment on Bob's moment, Bob's comment on own moment: deletable
        for (String t : new String[]{"Alice：路过", "Bob：赞一个"}) {
            find(a, t).performLongClick();
            positive();
            waitFor(t + " deleted", () -> find(a, t) == null);
        }

        // Bob's moment: report only
        card(find(a, "Bob 的动态")).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Someone else's moment offers a single action; choosing it opens a second list, whose
        // first item is picked.
        assertEquals(1, menu.getItems().length);
        menu.clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("reported", () -> "举报已提交".equals(ShadowToast.getTextOfLatestToast()));

        // own moment: viewers, then delete
        card(find(a, "Alice 的动态")).performLongClick();
        AlertDialog own = ShadowAlertDialog.getLatestAlertDialog();
        // Alice's own moment offers three actions: index 0 lists viewers and index 1 deletes.
        assertEquals(3, shadowOf(own).getItems().length);
        shadowOf(own).clickOnItem(0);
        // The viewers list arrives asynchronously, so the test waits for a new dialog.
        waitFor("viewers", () -> ShadowAlertDialog.getLatestAlertDialog() != own);
        assertEquals("Bob", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        // The menu has closed, so it is opened again before choosing delete.
        card(find(a, "Alice 的动态")).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        positive();
        waitFor("deleted", () -> find(a, "Alice 的动态") == null);
        assertNotNull(find(a, "Bob 的动态"));
    }

    // ---- one user's moments ----
    @Test public void videoMomentInMyMoments() throws Exception {
        Activity a = moments();
        a.findViewById(R.id.btn_publish).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // A single pick comes back as plain data rather than clip data.
        pick(a, d, R.id.pm_add, new Intent().setData(file("one.jpg", "img")));
        // video and images are exclusive: the picked image must go first
        d.findViewById(R.id.pm_add_video).performClick();
        assertEquals("视频和图片不能同时发布，请先取消已选图片", ShadowToast.getTextOfLatestToast());
        // The refusal starts no picker.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // The "×" on the picked image removes it and empties the grid, which unblocks the video
        // picker.
        find(d.getWindow().getDecorView(), "×").performClick();
        assertEquals(0, ((ViewGroup) d.findViewById(R.id.pm_grid)).getChildCount());
        IntentForResult p = pick(a, d, R.id.pm_add_video, new Intent().setData(file("clip.mp4", "video")));
        assertEquals("video/*", p.intent.getType());
        assertEquals(View.VISIBLE, d.findViewById(R.id.pm_video_label).getVisibility());
        d.findViewById(R.id.pm_publish).performClick();
        waitFor("published", () -> !d.isShowing());

        // The "我的朋友圈" entry is looked for in the row that holds the publish button.
        LinearLayout top = (LinearLayout) a.findViewById(R.id.btn_publish).getParent();
        find(top, "我的朋友圈").performClick();
        Activity um = next(a, UserMomentsActivity.class);
        assertEquals("Alice 的朋友圈", text(um, R.id.um_title));
        await(um, "▶ 视频动态（点击播放）").performClick();
        Intent play = shadowOf(um).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        String url = play.getStringExtra("url");
        // The player gets a file url on the test server.
        assertTrue(url, url.startsWith(server.url() + "/files/"));

        // This page labels its like and comment buttons "❤ 赞" and "💬 评论", unlike the feed.
        find(um, "❤ 赞").performClick();
        await(um, "❤ Alice");
        find(um, "💬 评论").performClick();
        comment("第一条视频");
        await(um, "Alice：第一条视频");
    }
}
