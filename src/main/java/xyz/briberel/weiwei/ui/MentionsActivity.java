/*
 * Loads the mentions once when the screen opens and rebuilds the root as one card per JSON object,
 * under a header that shows the count. Tapping a card opens ChatActivity for that mention's
 * conversation. A failed load only shows a toast.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

/** @ 我的消息列表。点进跳对应会话。 */
public class MentionsActivity extends Activity {

    private final App app = App.get();
    private LinearLayout root;
    private final List<JSONObject> items = new ArrayList<>();

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_mentions);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        root = findViewById(R.id.mention_root);
        app.api.async(() -> app.api.mentions(), new Api.Cb<JSONArray>() {
            @Override public void ok(JSONArray v) {
                // Clearing first makes the list mirror the latest response exactly. Null entries
                // are skipped, and a null array gives an empty list and the empty-state text.
                items.clear();
                for (int i = 0; v != null && i < v.length(); i++) {
                    JSONObject m = v.optJSONObject(i); if (m != null) items.add(m);
                }
                render();
            }
            @Override public void fail(String msg) { Ui.toast(MentionsActivity.this, msg); }
        });
    }

    private void render() {
        root.removeAllViews();
        root.addView(PageCards.hero(this, "@我的", "共 " + items.size() + " 条提及", new int[]{0xFFE64340, 0xFFB0306A}));
        if (items.isEmpty()) { root.addView(PageCards.empty(this, "暂无 @ 我的消息")); return; }
        // createdAt is read as epoch milliseconds. Zero or a missing value leaves the time blank,
        // so the subline reads "Alice · 群聊" instead of "Alice · 群聊 · 03-05 14:20".
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        for (JSONObject m : items) {
            JSONObject from = m.optJSONObject("from");
            // The fallback name is used when from is absent or has no nickname key. conv and body
            // get the same treatment for their own keys.
            String who = from == null ? "有人" : from.optString("nickname", "有人");
            String conv = m.optString("convName", "群聊");
            String body = m.optString("body"); long at = m.optLong("createdAt");
            String time = at > 0 ? fmt.format(new Date(at)) : "";
            LinearLayout card = PageCards.card(this);
            card.addView(PageCards.badge(this, "@", 0xFFE64340, 44));
            LinearLayout col = PageCards.column(this);
            col.setPadding(Ui.dp(this, 12), 0, 0, 0);
            TextView b = PageCards.text(this, body, 15, Ui.color(this, 0xFF191919, 0xFFE6E6E6), false); b.setMaxLines(2);
            TextView sub = PageCards.text(this, who + " · " + conv + (time.isEmpty() ? "" : " · " + time),
                    11, 0xFF9A9A9A, false); sub.setPadding(0, Ui.dp(this, 6), 0, 0);
            col.addView(b); col.addView(sub);
            card.addView(col);
            TextView arrow = PageCards.text(this, "›", 20, 0xFFC0C0C0, false);
            card.addView(arrow);
            card.setOnClickListener(v -> {
                // convId is read at tap time. A missing or non-positive id makes the tap do
                // nothing; otherwise the id is passed to ChatActivity as a long extra named
                // convId.
                long convId = m.optLong("convId");
                if (convId > 0) { Intent i = new Intent(this, ChatActivity.class); i.putExtra("convId", convId); startActivity(i); }
            });
            root.addView(card);
        }
    }
}
