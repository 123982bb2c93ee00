/*
 * Lets the user choose the incoming-call ringtone. The choices are the system default or an audio
 * file from the document picker, which is copied into app storage as ringtone.mp3. The choice
 * lives only in the "call" SharedPreferences key "ringtone_path": removing the key means default,
 * and a path means the custom file. The screen reuses a shared layout and builds a header, a
 * status line and three tappable cards in code. refreshCurrent re-reads the key after each change.
 * Picking starts an activity for result, and onActivityResult copies the file and then saves the
 * path.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;

import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.Ui;

/** 来电铃声设置：系统默认，或通过系统文档选择器选取本地 MP3（复制到应用内，持久可用）。 */
public class RingtoneActivity extends Activity {

    /**
     * The request code sent with the picker intent. onActivityResult acts only on results carrying
     * it.
     */
    private static final int REQ_PICK = 9001;
    private TextView currentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is borrowed from another screen. Only its title, back button and wa_root
        // container are used, and everything else is added to wa_root in code.
        setContentView(R.layout.activity_wallet_action);
        ((TextView) findViewById(R.id.wa_title)).setText("来电铃声");
        findViewById(R.id.wa_back).setOnClickListener(v -> finish());
        LinearLayout root = findViewById(R.id.wa_root);

        // 绿色 hero
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        // This green gradient runs from the top-left to the bottom-right corner.
        GradientDrawable hb = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{0xFF07C160, 0xFF059B4F});
        hb.setCornerRadius(Ui.dp(this, 18));
        hero.setBackground(hb);
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.bottomMargin = Ui.dp(this, 12);
        hero.setLayoutParams(hlp);
        TextView h1 = new TextView(this);
        h1.setText("来电铃声");
        h1.setTextColor(Color.WHITE);
        h1.setTextSize(22);
        h1.setTypeface(Typeface.DEFAULT_BOLD);
        TextView h2 = new TextView(this);
        h2.setText("语音/视频通话来电时播放");
        h2.setTextColor(0xCCFFFFFF);
        h2.setTextSize(12);
        h2.setPadding(0, Ui.dp(this, 6), 0, 0);
        hero.addView(h1);
        hero.addView(h2);
        root.addView(hero);

        currentView = new TextView(this);
        currentView.setTextColor(0xFF8A8A8A);
        currentView.setTextSize(12);
        currentView.setPadding(Ui.dp(this, 4), 0, 0, Ui.dp(this, 10));
        root.addView(currentView);
        // Sets the status line from the saved preference before any option is tapped.
        refreshCurrent();

        // Dropping the key is enough to switch back to default. Any copied file on disk is left in
        // place.
        addOption(root, "🔔", "系统默认铃声", "使用系统通知铃声", v -> {
            getSharedPreferences("call", MODE_PRIVATE).edit().remove("ringtone_path").apply();
            Ui.toast(this, "已使用系统默认铃声");
            refreshCurrent();
        });
        addOption(root, "🎵", "选择本地 MP3", "从手机文件中选择音频作为来电铃声", v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // With no app able to handle the intent, startActivityForResult throws, and this shows
            // a toast instead of crashing.
            try {
                startActivityForResult(intent, REQ_PICK);
            } catch (Exception e) {
                Ui.toast(this, "没有可用的文件选择器");
            }
        });
        // Unlike the default option, this also deletes the copied file. A failed delete is
        // ignored.
        addOption(root, "↺", "恢复默认", "清除自定义铃声", v -> {
            getSharedPreferences("call", MODE_PRIVATE).edit().remove("ringtone_path").apply();
            try {
                java.io.File f = new java.io.File(getFilesDir(), "ringtone.mp3");
                f.delete();
            } catch (Exception ignored) {}
            Ui.toast(this, "已恢复默认铃声");
            refreshCurrent();
        });
    }

    private void refreshCurrent() {
        // The label only checks whether a path is saved, not whether the file still exists.
        String p = getSharedPreferences("call", MODE_PRIVATE).getString("ringtone_path", "");
        currentView.setText(p != null && !p.isEmpty() ? "当前：自定义铃声" : "当前：系统默认铃声");
    }

    /**
     * Builds one card with an icon, a title and subtitle column, and an arrow, then appends it to
     * root. Cards appear in the order of the calls.
     */
    private void addOption(LinearLayout root, String emoji, String title, String sub, View.OnClickListener click) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 10);
        card.setLayoutParams(lp);

        TextView icon = new TextView(this);
        icon.setText(emoji);
        icon.setTextSize(20);
        icon.setGravity(Gravity.CENTER);
        GradientDrawable ib = new GradientDrawable();
        ib.setShape(GradientDrawable.OVAL);
        ib.setColor(0xFFE8F7EF);
        icon.setBackground(ib);
        // The equal 44dp width and height turn the oval background into a circle.
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44));
        ilp.rightMargin = Ui.dp(this, 14);
        card.addView(icon, ilp);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView t1 = new TextView(this);
        t1.setText(title);
        t1.setTextSize(16);
        t1.setTypeface(Typeface.DEFAULT_BOLD);
        t1.setTextColor(Ui.color(this, 0xFF191919, 0xFFE6E6E6));
        TextView t2 = new TextView(this);
        t2.setText(sub);
        t2.setTextSize(12);
        t2.setTextColor(0xFF9A9A9A);
        t2.setPadding(0, Ui.dp(this, 4), 0, 0);
        col.addView(t1);
        col.addView(t2);
        // Zero width with weight 1 gives the text column all the leftover width, which pushes the
        // arrow to the right edge.
        card.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView arrow = new TextView(this);
        arrow.setText("›");
        arrow.setTextSize(20);
        arrow.setTextColor(0xFFC0C0C0);
        card.addView(arrow);

        card.setOnClickListener(click);
        root.addView(card);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled picks and results without a URI are ignored.
        if (requestCode == REQ_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try {
                // Always the same name, so each pick overwrites the previous copy. Copying keeps
                // the sound usable after the picker's temporary URI grant ends. The copy is written
                // beside it first, so a failed pick leaves the previous file whole.
                java.io.File out = new java.io.File(getFilesDir(), "ringtone.mp3");
                java.io.File part = new java.io.File(getFilesDir(), "ringtone.mp3.part");
                try (InputStream in = getContentResolver().openInputStream(uri);
                     FileOutputStream os = new FileOutputStream(part)) {
                    // A null stream is turned into an exception so that it reaches the failure
                    // toast.
                    if (in == null) throw new Exception("读取失败");
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
                // Runs after try-with-resources has closed both streams. A false return from
                // renameTo counts as a failure, and the finished copy takes the fixed name only on
                // success.
                if (!part.renameTo(out)) throw new Exception("保存失败");
                // The path is saved only after the copy finished and both streams closed without
                // error. On failure the previous preference and file are kept.
                getSharedPreferences("call", MODE_PRIVATE).edit()
                        .putString("ringtone_path", out.getAbsolutePath()).apply();
                Ui.toast(this, "铃声已设置");
                refreshCurrent();
            } catch (Exception e) {
                // Any error in opening, copying, renaming or saving ends here with one generic
                // message.
                Ui.toast(this, "设置铃声失败");
            }
        }
    }
}
