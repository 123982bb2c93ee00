/*
 * Builds a USDT top-up screen in code on top of a shared wallet-action layout, then checks the
 * typed amount and asks the backend for a payment order. onCreate fills the root container with a
 * gradient header, an amount card with preset chips, a hint and a submit button. It keeps
 * amountView and submit in fields so createOrder can read the amount and toggle the button.
 * createOrder parses, range-checks and formats the input, runs usdtCreate through app.api.async,
 * and on success opens the returned payUrl with an ACTION_VIEW intent.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.Ui;

/** 充值 — USDT 1:1 到账，下单后跳转收银台。 */
public class RechargeActivity extends Activity {
    /**
     * Taken once when the activity is constructed; its api object performs the background request
     * in createOrder.
     */
    private final App app = App.get();
    /**
     * Both fields are assigned in onCreate and read by createOrder, so createOrder relies on
     * onCreate having run first.
     */
    private EditText amountView;
    private TextView submit;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_action);
        TextView title = findViewById(R.id.wa_title);
        title.setText("USDT 充值");
        findViewById(R.id.wa_back).setOnClickListener(v -> finish());

        LinearLayout root = findViewById(R.id.wa_root);

        // Hero
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF07C160, 0xFF059B4F});
        hb.setCornerRadius(Ui.dp(this, 18));
        hero.setBackground(hb);
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18));
        // marginBottom gives full width, wrapped height and a 12dp gap under the header.
        hero.setLayoutParams(marginBottom(Ui.dp(this, 12)));
        TextView h1 = new TextView(this); h1.setText("充值 USDT");
        h1.setTextColor(0xFFFFFFFF); h1.setTextSize(22f); h1.setTypeface(Typeface.DEFAULT_BOLD);
        TextView h2 = new TextView(this); h2.setText("1 USDT = 1 USDT 到账 · 链上确认后自动入账");
        h2.setTextColor(0xCCFFFFFF); h2.setTextSize(12f); h2.setPadding(0, Ui.dp(this, 6), 0, 0);
        hero.addView(h1); hero.addView(h2);
        root.addView(hero);

        // 金额输入卡
        TextView label = new TextView(this); label.setText("充值金额");
        label.setTextSize(13f); label.setTextColor(0xFF8A8A8A);
        label.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), 0, Ui.dp(this, 6));
        root.addView(label);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        card.setLayoutParams(marginBottom(Ui.dp(this, 12)));

        LinearLayout inputRow = new LinearLayout(this);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView unit = new TextView(this); unit.setText("USDT");
        unit.setTextSize(14f); unit.setTextColor(0xFF8A8A8A);
        amountView = new EditText(this);
        amountView.setHint("0.00");
        // The number keyboard with the decimal flag only limits what can be typed; createOrder
        // still guards parsing, for example an empty field.
        amountView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountView.setTextSize(30f);
        amountView.setTextColor(Ui.color(this, 0xFF191919, 0xFFE6E6E6));
        amountView.setHintTextColor(0xFFB0B0B0);
        amountView.setBackground(null); amountView.setPadding(0, 0, 0, 0);
        // Zero width with weight 1 lets the input take all the row space left over after the
        // fixed-width "USDT" unit label.
        inputRow.addView(amountView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        inputRow.addView(unit);
        card.addView(inputRow);

        LinearLayout chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setPadding(0, Ui.dp(this, 12), 0, 0);
        // Each chip's listener captures its own final v, so tapping the 50 chip replaces the field
        // text with "50".
        for (final int v : new int[]{10, 50, 100, 500}) {
            TextView c = new TextView(this); c.setText(v + " USDT"); c.setTextSize(12f);
            c.setGravity(Gravity.CENTER); c.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            GradientDrawable cb = new GradientDrawable(); cb.setCornerRadius(Ui.dp(this, 18));
            cb.setColor(Ui.color(this, 0xFFF2F3F5, 0xFF262626)); c.setBackground(cb);
            // Equal weights over zero width split the row evenly among the four chips.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.rightMargin = Ui.dp(this, 6); c.setLayoutParams(lp);
            c.setOnClickListener(x -> amountView.setText(String.valueOf(v)));
            chips.addView(c);
        }
        card.addView(chips);
        root.addView(card);

        TextView hint = new TextView(this);
        hint.setText("到账金额与填写金额完全一致。收银台应付金额会多出 0.0000xx 尾数，仅用于链上匹配，不影响到账。");
        hint.setTextSize(12f); hint.setTextColor(0xFF9A9A9A); hint.setLineSpacing(Ui.dp(this, 3), 1f);
        hint.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), Ui.dp(this, 16));
        root.addView(hint);

        submit = new TextView(this);
        submit.setText("去支付"); submit.setGravity(Gravity.CENTER); submit.setTextSize(16f);
        submit.setTypeface(Typeface.DEFAULT_BOLD); submit.setTextColor(0xFFFFFFFF);
        submit.setBackgroundResource(R.drawable.bg_btn_primary);
        submit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
        root.addView(submit);
        submit.setOnClickListener(v -> createOrder());
    }

    /**
     * Returns MATCH_PARENT by WRAP_CONTENT params with the given bottom margin in pixels; callers
     * pass values already converted with Ui.dp.
     */
    private LinearLayout.LayoutParams marginBottom(int px) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = px;
        return lp;
    }

    private void createOrder() {
        String raw = amountView.getText().toString().trim();
        final double v;
        // An empty or non-numeric string makes parseDouble throw, which shows a prompt and sends
        // no request.
        try { v = Double.parseDouble(raw); }
        catch (Exception e) { Ui.toast(this, "请输入充值金额"); return; }
        // Both bounds are inclusive, so 1 and 100000 are accepted while 0.5 is rejected.
        if (v < 1 || v > 100000) { Ui.toast(this, "充值金额需为 1 至 100000 USDT"); return; }
        // Formatting with Locale.US keeps '.' as the decimal mark, rounds to six places, then
        // strips trailing zeros and a dangling point: 12.5 becomes "12.500000" then "12.5", and
        // 100 becomes "100.000000", then "100." and finally "100".
        final String amountStr = String.format(Locale.US, "%.6f", v).replaceAll("0+$", "").replaceAll("\\.$", "");

        // Disabling the button stops a second order while this one is pending; both callbacks
        // below re-enable it and restore the label.
        submit.setEnabled(false); submit.setText("下单中…");
        app.api.async(() -> app.api.usdtCreate(amountStr), new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject o) {
                submit.setEnabled(true); submit.setText("去支付");
                // A null response or a missing payUrl key both end up as an empty string, because
                // optString returns "" for an absent key.
                String payUrl = o == null ? "" : o.optString("payUrl");
                if (payUrl.isEmpty()) { Ui.toast(RechargeActivity.this, "下单失败：没有支付地址"); return; }
                try {
                    // ACTION_VIEW hands the URL to whatever app handles it; if none can,
                    // startActivity throws and the catch below shows the URL instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)));
                    Ui.toast(RechargeActivity.this, "到账 " + amountStr + " USDT（1:1）");
                } catch (Exception e) {
                    Ui.toast(RechargeActivity.this, "无法打开收银台：" + payUrl);
                }
            }
            // Restores the button so the user can retry, then shows the failure message as passed
            // to the callback.
            @Override public void fail(String msg) { submit.setEnabled(true); submit.setText("去支付"); Ui.toast(RechargeActivity.this, msg); }
        });
    }
}
