/*
 * Shows one of three record lists, recharge orders, withdrawals or red-packet transactions, chosen
 * by the "type" intent extra. onCreate reads the extra, sets the title and calls load. load
 * fetches data through app.api.async, maps each JSON item to a Row and adds up a total, then hands
 * both to render. render rebuilds the root container with a summary header and either one card per
 * row or an empty-state message. Amounts are held as longs scaled by 1,000,000 per USDT and
 * divided back for display. Three helpers map status strings to a label, a text colour and a
 * background colour.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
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

/** 记录 — 充值订单 / 提现 / 红包 */
public class RecordsActivity extends Activity {
    private final App app = App.get();
    /**
     * Intent extra key; onCreate falls back to "orders" when the extra is absent.
     */
    public static final String EXTRA_TYPE = "type";   // orders | withdraws | packets

    private String type = "orders";
    private LinearLayout root;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_records);
        // getStringExtra returns null when the extra was not supplied, hence the fallback on the
        // next line.
        type = getIntent().getStringExtra(EXTRA_TYPE);
        if (type == null) type = "orders";

        root = findViewById(R.id.rec_root);
        TextView title = findViewById(R.id.rec_title);
        title.setText(titleOf(type));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        load();
    }

    /**
     * Any value other than "withdraws" or "packets", including "orders", gets the recharge-order
     * title.
     */
    private String titleOf(String t) {
        switch (t) {
            case "withdraws": return "提现记录";
            case "packets":   return "红包明细";
            default:          return "充值订单";
        }
    }

    private void load() {
        if ("orders".equals(type)) {
            app.api.async(() -> app.api.usdtOrders(), new Api.Cb<JSONArray>() {
                @Override public void ok(JSONArray arr) {
                    List<Row> rows = new ArrayList<>(); long sum = 0;
                    // A null array is treated as empty, and entries that are not JSON objects are
                    // skipped without counting.
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i); if (o == null) continue;
                        // payAmount arrives as a decimal string and is scaled by money, so "12.5"
                        // becomes 12500000 and adds that much to the total.
                        long amt = money(o.optString("payAmount"));
                        sum += amt;
                        rows.add(new Row("充值订单", o.optString("tradeNo"), amt,
                                o.optString("status"), Dates.time(o.optLong("createdAt"))));
                    }
                    render(rows, sum);
                }
                @Override public void fail(String msg) { Ui.toast(RecordsActivity.this, msg); }
            });
        } else if ("withdraws".equals(type)) {
            app.api.async(() -> app.api.withdraws(), new Api.Cb<JSONArray>() {
                @Override public void ok(JSONArray arr) {
                    List<Row> rows = new ArrayList<>(); long sum = 0;
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i); if (o == null) continue;
                        // amountFen is used as stored, with no conversion, and is later displayed
                        // divided by 1,000,000 like the other lists.
                        long amt = o.optLong("amountFen"); sum += amt;
                        rows.add(new Row("提现", o.optString("address"), amt,
                                o.optString("status"), Dates.time(o.optLong("createdAt"))));
                    }
                    render(rows, sum);
                }
                @Override public void fail(String msg) { Ui.toast(RecordsActivity.this, msg); }
            });
        } else { // packets
            // Red-packet entries have no list of their own here; they are filtered out of the
            // wallet response's "txs" array.
            app.api.async(() -> app.api.wallet(), new Api.Cb<JSONObject>() {
                @Override public void ok(JSONObject w) {
                    List<Row> rows = new ArrayList<>(); long sum = 0;
                    JSONArray txs = w == null ? null : w.optJSONArray("txs");
                    for (int i = 0; txs != null && i < txs.length(); i++) {
                        JSONObject o = txs.optJSONObject(i); if (o == null) continue;
                        String kind = o.optString("kind");
                        // Only transaction kinds starting with "redpacket" are kept; every other
                        // wallet entry is skipped.
                        if (!kind.startsWith("redpacket")) continue;
                        long amt = o.optLong("amountFen"); sum += amt;
                        // The exact kind "redpacket" is labelled as received; other redpacket
                        // kinds containing "refund" are labelled as refunds, and the rest as
                        // spending. For example, "redpacket_refund" gets the refund label and
                        // "redpacket_send" the spending label.
                        String label = kind.equals("redpacket") ? "红包领取" :
                                (kind.contains("refund") ? "红包退款" : "红包支出");
                        // Status is fixed to "done", so every red-packet row shows as completed in
                        // green.
                        rows.add(new Row(label, o.optString("note"), amt, "done",
                                Dates.time(o.optLong("createdAt"))));
                    }
                    render(rows, sum);
                }
                @Override public void fail(String msg) { Ui.toast(RecordsActivity.this, msg); }
            });
        }
    }

    private void render(List<Row> rows, long total) {
        // Clearing first makes render replace the screen contents rather than append to them.
        root.removeAllViews();
        // Hero：汇总
        LinearLayout hero = new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF07C160, 0xFF059B4F});
        hb.setCornerRadius(Ui.dp(this, 18)); hero.setBackground(hb);
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.setMargins(0, 0, 0, Ui.dp(this, 12)); hero.setLayoutParams(hlp);
        TextView l1 = new TextView(this); l1.setText("累计金额（USDT）");
        l1.setTextColor(0xCCFFFFFF); l1.setTextSize(12f);
        TextView l2 = new TextView(this);
        // Divides the scaled total back to USDT: 12500000 shows as "12.50"; the default locale may
        // use a comma as the decimal mark.
        l2.setText(String.format(Locale.getDefault(), "%.2f", total / 1_000_000.0));
        l2.setTextColor(0xFFFFFFFF); l2.setTextSize(30f); l2.setTypeface(Typeface.DEFAULT_BOLD);
        TextView l3 = new TextView(this); l3.setText("共 " + rows.size() + " 条记录");
        l3.setTextColor(0xCCFFFFFF); l3.setTextSize(12f); l3.setPadding(0, Ui.dp(this, 4), 0, 0);
        hero.addView(l1); hero.addView(l2); hero.addView(l3);
        root.addView(hero);

        // The header is still shown with a 0.00 total and a count of 0 before the empty message.
        if (rows.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("暂无记录");
            empty.setTextColor(0xFF8A8A8A); empty.setTextSize(14f); empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(this, 60), 0, 0);
            root.addView(empty);
            return;
        }
        for (Row r : rows) root.addView(card(r));
    }

    private LinearLayout card(Row r) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, Ui.dp(this, 8)); card.setLayoutParams(lp);

        LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
        TextView t1 = new TextView(this); t1.setText(r.label);
        t1.setTextSize(15f); t1.setTypeface(Typeface.DEFAULT_BOLD); t1.setTextColor(Ui.color(this, 0xFF191919, 0xFFE6E6E6));
        // Falls back to the time when sub is null or empty, in which case the time appears on both
        // lines.
        TextView t2 = new TextView(this); t2.setText(r.sub != null && !r.sub.isEmpty() ? r.sub : r.time);
        t2.setTextSize(11f); t2.setTextColor(0xFF9A9A9A); t2.setPadding(0, Ui.dp(this, 4), 0, 0);
        TextView t3 = new TextView(this); t3.setText(r.time);
        t3.setTextSize(11f); t3.setTextColor(0xFFB0B0B0); t3.setPadding(0, Ui.dp(this, 2), 0, 0);
        left.addView(t1); left.addView(t2); left.addView(t3);
        // Zero width with weight 1 lets the left column absorb the spare width and pushes the
        // amount column to the end.
        card.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.END);
        TextView amt = new TextView(this);
        amt.setText(String.format(Locale.getDefault(), "%.2f USDT", r.amount / 1_000_000.0));
        amt.setTextSize(16f); amt.setTypeface(Typeface.DEFAULT_BOLD); amt.setTextColor(0xFF07A65A); amt.setGravity(Gravity.END);
        TextView status = new TextView(this);
        status.setText(statusText(r.status));
        status.setTextSize(11f); status.setTextColor(statusColor(r.status));
        int sp = Ui.dp(this, 8); status.setPadding(sp, Ui.dp(this, 3), sp, Ui.dp(this, 3));
        GradientDrawable sb = new GradientDrawable(); sb.setCornerRadius(Ui.dp(this, 10));
        sb.setColor(statusBg(r.status)); status.setBackground(sb);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.topMargin = Ui.dp(this, 6); slp.gravity = Gravity.END;
        right.addView(amt); right.addView(status, slp);
        card.addView(right);
        return card;
    }

    /**
     * Null gives an empty label; codes not listed are shown as they are.
     */
    private String statusText(String s) {
        if (s == null) return "";
        switch (s) {
            case "paid": case "done": case "success": case "approved": return "已完成";
            case "pending": return "处理中";
            case "failed": case "rejected": return "已失败";
            default: return s;
        }
    }

    /**
     * Anything other than pending, failed or rejected, including null and unknown codes, gets the
     * green used for completed.
     */
    private int statusColor(String s) {
        if ("pending".equals(s)) return 0xFFB7791F;
        if ("failed".equals(s) || "rejected".equals(s)) return 0xFFC53030;
        return 0xFF07A65A;
    }

    private int statusBg(String s) {
        // Uses the same buckets as statusColor, with the same RGB at alpha 0x22 for a translucent
        // tint behind the text.
        if ("pending".equals(s)) return 0x22B7791F;
        if ("failed".equals(s) || "rejected".equals(s)) return 0x22C53030;
        return 0x2207A65A;
    }

    /**
     * Scales the decimal string to millionths and truncates toward zero; a null or unparsable
     * value yields 0, so it adds nothing to the total.
     */
    private long money(String payAmount) {
        try { return (long) (Double.parseDouble(payAmount) * 1_000_000); } catch (Exception e) { return 0; }
    }

    // ---- 小工具 ----
    private static final class Row {
        /**
         * Immutable per-card values; amount is in the same millionth units the header total uses.
         */
        final String label; final String sub; final long amount; final String status; final String time;
        Row(String l, String sub, long a, String st, String t) { label = l; this.sub = sub; amount = a; status = st; time = t; }
    }
    private static final class Dates {
        static String time(long ms) {
            // Non-positive values, including the 0 that optLong returns for a missing key, give an
            // empty string; other values are read as epoch milliseconds.
            if (ms <= 0) return "";
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(ms));
        }
    }
}
