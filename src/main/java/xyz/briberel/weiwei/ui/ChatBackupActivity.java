/*
 * Builds a page with two actions that back up and restore chat data as JSON. Export fetches an
 * object from app.api.backupExport and writes it to a timestamped .json file. Import opens a
 * system file picker; onActivityResult then reads the chosen file, parses it and sends it to
 * app.api.backupImport. The layout is assembled in code inside the activity_chat_backup container.
 * statusView is the one place where both flows report progress, results and errors, and each flow
 * disables its own card until its callback runs.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.Ui;

/**
 * Chat-record backup / restore page. Users can export the
 * conversations and messages of the current account as a JSON file,
 * and later restore it by merging into the existing conversations.
 */
public class ChatBackupActivity extends Activity {

    /**
     * Links the picker result back to onActivityResult; results that carry any other request code
     * are ignored there.
     */
    private static final int REQ_IMPORT = 7101;

    private final App app = App.get();
    /**
     * Kept as fields so the async callbacks can re-enable the cards after each operation.
     */
    private LinearLayout exportBtn;
    private LinearLayout importBtn;
    private TextView statusView;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_chat_backup);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        LinearLayout root = findViewById(R.id.bk_root);
        // hero banner
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        // The hero background is a top-left to bottom-right gradient between two colours, with
        // rounded corners.
        GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{ 0xFF2E86DE, 0xFF16A085 });
        hb.setCornerRadius(Ui.dp(this, 18)); hero.setBackground(hb);
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.bottomMargin = Ui.dp(this, 12); hero.setLayoutParams(hlp);
        TextView h1 = new TextView(this);
        h1.setText("\u804a\u5929\u8bb0\u5f55\u5907\u4efd"); h1.setTextColor(0xFFFFFFFF);
        h1.setTextSize(22); h1.setTypeface(Typeface.DEFAULT_BOLD);
        TextView h2 = new TextView(this);
        h2.setText("\u5bfc\u51fa\u4e3a JSON \u6587\u4ef6\u4fdd\u5b58\u5230\u624b\u673a\uff1b\u6362\u673a\u6216\u91cd\u7f6e\u540e\u53ef\u5bfc\u5165\u6062\u590d");
        h2.setTextColor(0xCCFFFFFF); h2.setTextSize(12);
        h2.setPadding(0, Ui.dp(this, 6), 0, 0);
        hero.addView(h1); hero.addView(h2); root.addView(hero);

        statusView = new TextView(this);
        statusView.setTextColor(Ui.color(this, 0xFF444444, 0xFFCCCCCC));
        statusView.setTextSize(13);
        statusView.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), Ui.dp(this, 10));
        // Placeholder shown until the first export or import writes a result here.
        statusView.setText("\u5c1a\u672a\u6267\u884c\u5907\u4efd\u64cd\u4f5c");
        root.addView(statusView);

        // actionCard adds the card to root as well as returning it, so the order of these two
        // calls sets the on-screen order below statusView.
        exportBtn = actionCard(root, "\ud83d\udce4", "\u5bfc\u51fa\u804a\u5929\u8bb0\u5f55",
                "\u5c06\u5f53\u524d\u8d26\u53f7\u7684\u4f1a\u8bdd\u4e0e\u6d88\u606f\u5bfc\u51fa\u4e3a\u5907\u4efd\u6587\u4ef6\uff08\u542b\u6587\u5b57/\u56fe\u7247/\u8bed\u97f3\u7b49\u7d22\u5f15\uff09",
                v -> exportBackup());
        importBtn = actionCard(root, "\ud83d\udce5", "\u4ece\u6587\u4ef6\u6062\u590d",
                "\u9009\u62e9\u4e4b\u524d\u5bfc\u51fa\u7684\u5907\u4efd\u6587\u4ef6\uff0c\u5c06\u8bb0\u5f55\u5408\u5e76\u6062\u590d\u5230\u73b0\u6709\u4f1a\u8bdd",
                v -> pickImport());

        // footer hint
        TextView note = new TextView(this);
        note.setText("\u8bf4\u660e\uff1a\n"
                + "1. \u6062\u590d\u91c7\u7528\u5408\u5e76\u65b9\u5f0f\uff0c\u5df2\u5b58\u5728\u7684\u5907\u4efd\u6d88\u606f\u4f1a\u81ea\u52a8\u8df3\u8fc7\uff1b\n"
                + "2. \u56fe\u7247/\u8bed\u97f3\u7b49\u5a92\u4f53\u4ee5\u6587\u4ef6\u7d22\u5f15\u5f62\u5f0f\u4fdd\u5b58\uff0c\u670d\u52a1\u5668\u672a\u5220\u9664\u6587\u4ef6\u65f6\u53ef\u76f4\u63a5\u67e5\u770b\uff1b\n"
                + "3. \u5efa\u8bae\u5728\u6362\u673a\u6216\u91cd\u65b0\u5b89\u88c5\u524d\u5148\u5bfc\u51fa\u4e00\u6b21\u3002");
        note.setTextSize(12);
        note.setTextColor(0xFF8A8A8A);
        note.setLineSpacing(Ui.dp(this, 3), 1.0f);
        note.setPadding(Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4), 0);
        root.addView(note);
    }

    /**
     * Builds a horizontal card made of a 44dp round emoji icon, a title/subtitle column and a
     * trailing chevron, and attaches the click listener to the whole card. The card is appended to
     * root before it is returned.
     */
    private LinearLayout actionCard(LinearLayout root, String emoji, String title,
                                    String sub, View.OnClickListener click) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 10);
        card.setLayoutParams(lp);

        TextView icon = new TextView(this);
        icon.setText(emoji); icon.setTextSize(22);
        icon.setGravity(Gravity.CENTER);
        GradientDrawable ib = new GradientDrawable();
        ib.setShape(GradientDrawable.OVAL); ib.setColor(0xFFEAF2FD);
        icon.setBackground(ib);
        // The anonymous LayoutParams subclass sets the right margin in its initializer block,
        // which separates the icon from the text column.
        card.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44))
                {{ rightMargin = Ui.dp(ChatBackupActivity.this, 14); }});

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView t1 = new TextView(this);
        t1.setText(title); t1.setTextSize(16);
        t1.setTypeface(Typeface.DEFAULT_BOLD);
        t1.setTextColor(Ui.color(this, 0xFF191919, 0xFFE6E6E6));
        TextView t2 = new TextView(this);
        t2.setText(sub); t2.setTextSize(12);
        t2.setTextColor(0xFF9A9A9A);
        t2.setPadding(0, Ui.dp(this, 4), 0, 0);
        col.addView(t1); col.addView(t2);
        // Zero width with weight 1 makes the text column fill the space between the icon and the
        // arrow, so long subtitles wrap instead of pushing the arrow off the card.
        card.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView arrow = new TextView(this);
        arrow.setText("\u203a"); arrow.setTextSize(20);
        arrow.setTextColor(0xFFC0C0C0);
        card.addView(arrow);
        card.setOnClickListener(click);
        root.addView(card);
        return card;
    }

    private void exportBackup() {
        // Disabled before the request and re-enabled in both ok and fail, so every outcome
        // restores the card.
        exportBtn.setEnabled(false);
        statusView.setText("\u6b63\u5728\u5bfc\u51fa\u804a\u5929\u8bb0\u5f55\u2026");
        app.api.async(() -> app.api.backupExport(), new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject backup) {
                exportBtn.setEnabled(true);
                // A null backup is reported as a failure and no file is written.
                if (backup == null) { statusView.setText("\u5bfc\u51fa\u5931\u8d25\uff1a\u6ca1\u6709\u6570\u636e"); return; }
                try {
                    String json = backup.toString();
                    // The name pattern is year, month and day, a hyphen, then hours, minutes and
                    // seconds, so names sort by time and two exports within the same second get
                    // the same name.
                    String name = "weiwei-chat-backup-" +
                            new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
                                    .format(new Date()) + ".json";
                    boolean saved = saveToDownloads(name, json.getBytes(StandardCharsets.UTF_8));
                    // Only the length of the convs array is reported; if the array is absent, the
                    // count is 0.
                    int convs = backup.optJSONArray("convs") == null ? 0
                            : backup.optJSONArray("convs").length();
                    statusView.setText(saved ? "\u5df2\u5bfc\u51fa " + convs + " \u4e2a\u4f1a\u8bdd\n\u6587\u4ef6\uff1a" + name + "\uff08\u4e0b\u8f7d/WeiWei\uff09"
                            : "\u5bfc\u51fa\u5931\u8d25\uff1a\u65e0\u6cd5\u5199\u5165\u6587\u4ef6");
                } catch (Exception e) {
                    // saveToDownloads catches its own exceptions and returns false, so this branch
                    // only sees errors from serialisation, encoding or formatting.
                    statusView.setText("\u5bfc\u51fa\u5931\u8d25\uff1a" + e.getMessage());
                }
            }
            @Override public void fail(String m) {
                exportBtn.setEnabled(true); statusView.setText("\u5bfc\u51fa\u5931\u8d25\uff1a" + m);
            }
        });
    }

    /** Save bytes to Downloads/WeiWei on Android 10+, otherwise to the app's external files dir. */
    private boolean saveToDownloads(String name, byte[] data) {
        try {
            // On Android 10 and later the file goes in as a MediaStore Downloads row under the
            // WeiWei relative path; a null Uri or a null stream means false without writing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/WeiWei");
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) return false;
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    if (os == null) return false;
                    // try-with-resources closes the stream even if the write throws, and the outer
                    // catch then turns that into false.
                    os.write(data);
                }
                return true;
            } else {
                // Older releases write to a WeiWei folder under the app's external files directory
                // instead of the public Downloads folder.
                File dir = new File(
                        getExternalFilesDir(null), "WeiWei");
                // The result of mkdirs is ignored; if the folder cannot be made, the
                // FileOutputStream constructor throws and the method returns false.
                if (!dir.exists()) dir.mkdirs();
                File out = new File(dir, name);
                // FileOutputStream truncates an existing file with the same name, so the new
                // export replaces it.
                try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(data); }
                return true;
            }
        } catch (Exception e) { return false; }
    }

    private void pickImport() {
        Intent in = new Intent(Intent.ACTION_GET_CONTENT);
        in.setType("*/*"); in.addCategory(Intent.CATEGORY_OPENABLE);
        // startActivityForResult throws when no activity handles the intent, and the catch turns
        // that into a toast instead of a crash.
        try { startActivityForResult(in, REQ_IMPORT); }
        catch (Exception e) { Ui.toast(this, "\u6ca1\u6709\u53ef\u7528\u7684\u6587\u4ef6\u9009\u62e9\u5668"); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a missing Uri returns early, before the card
        // is disabled or the status changes.
        if (requestCode != REQ_IMPORT || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        final Uri uri = data.getData();
        statusView.setText("\u6b63\u5728\u8bfb\u53d6\u5907\u4efd\u6587\u4ef6\u5e76\u6062\u590d\u2026");
        importBtn.setEnabled(false);
        // Reading, parsing and the upload all run inside the async task, so a null stream or a
        // parse error thrown here leaves the task as an exception rather than reaching the UI
        // thread directly.
        app.api.async(() -> {
            String json;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                if (is == null) throw new Exception("\u65e0\u6cd5\u8bfb\u53d6\u6587\u4ef6");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The whole file is buffered in 8 KB reads and decoded as UTF-8 only at the end,
                // so multi-byte characters split across reads still decode correctly; the loop
                // ends when read returns 0 or -1.
                byte[] buf = new byte[8192]; int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                json = new String(bos.toByteArray(), StandardCharsets.UTF_8);
            }
            // new JSONObject throws for a file whose top-level value is not an object, which ends
            // the import before any request is sent.
            JSONObject backup = new JSONObject(json);
            // the file may wrap the backup under a "backup" key
            JSONObject toSend = backup.has("backup") ? backup.getJSONObject("backup") : backup;
            // Sends either the nested backup object or the whole file, so both wrapped and bare
            // exports can be restored.
            return app.api.backupImport(toSend);
        }, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject r) {
                importBtn.setEnabled(true);
                // A null response reports all three counts as 0, and optInt likewise gives 0 for
                // any key the response lacks.
                int imported = r == null ? 0 : r.optInt("imported");
                int skipped = r == null ? 0 : r.optInt("skipped");
                int convs = r == null ? 0 : r.optInt("convs");
                statusView.setText("\u6062\u590d\u5b8c\u6210\uff1a\u65b0\u589e " + imported + " \u6761\uff0c\u8df3\u8fc7 " + skipped + " \u6761\n"
                        + "\u6d89\u53ca\u4f1a\u8bdd\uff1a" + convs + " \u4e2a");
                Ui.toast(ChatBackupActivity.this, "\u804a\u5929\u8bb0\u5f55\u6062\u590d\u5b8c\u6210");
            }
            @Override public void fail(String m) {
                // On failure the card is re-enabled and the message replaces the progress text; no
                // toast is shown, unlike on success.
                importBtn.setEnabled(true); statusView.setText("\u6062\u590d\u5931\u8d25\uff1a" + m);
            }
        });
    }
}
