/*
 * Shows the user's saved favorites as a list of cards. onCreate binds the container and calls
 * load, which fetches favorites asynchronously, replaces the items list with the non-null entries
 * and then calls render to rebuild every card from that list. Tapping a card opens its
 * conversation. Long-pressing asks for confirmation, deletes the favorite on the server, and on
 * success calls load again, so the list is refetched from the server rather than edited in place.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.Ui;

/** 收藏夹 */
public class FavoritesActivity extends Activity {

    private final App app = App.get();
    private LinearLayout root;
    /**
     * Holds the last fetched favorites; render reads only this list, so it is filled by load
     * before render runs.
     */
    private final List<JSONObject> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_favorites);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        root = findViewById(R.id.fav_root);
        load();
    }

    private void load() {
        app.api.async(() -> app.api.favorites(), new Api.Cb<JSONArray>() {
            @Override public void ok(JSONArray r) {
                // Clearing first makes a reload after a deletion replace the list instead of
                // appending to it; a null reply leaves the list empty.
                items.clear();
                for (int i = 0; r != null && i < r.length(); i++) {
                    JSONObject f = r.optJSONObject(i);
                    if (f != null) items.add(f);
                }
                render();
            }
            @Override public void fail(String m) { Ui.toast(FavoritesActivity.this, m); }
        });
    }

    private void render() {
        // Each render starts from an empty container, so the header count and the cards always
        // match the current items.
        root.removeAllViews();
        root.addView(PageCards.hero(this, "我的收藏", "共 " + items.size() + " 条收藏",
            new int[]{0xFFF39C12, 0xFFD35400}));
        // With no favorites, only the header and an empty-state hint are shown.
        if (items.isEmpty()) {
            root.addView(PageCards.empty(this, "暂无收藏\n长按聊天消息可收藏"));
            return;
        }
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        for (int i = 0; i < items.size(); i++) {
            final JSONObject f = items.get(i);
            String type = f.optString("type", "text");
            String body = f.optString("body");
            JSONObject from = f.optJSONObject("from");
            String fromName = from != null ? from.optString("nickname", "消息") : "消息";
            // Only text entries show their body; other types show a bracketed label, e.g. type
            // "image" gives "[图片]". An empty or missing text body falls back to "[收藏内容]" on the
            // next line.
            String preview = "text".equals(type) ? body : "[" + typeLabel(type) + "]";
            if (preview == null || preview.isEmpty()) preview = "[收藏内容]";
            long savedAt = f.optLong("createdAt");
            // A missing or zero createdAt gives an empty string, which also drops the " · "
            // separator from the subtitle below.
            String savedText = savedAt > 0 ? fmt.format(new Date(savedAt)) : "";

            LinearLayout card = PageCards.card(this);
            TextView badge = PageCards.badge(this, typeEmoji(type), 0xFFF39C12, 44);
            card.addView(badge);
            LinearLayout col = PageCards.column(this);
            TextView title = PageCards.text(this, preview, 15, Ui.color(this, 0xFF191919, 0xFFE6E6E6), false);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            TextView sub = PageCards.text(this, fromName + (savedText.isEmpty() ? "" : " · " + savedText), 11, 0xFF9A9A9A, false);
            sub.setPadding(0, Ui.dp(this, 6), 0, 0);
            col.setPadding(Ui.dp(this, 12), 0, 0, 0);
            col.addView(title);
            col.addView(sub);
            card.addView(col);
            TextView chevron = PageCards.text(this, "›", 20, 0xFFC0C0C0, false);
            card.addView(chevron);

            card.setOnClickListener(v -> {
                long convId = f.optLong("convId");
                // Entries without a positive convId do nothing when tapped.
                if (convId > 0) {
                    Intent it = new Intent(this, ChatActivity.class);
                    it.putExtra("convId", convId);
                    startActivity(it);
                }
            });
            card.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this)
                    .setTitle("删除收藏")
                    .setMessage("确定删除这条收藏？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", (d, w) -> app.api.async(() -> {
                        // The delete call's own result is not used; TRUE is returned only so the
                        // callback has a value, and success leads to a full reload.
                        app.api.deleteFavorite(f.optLong("id")); return Boolean.TRUE;
                    }, new Api.Cb<Boolean>() {
                        @Override public void ok(Boolean r) { load(); }
                        @Override public void fail(String m) { Ui.toast(FavoritesActivity.this, m); }
                    })).show();
                // Returning true consumes the long press, so it is not also handled as a click
                // that would open the chat.
                return true;
            });
            root.addView(card);
        }
    }

    /**
     * Any type not listed here falls back to "消息"; typeEmoji below follows the same set of cases.
     */
    private String typeLabel(String type) {
        switch (type) {
            case "image": return "图片";
            case "video": return "视频";
            case "voice": return "语音";
            case "file": return "文件";
            case "redpacket": return "红包";
            default: return "消息";
        }
    }

    private String typeEmoji(String type) {
        switch (type) {
            case "image": return "🖼";
            case "video": return "🎬";
            case "voice": return "🎤";
            case "file": return "📄";
            case "redpacket": return "🧧";
            default: return "💬";
        }
    }
}
