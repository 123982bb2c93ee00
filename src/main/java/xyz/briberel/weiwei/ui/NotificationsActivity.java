/*
 * Fetches the notifications when the screen opens and draws each one as a card. The card's icon,
 * colour and tap target are all chosen from its kind string. After drawing, it asks the server to
 * mark everything read. Because rendering runs first, the unread dots show the state as fetched
 * and stay until the list is drawn again. emoji, color and the click handler test kind with
 * largely the same prefix and substring checks, in the same order.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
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

/** 消息中心：通知列表，加载后全部标记为已读。 */
public class NotificationsActivity extends Activity {

    private final App app = App.get();
    private LinearLayout root;
    private final List<JSONObject> items = new ArrayList<>();

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_notifications);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        root = findViewById(R.id.notif_root);
        load();
    }

    private void load() {
        app.api.async(() -> app.api.notifications(), new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject v) {
                items.clear();
                // The payload is an object that holds a notifications array. A null response or a
                // missing key gives an empty list and the empty-state text.
                JSONArray arr = v == null ? null : v.optJSONArray("notifications");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject n = arr.optJSONObject(i); if (n != null) items.add(n);
                }
                render();
                markAllRead();
            }
            @Override public void fail(String msg) { Ui.toast(NotificationsActivity.this, msg); }
        });
    }

    private void render() {
        root.removeAllViews();
        root.addView(PageCards.hero(this, "消息中心", "共 " + items.size() + " 条通知", new int[]{0xFF2E86DE, 0xFF6A5ACD}));
        if (items.isEmpty()) { root.addView(PageCards.empty(this, "暂无消息通知")); return; }
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        for (JSONObject n : items) {
            // optString returns an empty string when kind is missing, so an empty kind matches no
            // test. It gets the bell, the default blue and no tap action.
            String kind = n.optString("kind");
            JSONObject from = n.optJSONObject("from");
            String who = from == null ? "" : from.optString("nickname", "");
            String text = n.optString("text");
            long at = n.optLong("createdAt");
            String time = at > 0 ? fmt.format(new Date(at)) : "";
            boolean read = n.optBoolean("read");

            LinearLayout card = PageCards.card(this);
            card.addView(PageCards.badge(this, emoji(kind), color(kind), 44));
            LinearLayout col = PageCards.column(this);
            col.setPadding(Ui.dp(this, 12), 0, 0, 0);
            // With a nickname the line reads "Alice：text"; without one, only the text is shown.
            // The line is cut to three lines.
            TextView body = PageCards.text(this, who.isEmpty() ? text : who + "：" + text, 14,
                    Ui.color(this, 0xFF191919, 0xFFE6E6E6), false); body.setMaxLines(3);
            TextView sub = PageCards.text(this, time, 11, 0xFF9A9A9A, false); sub.setPadding(0, Ui.dp(this, 5), 0, 0);
            col.addView(body); col.addView(sub);
            card.addView(col);
            // The dot is added after the weight-1 column, so it sits at the card's right edge.
            // Read items get no dot.
            if (!read) {
                // 未读小红点
                View dot = new View(this);
                GradientDrawable db = new GradientDrawable();
                db.setShape(GradientDrawable.OVAL); db.setColor(0xFFE64340);
                dot.setBackground(db);
                LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(Ui.dp(this, 8), Ui.dp(this, 8));
                dlp.leftMargin = Ui.dp(this, 6);
                card.addView(dot, dlp);
            }
            // Order matters here. A kind such as moment_friend starts with moment, so it opens
            // MomentsActivity, not MainActivity. Kinds that match no test, such as redpacket ones,
            // do nothing on tap.
            card.setOnClickListener(v -> {
                if (kind.startsWith("moment")) startActivity(new Intent(this, MomentsActivity.class));
                else if (kind.startsWith("call")) startActivity(new Intent(this, CallRecordsActivity.class));
                else if (kind.contains("request") || kind.contains("friend")) startActivity(new Intent(this, MainActivity.class));
            });
            root.addView(card);
        }
    }

    private String emoji(String kind) {
        if (kind == null) return "🔔";
        if (kind.startsWith("moment")) return "❤";
        if (kind.startsWith("call")) return "📞";
        if (kind.contains("request") || kind.contains("friend")) return "👤";
        // Only the emoji has a redpacket case. color has none, so these kinds fall through to the
        // default blue.
        if (kind.contains("redpacket")) return "🧧";
        return "🔔";
    }
    private int color(String kind) {
        if (kind == null) return 0xFF2E86DE;
        if (kind.startsWith("moment")) return 0xFFE64340;
        if (kind.startsWith("call")) return 0xFF07A65A;
        if (kind.contains("request") || kind.contains("friend")) return 0xFFF39C12;
        return 0xFF2E86DE;
    }

    private void markAllRead() {
        // Nothing is done with the result. Both callbacks are empty, so a failure is silent and
        // the list is not reloaded after success.
        app.api.async(() -> { app.api.markNotificationsRead(true, null); return Boolean.TRUE; },
                new Api.Cb<Boolean>() { @Override public void ok(Boolean v) { } @Override public void fail(String m) { } });
    }
}
