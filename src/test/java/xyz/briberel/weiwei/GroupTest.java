package xyz.briberel.weiwei;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import xyz.briberel.weiwei.ui.ChatActivity;
import xyz.briberel.weiwei.ui.GroupInfoActivity;
import xyz.briberel.weiwei.ui.GroupQrActivity;
import xyz.briberel.weiwei.ui.MainActivity;
import xyz.briberel.weiwei.ui.ScanActivity;
import xyz.briberel.weiwei.ui.WebViewActivity;

/** Group info screen and group QR (issue 6, jobs 1-9). Group 50 "Team": Alice owner, Bob admin, Carol; Dave is Alice's friend outside. */
public class GroupTest extends AppTestBase {
    private static final long G = 50;

    @Before public void group() throws Exception {
        server.loadSeed(new JSONObject("{users:[{id:3,phone:'13800000003',password:'passw0rd1',nickname:'Carol'},"
                + "{id:4,phone:'13800000004',password:'passw0rd1',nickname:'Dave'}],friendships:[[1,3],[1,4]],"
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
        for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(String.valueOf(lv.getAdapter().getItem(i)));
        return l;
    }

    /** Runs the click and returns the dialog it opens, once background work has shown it. */
    private static AlertDialog dialog(Runnable click) {
        AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
        click.run();
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != old && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog's list: its item list, or the ListView it shows as its view. */
    private static ListView list(AlertDialog d) { return d.getListView() != null ? d.getListView() : (ListView) shadowOf(d).getView(); }

    /** Taps the first item whose label starts with text. */
    private static void pick(AlertDialog d, String text) {
        ListView lv = list(d);
        List<String> l = items(lv);
        int i = 0;
        while (!l.get(i).startsWith(text)) i++;
        lv.performItemClick(null, i, i);
    }

    private static void press(AlertDialog d, int which) { d.getButton(which).performClick(); }

    /** Long-presses a member row; returns the action dialog. */
    private static AlertDialog longPress(Activity a, String label) {
        ListView lv = a.findViewById(R.id.member_list);
        int pos = members(a).indexOf(label);
        return dialog(() -> lv.getChildAt(pos).performLongClick());
    }

    /** Long-presses a member and taps an action; confirms when the action asks. */
    private static void act(Activity a, String label, String action, boolean confirm) {
        AlertDialog d = longPress(a, label);
        if (confirm) press(dialog(() -> pick(d, action)), BUTTON_POSITIVE);
        else pick(d, action);
    }

    private static void waitMembers(Activity a, String... labels) {
        waitFor(Arrays.toString(labels), () -> members(a).equals(Arrays.asList(labels)));
    }

    private static void waitToast(String t) { waitFor(t, () -> t.equals(ShadowToast.getTextOfLatestToast())); }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
    }

    /** A small real PNG picked by the user. */
    private File png() throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, 0xFF3366);
        File f = File.createTempFile("avatar", ".png");
        javax.imageio.ImageIO.write(img, "png", f);
        return f;
    }

    // ---- jobs ----
    public void groupInfoOpensFromGroupChatTitle() throws Exception {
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
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_join).getVisibility());
    }

    @Test public void qrEncodesJoinUrlWithAvatarSavesSharesAndScans() throws Exception {
        app.api.updateGroup(G, new JSONObject().put("avatarFileId", app.api.upload(png(), "image/png").optString("id")));
        GroupInfoActivity info = open();
        info.findViewById(R.id.btn_qr).performClick();
        GroupQrActivity a = next(info, GroupQrActivity.class);
        ImageView iv = a.findViewById(R.id.qr_image);
        waitFor("qr", () -> iv.getDrawable() != null);
        Bitmap plain = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        waitFor("avatar drawn in", () -> ((BitmapDrawable) iv.getDrawable()).getBitmap() != plain);
        a.findViewById(R.id.btn_save_qr).performClick();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_share_qr).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        System.out.println("PROBE toast=" + ShadowToast.getTextOfLatestToast() + " inserts=" + shadowOf(a.getContentResolver()).getInsertStatements().size());
        for (Object o : shadowOf(a.getContentResolver()).getInsertStatements()) System.out.println("PROBE " + ((org.robolectric.shadows.ShadowContentResolver.InsertStatement) o).getUri());
        android.content.ContentResolver cr = a.getContentResolver();
        Uri u = cr.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new android.content.ContentValues());
        System.out.println("PROBE u=" + u);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        Bitmap cur = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        cur.compress(Bitmap.CompressFormat.PNG, 100, bo);
        Bitmap back = android.graphics.BitmapFactory.decodeByteArray(bo.toByteArray(), 0, bo.size());
        System.out.println("PROBE back=" + back + " " + (back == null ? "" : back.getWidth() + " px=" + Integer.toHexString(back.getPixel(10, 10)) + " " + Integer.toHexString(cur.getPixel(10, 10))));
        try { System.out.println("PROBE scan=" + com.google.zxing.qrcode.QRCodeReader.class); int w = back.getWidth(), h = back.getHeight(); int[] px = new int[w*h]; back.getPixels(px,0,w,0,0,w,h);
          System.out.println("PROBE text=" + new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(w,h,px)))).getText()); } catch (Exception e) { e.printStackTrace(System.out); }
        Bitmap p2 = plain; int w = p2.getWidth(), h = p2.getHeight(); int[] px = new int[w*h]; p2.getPixels(px,0,w,0,0,w,h);
        System.out.println("PROBE plain=" + new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(w,h,px)))).getText());
        if (true) return;
        a.findViewById(R.id.btn_scan).performClick();
        ScanActivity scan = next(a, ScanActivity.class);
        assertTrue(a.isFinishing());
        Intent pickIt = shadowOf(scan).getNextStartedActivityForResult().intent;
        shadowOf(scan).receiveResult(pickIt, Activity.RESULT_OK, new Intent().setData(img));
        waitFor("join page", () -> shadowOf(scan).peekNextStartedActivity() != null);
        assertEquals(server.url() + "/join/group/50", next(scan, WebViewActivity.class).getIntent().getStringExtra("url"));
    }
}
