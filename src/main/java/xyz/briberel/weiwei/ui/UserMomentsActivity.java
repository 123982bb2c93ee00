/*
 * Shows one user's moments, where the user id and display name come from the intent. load fetches
 * up to 50 moments through app.api, and render then rebuilds the whole root container: a gradient
 * header with a post count, followed by either an empty-state card or one card per moment built by
 * momentCard. Each card shows only the parts present among text, a grid of up to nine images, a
 * video link, time, likes and comments, then like and comment actions. When a like or comment
 * succeeds, load runs again, so the page is redrawn from fresh data. Images are downloaded on
 * their own threads by loadImage and posted back to their ImageView.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.Ui;

public class UserMomentsActivity extends Activity {

    /**
     * Intent extra keys read in onCreate; callers must pass a positive user id, or the screen
     * closes at once.
     */
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_NAME = "name";
    private final App app = App.get();
    private long userId;
    private String name;
    private LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_moments);
        // A missing id defaults to 0, which the check below rejects.
        userId = getIntent().getLongExtra(EXTRA_USER_ID, 0);
        name = getIntent().getStringExtra(EXTRA_NAME);
        // A missing or empty name falls back to a generic label, which is then used in both the
        // title and the header.
        if (name == null || name.isEmpty()) name = "朋友圈";
        TextView t = findViewById(R.id.um_title);
        t.setText(name + " 的朋友圈");
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        root = findViewById(R.id.um_root);
        // This check comes after the title and back button are set up but before any request, so
        // load never runs with an unusable id.
        if (userId <= 0) {
            Ui.toast(this, "用户信息缺失");
            finish();
            return;
        }
        load();
    }

    private void load() {
        // Asks momentsOf for at most 50 entries; on failure the current content stays and only a
        // toast is shown.
        app.api.async(() -> app.api.momentsOf(userId, 50), new Api.Cb<JSONArray>() {
            @Override
            public void ok(JSONArray list) {
                render(list);
            }

            @Override
            public void fail(String msg) {
                Ui.toast(UserMomentsActivity.this, msg);
            }
        });
    }

    private void render(JSONArray list) {
        // Clearing first lets render run again after every like or comment, replacing the page
        // instead of adding to it.
        root.removeAllViews();
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF2E86DE, 0xFF6A5ACD});
        hb.setCornerRadius(Ui.dp(this, 18));
        hero.setBackground(hb);
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.bottomMargin = Ui.dp(this, 12);
        hero.setLayoutParams(hlp);

        TextView h1 = new TextView(this);
        h1.setText(name);
        h1.setTextColor(0xFFFFFFFF);
        h1.setTextSize(22);
        h1.setTypeface(Typeface.DEFAULT_BOLD);
        TextView h2 = new TextView(this);
        // The count uses the raw array length, which includes any entries later skipped because
        // they are not objects. The wording changes when the viewed user is the signed-in session
        // user.
        h2.setText((userId == app.session.uid() ? "我的朋友圈 · " : "TA 的朋友圈 · ") + (list == null ? 0 : list.length()) + " 条动态");
        h2.setTextColor(0xCCFFFFFF);
        h2.setTextSize(12);
        h2.setPadding(0, Ui.dp(this, 6), 0, 0);
        hero.addView(h1);
        hero.addView(h2);
        root.addView(hero);

        // A null or empty list ends the page after the header with a single empty-state card,
        // whose message depends on whether this is the user's own feed.
        if (list == null || list.length() == 0) {
            root.addView(PageCards.empty(this,
                    userId == app.session.uid()
                            ? "你还没有发布朋友圈\n去朋友圈页发布第一条吧"
                            : "TA 还没有发布朋友圈"));
            return;
        }
        // One formatter, showing month-day and hour:minute in the device locale, is shared by
        // every card built in this pass.
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.optJSONObject(i);
            if (m == null) continue;
            root.addView(momentCard(m, fmt));
        }
    }

    private LinearLayout momentCard(JSONObject m, SimpleDateFormat fmt) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 10);
        card.setLayoutParams(lp);

        // optString returns an empty string for a missing key, so a moment without text or a video
        // adds neither of those views.
        String text = m.optString("text");
        if (!text.isEmpty()) {
            TextView tv = new TextView(this);
            tv.setText(text);
            tv.setTextSize(15);
            tv.setTextColor(Ui.color(this, 0xFF191919, 0xFFE6E6E6));
            tv.setLineSpacing(Ui.dp(this, 3), 1f);
            card.addView(tv);
        }

        JSONArray images = m.optJSONArray("images");
        if (images != null && images.length() > 0) {
            card.addView(imageGrid(images));
        }

        String video = m.optString("videoUrl");
        if (!video.isEmpty()) {
            TextView v = new TextView(this);
            v.setText("▶ 视频动态（点击播放）");
            v.setTextSize(13);
            v.setTextColor(0xFF2E86DE);
            v.setPadding(0, Ui.dp(this, 8), 0, 0);
            v.setOnClickListener(x -> {
                Intent intent = new Intent(this, VideoPlayerActivity.class);
                // The stored video value is passed through App.absUrl and handed to
                // VideoPlayerActivity as its url extra.
                intent.putExtra("url", App.absUrl(video));
                startActivity(intent);
            });
            card.addView(v);
        }

        // createdAt is passed to Date as epoch milliseconds; zero or a missing value leaves the
        // time line blank.
        long at = m.optLong("createdAt");
        TextView time = new TextView(this);
        time.setText(at > 0 ? fmt.format(new Date(at)) : "");
        time.setTextSize(11);
        time.setTextColor(0xFF9A9A9A);
        time.setPadding(0, Ui.dp(this, 8), 0, 0);
        card.addView(time);

        JSONArray likes = m.optJSONArray("likes");
        StringBuilder likeText = new StringBuilder();
        // Liker nicknames are joined with the Chinese enumeration comma, for example A、B、C, and
        // the line appears only if at least one liker object was found.
        for (int i = 0; likes != null && i < likes.length(); i++) {
            JSONObject u = likes.optJSONObject(i);
            if (u == null) continue;
            if (likeText.length() > 0) likeText.append("、");
            likeText.append(u.optString("nickname"));
        }
        if (likeText.length() > 0) {
            TextView lt = new TextView(this);
            lt.setText("❤ " + likeText);
            lt.setTextSize(12);
            lt.setTextColor(0xFFE64340);
            lt.setPadding(0, Ui.dp(this, 6), 0, 0);
            card.addView(lt);
        }

        JSONArray comments = m.optJSONArray("comments");
        for (int i = 0; comments != null && i < comments.length(); i++) {
            JSONObject c = comments.optJSONObject(i);
            if (c == null) continue;
            JSONObject cu = c.optJSONObject("user");
            TextView ct = new TextView(this);
            // A comment without a user object shows only its text; otherwise it reads as the
            // nickname, a full-width colon, then the text.
            ct.setText((cu == null ? "" : cu.optString("nickname") + "：") + c.optString("text"));
            ct.setTextSize(12);
            ct.setTextColor(Ui.color(this, 0xFF444444, 0xFFCCCCCC));
            ct.setPadding(0, Ui.dp(this, 4), 0, 0);
            card.addView(ct);
        }

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, Ui.dp(this, 8), 0, 0);
        TextView like = new TextView(this);
        like.setText("❤ 赞");
        like.setTextSize(13);
        like.setTextColor(0xFFE64340);
        like.setPadding(0, Ui.dp(this, 4), Ui.dp(this, 18), Ui.dp(this, 4));
        // Each tap sends a like for the id held in the captured moment object m, then reloads the
        // whole feed on success.
        like.setOnClickListener(v -> app.api.async(() -> {
            app.api.likeMoment(m.optLong("id"));
            return true;
        }, new Api.Cb<Boolean>() {
            @Override
            public void ok(Boolean x) { load(); }

            @Override
            public void fail(String msg) { Ui.toast(UserMomentsActivity.this, msg); }
        }));
        TextView comment = new TextView(this);
        comment.setText("💬 评论");
        comment.setTextSize(13);
        comment.setTextColor(0xFF2E86DE);
        comment.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        comment.setOnClickListener(v -> commentDialog(m.optLong("id")));
        actions.addView(like);
        actions.addView(comment);
        card.addView(actions);
        return card;
    }

    /**
     * Lays out images three per row with a cap of nine: 5 images give a row of 3 and a row of 2,
     * and 12 images show only the first 9. A new row is created whenever i is a multiple of 3,
     * including i == 0, so row is set before any image is added.
     */
    private LinearLayout imageGrid(JSONArray images) {
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(0, Ui.dp(this, 8), 0, 0);
        int size = Ui.dp(this, 100);
        int gap = Ui.dp(this, 5);
        LinearLayout row = null;
        int total = Math.min(images.length(), 9);
        for (int i = 0; i < total; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row);
            }
            String url = App.absUrl(images.optString(i));
            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(0, 0, gap, gap);
            iv.setLayoutParams(lp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The rounded background acts as a placeholder until loadImage's bitmap arrives, and
            // it stays if the download fails.
            GradientDrawable ph = new GradientDrawable();
            ph.setColor(Ui.color(this, 0xFFE6E6E6, 0xFF333333));
            ph.setCornerRadius(Ui.dp(this, 8));
            iv.setBackground(ph);
            loadImage(url, iv);
            iv.setOnClickListener(v -> previewImage(url));
            row.addView(iv);
        }
        return grid;
    }

    /**
     * Opens a full-screen black dialog with the image fitted inside; tapping the image closes it.
     * Any exception while building the dialog is swallowed, so a failed preview leaves the feed as
     * it was.
     */
    private void previewImage(String url) {
        try {
            Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setBackgroundColor(0xFF000000);
            dialog.setContentView(iv);
            loadImage(url, iv);
            iv.setOnClickListener(v -> dialog.dismiss());
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    private void loadImage(String url, ImageView iv) {
        // Each call starts its own thread with 8-second connect and read timeouts, decodes the
        // response stream into a bitmap, and uses iv.post to set it on the view's UI thread. Any
        // exception, or data that does not decode, leaves the view unchanged.
        new Thread(() -> {
            try {
                java.net.HttpURLConnection conn =
                        (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                android.graphics.Bitmap bmp;
                try (java.io.InputStream is = conn.getInputStream()) {
                    bmp = android.graphics.BitmapFactory.decodeStream(is);
                } finally { conn.disconnect(); }
                if (bmp != null) iv.post(() -> iv.setImageBitmap(bmp));
            } catch (Exception ignored) {
            }
        }).start();
    }

    private void commentDialog(long momentId) {
        EditText input = new EditText(this);
        input.setHint("写评论…");
        input.setBackgroundResource(R.drawable.bg_input);
        input.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        new AlertDialog.Builder(this)
                .setTitle("评论")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("发送", (d, w) -> {
                    String text = input.getText().toString().trim();
                    // Blank or whitespace-only input is dropped without a request; otherwise the
                    // comment is sent, and the feed reloads on success.
                    if (text.isEmpty()) return;
                    app.api.async(() -> {
                        app.api.commentMoment(momentId, text);
                        return true;
                    }, new Api.Cb<Boolean>() {
                        @Override
                        public void ok(Boolean x) { load(); }

                        @Override
                        public void fail(String msg) { Ui.toast(UserMomentsActivity.this, msg); }
                    });
                }).show();
    }
}
