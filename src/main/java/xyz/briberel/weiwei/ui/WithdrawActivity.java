/*
 * Builds a withdrawal form in code inside the wa_root container: an amount field, a
 * receiving-address field prefilled from the server, and a submit button. Before any request is
 * sent, the amount is converted to a whole number of millionths and checked locally, along with
 * the address prefix. Submitting saves the address and then files the withdrawal, both in one
 * background task. Success closes the screen; failure re-enables the button and shows the message.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.Ui;

/** USDT 提现（TRC20）：填写提现金额与 TRC20 收款地址，提交后由管理员审核打款。 */
public class WithdrawActivity extends Activity {
    private final App app = App.get();
    private EditText amountView, addressView;
    private TextView submit;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_wallet_action);
        TextView title = findViewById(R.id.wa_title);
        title.setText("USDT 提现");
        findViewById(R.id.wa_back).setOnClickListener(v -> finish());
        LinearLayout root = findViewById(R.id.wa_root);

        LinearLayout hero = new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF2B2B33, 0xFF3A4A5A});
        hb.setCornerRadius(Ui.dp(this, 18)); hero.setBackground(hb);
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); hlp.bottomMargin = Ui.dp(this, 12); hero.setLayoutParams(hlp);
        TextView h1 = new TextView(this); h1.setText("提现 USDT"); h1.setTextColor(0xFFFFFFFF); h1.setTextSize(22); h1.setTypeface(Typeface.DEFAULT_BOLD);
        TextView h2 = new TextView(this); h2.setText("仅支持 TRC20 地址（T 开头）· 审核后打款"); h2.setTextColor(0xCCFFFFFF); h2.setTextSize(12);
        h2.setPadding(0, Ui.dp(this, 6), 0, 0);
        hero.addView(h1); hero.addView(h2); root.addView(hero);

        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card); card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); clp.bottomMargin = Ui.dp(this, 12); card.setLayoutParams(clp);
        TextView l1 = new TextView(this); l1.setText("提现金额（USDT）"); l1.setTextSize(12); l1.setTextColor(0xFF8A8A8A); card.addView(l1);
        // The numeric input type with the decimal flag limits the keyboard to digits and a decimal
        // point. submit() still rejects any text that does not parse.
        amountView = new EditText(this); amountView.setHint("0.00"); amountView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); amountView.setTextSize(28);
        amountView.setBackgroundResource(R.drawable.bg_input); amountView.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); alp.topMargin = Ui.dp(this, 6); card.addView(amountView, alp);
        TextView l2 = new TextView(this); l2.setText("TRC20 收款地址"); l2.setTextSize(12); l2.setTextColor(0xFF8A8A8A); l2.setPadding(0, Ui.dp(this, 14), 0, 0); card.addView(l2);
        addressView = new EditText(this); addressView.setHint("T 开头的 TRC20 地址"); addressView.setTextSize(14);
        addressView.setBackgroundResource(R.drawable.bg_input); addressView.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        LinearLayout.LayoutParams adlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); adlp.topMargin = Ui.dp(this, 6); card.addView(addressView, adlp);
        root.addView(card);

        TextView hint = new TextView(this); hint.setText("提示：提现申请提交后由管理员审核，审核通过后打款到你的 TRC20 地址；请务必核对地址，链上转账不可撤销。");
        hint.setTextSize(12); hint.setTextColor(0xFF9A9A9A); hint.setLineSpacing(Ui.dp(this, 3), 1);
        hint.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), Ui.dp(this, 16)); root.addView(hint);

        submit = new TextView(this); submit.setText("提交申请"); submit.setGravity(Gravity.CENTER); submit.setTextSize(16);
        submit.setTypeface(Typeface.DEFAULT_BOLD); submit.setTextColor(0xFFFFFFFF); submit.setBackgroundResource(R.drawable.bg_btn_primary);
        submit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48))); root.addView(submit);
        submit.setOnClickListener(v -> submit());

        // 预填已绑定地址
        app.api.async(() -> app.api.usdtAddressGet(), new Api.Cb<JSONObject>() {
            @Override
            public void ok(JSONObject v) {
                String addr = v == null ? "" : v.optString("address");
                // The saved address is written only while the field is still blank, so anything
                // typed during the request is kept. A null result or a missing address field
                // yields an empty string and leaves the field untouched.
                if (!addr.isEmpty() && addressView.getText().toString().trim().isEmpty()) addressView.setText(addr);
            }
            @Override
            public void fail(String m) {}
        });
    }

    private void submit() {
        long atoms;
        // The amount is scaled by 1,000,000 and rounded to a whole number of atoms; for example,
        // "12.5" becomes 12500000. Empty or non-numeric text throws and is reported as a missing
        // amount.
        try { atoms = Math.round(Double.parseDouble(amountView.getText().toString().trim()) * 1_000_000); } catch (Exception e) { Ui.toast(this, "请输入提现金额"); return; }
        // Rejects zero, negative amounts and tiny amounts that round to zero, such as 0.0000004.
        if (atoms <= 0) { Ui.toast(this, "金额必须大于 0"); return; }
        String addr = addressView.getText().toString().trim();
        // Only the leading T is checked here; the hint under the form asks the user to verify the
        // address.
        if (addr.isEmpty() || !addr.startsWith("T")) { Ui.toast(this, "请填写 T 开头的 TRC20 地址"); return; }
        // The button stays disabled until the task answers, so repeated taps cannot file a second
        // request.
        submit.setEnabled(false); submit.setText("提交中…");
        // The address is stored before the withdrawal is filed, and if usdtAddressSet throws,
        // withdrawAtoms is never called. addr and atoms are the values validated above, not
        // re-read from the fields.
        app.api.async(() -> { app.api.usdtAddressSet(addr); app.api.withdrawAtoms(atoms, addr); return true; },
            new Api.Cb<Boolean>() {
                @Override
                public void ok(Boolean v) { Ui.toast(WithdrawActivity.this, "提现申请已提交，等待管理员处理"); finish(); }
                @Override
                public void fail(String m) { submit.setEnabled(true); submit.setText("提交申请"); Ui.toast(WithdrawActivity.this, m); }
            });
    }
}
