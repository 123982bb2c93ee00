/*
 * Shows call records from app.api.calls() as a list of cards, and tapping a card starts a new
 * outgoing call to that record's peer. load fetches the records and keeps only the JSON objects in
 * items. render then rebuilds the whole root container from that list, so items is the only state
 * the two methods share. load runs from both onCreate and onResume, so the first display fetches
 * twice and every return to the page refreshes the list.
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
import xyz.briberel.weiwei.CallActivity;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.Ui;

/** 通话记录页：卡片列表；点击回拨。 */
public class CallRecordsActivity extends Activity {

    private final App app = App.get();
    /**
     * Holds the records from the latest successful fetch; each ok callback clears and refills it,
     * so records never pile up across loads.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private LinearLayout root;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_call_records);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        root = findViewById(R.id.call_root);
        load();
    }

    @Override protected void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        // On failure only a toast appears and any cards already shown stay on screen.
        app.api.async(() -> app.api.calls(), new Api.Cb<JSONArray>() {
            @Override public void ok(JSONArray a) {
                items.clear();
                // A null array counts as empty, and entries that are not JSON objects are skipped.
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject o = a.optJSONObject(i);
                    if (o != null) items.add(o);
                }
                render();
            }
            @Override public void fail(String m) { Ui.toast(CallRecordsActivity.this, m); }
        });
    }

    private void render() {
        // Removing all views first keeps repeated loads from duplicating cards; the header count
        // uses items.size(), which still includes records dropped below for lacking a peer.
        root.removeAllViews();
        root.addView(PageCards.hero(this, "\u901a\u8bdd\u8bb0\u5f55", "\u5171 " + items.size() + " \u6761\u8bb0\u5f55 \u00b7 \u70b9\u51fb\u53ef\u56de\u62e8",
                new int[]{ 0xFF07C160, 0xFF059B4F }));
        // An empty list shows a placeholder card and returns before any formatter or card is
        // built.
        if (items.isEmpty()) { root.addView(PageCards.empty(this, "\u6682\u65e0\u901a\u8bdd\u8bb0\u5f55")); return; }
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        for (JSONObject c : items) {
            JSONObject peer = c.optJSONObject("peer");
            // A record without a peer object gets no card at all.
            if (peer == null) continue;
            String name = peer.optString("nickname", "\u7528\u6237");
            boolean video = "video".equals(c.optString("kind"));
            boolean outgoing = "out".equals(c.optString("direction"));
            String status = c.optString("status");
            String statusTxt;
            // A missing status becomes "" through optString, so it takes the default label, as
            // does any unlisted value.
            switch (status) {
                case "answered": statusTxt = "\u5df2\u63a5\u901a"; break;
                case "declined": statusTxt = "\u5df2\u62d2\u7edd"; break;
                case "missed": statusTxt = "\u672a\u63a5"; break;
                case "canceled": statusTxt = "\u5df2\u53d6\u6d88"; break;
                default: statusTxt = "\u672a\u63a5\u901a"; break;
            }
            long dur = c.optLong("durationSec");
            // The duration is split into minutes and zero-padded seconds, so durationSec 125 gives
            // 2 and 05; zero or missing leaves the segment out.
            String durTxt = dur > 0 ? String.format(Locale.getDefault(), " \u00b7 %d\u5206%02d\u79d2", dur / 60, dur % 60) : "";
            long at = c.optLong("createdAt");
            // createdAt is passed to Date as epoch milliseconds; zero or missing gives an empty
            // time line.
            String time = at > 0 ? fmt.format(new Date(at)) : "";

            LinearLayout card = PageCards.card(this);
            LinearLayout col = PageCards.column(this);
            TextView sub = PageCards.text(this, (outgoing ? "\u2197 " : "\u2199 ") + (video ? "\u89c6\u9891" : "\u8bed\u97f3")
                            + " \u00b7 " + statusTxt + durTxt, 13, statusColor(status), false);
            TextView t = PageCards.text(this, name, 16, Ui.color(this, 0xFF191919, 0xFFE6E6E6), true);
            TextView tt = PageCards.text(this, time, 11, 0xFF9A9A9A, false);
            tt.setPadding(0, Ui.dp(this, 4), 0, 0);
            col.addView(sub); col.addView(t); col.addView(tt);
            card.addView(col);
            TextView call = PageCards.text(this, video ? "\ud83d\udcf9" : "\ud83d\udcde", 22, 0xFF07A65A, false);
            call.setPadding(Ui.dp(this, 10), 0, 0, 0);
            card.addView(call);
            // The callback always starts CallActivity as outgoing (incoming false), with the same
            // media kind as the record and convId 0.
            card.setOnClickListener(v -> {
                Intent it = new Intent(CallRecordsActivity.this, CallActivity.class);
                it.putExtra("incoming", false);
                // optLong yields 0 when the peer has no id.
                it.putExtra("peerId", peer.optLong("id"));
                it.putExtra("peerName", name);
                it.putExtra("kind", video ? "video" : "audio");
                it.putExtra("convId", 0L);
                startActivity(it);
            });
            root.addView(card);
        }
    }

    /**
     * Only answered, and missed or declined, get their own colours; canceled and any other value
     * share the colour used for the time text.
     */
    private int statusColor(String s) {
        if ("answered".equals(s)) return 0xFF07A65A;
        if ("missed".equals(s) || "declined".equals(s)) return 0xFFC53030;
        return 0xFF9A9A9A;
    }
}
