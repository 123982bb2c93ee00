/*
 * Builds a USDT transfer screen in code on top of the wallet action layout: a gradient header, a
 * card with recipient, amount and note fields, and a submit button. Tapping the recipient field
 * loads contacts through app.api once, fills the parallel names and ids lists, and shows them in a
 * picker dialog whose chosen index is kept in selected. Submitting checks that a recipient is
 * chosen and that the amount becomes a positive whole number after scaling by a million. It then
 * sends transferMoney through app.api.async and disables the button until the call fails or the
 * screen closes on success.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.model.Contact;
import xyz.briberel.weiwei.util.Ui;

public class TransferActivity extends Activity {

    private final App app = App.get();
    /**
     * Parallel lists filled by loadContacts, so ids.get(i) is the user id behind the name shown at
     * picker position i.
     */
    private final List<Long> ids = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    /**
     * Index into ids and names chosen in the picker; it stays -1 until the user picks, and
     * doTransfer refuses to send while it is negative.
     */
    private int selected = -1;
    private TextView peerView;
    private EditText amountView, noteView;
    private TextView submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the title, back button and wa_root container come from the layout; every other view
        // below is created here and appended to root in order: header, form card, then the button.
        setContentView(R.layout.activity_wallet_action);
        TextView title = findViewById(R.id.wa_title);
        title.setText("转账");
        findViewById(R.id.wa_back).setOnClickListener(v -> finish());
        LinearLayout root = findViewById(R.id.wa_root);

        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF6A5AE0, 0xFF4C3FCB});
        hb.setCornerRadius(Ui.dp(this, 18));
        hero.setBackground(hb);
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.bottomMargin = Ui.dp(this, 12);
        hero.setLayoutParams(hlp);

        TextView h1 = new TextView(this);
        h1.setText("转账 USDT");
        h1.setTextColor(0xFFFFFFFF);
        h1.setTextSize(22);
        h1.setTypeface(Typeface.DEFAULT_BOLD);
        TextView h2 = new TextView(this);
        h2.setText("实时到账 · 仅限平台内好友");
        h2.setTextColor(0xCCFFFFFF);
        h2.setTextSize(12);
        h2.setPadding(0, Ui.dp(this, 6), 0, 0);
        hero.addView(h1);
        hero.addView(h2);
        root.addView(hero);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.bottomMargin = Ui.dp(this, 12);
        card.setLayoutParams(clp);

        TextView l0 = new TextView(this);
        l0.setText("收款人");
        l0.setTextSize(12);
        l0.setTextColor(0xFF8A8A8A);
        card.addView(l0);
        peerView = new TextView(this);
        peerView.setText("点击选择好友");
        peerView.setTextSize(16);
        peerView.setTextColor(Ui.color(this, 0xFF191919, 0xFFE6E6E6));
        peerView.setBackgroundResource(R.drawable.bg_input);
        peerView.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plp.topMargin = Ui.dp(this, 6);
        card.addView(peerView, plp);
        // Opens the recipient picker, fetching the contact list first if nothing has been loaded
        // yet.
        peerView.setOnClickListener(v -> pickContact());

        TextView l1 = new TextView(this);
        l1.setText("转账金额（USDT）");
        l1.setTextSize(12);
        l1.setTextColor(0xFF8A8A8A);
        l1.setPadding(0, Ui.dp(this, 14), 0, 0);
        card.addView(l1);
        amountView = new EditText(this);
        amountView.setHint("0.00");
        // The numeric keyboard with a decimal point limits what can be typed, but the field can
        // still be empty, so doTransfer parses it inside a try.
        amountView.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountView.setTextSize(28);
        amountView.setBackgroundResource(R.drawable.bg_input);
        amountView.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.topMargin = Ui.dp(this, 6);
        card.addView(amountView, alp);

        TextView l2 = new TextView(this);
        l2.setText("转账说明（可选）");
        l2.setTextSize(12);
        l2.setTextColor(0xFF8A8A8A);
        l2.setPadding(0, Ui.dp(this, 14), 0, 0);
        card.addView(l2);
        noteView = new EditText(this);
        noteView.setHint("例如：还款、AA");
        noteView.setTextSize(14);
        noteView.setBackgroundResource(R.drawable.bg_input);
        noteView.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nlp.topMargin = Ui.dp(this, 6);
        card.addView(noteView, nlp);
        root.addView(card);

        submit = new TextView(this);
        submit.setText("确认转账");
        submit.setGravity(Gravity.CENTER);
        submit.setTextSize(16);
        submit.setTypeface(Typeface.DEFAULT_BOLD);
        submit.setTextColor(0xFFFFFFFF);
        submit.setBackgroundResource(R.drawable.bg_btn_primary);
        submit.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
        root.addView(submit);
        submit.setOnClickListener(v -> doTransfer());
    }

    private void pickContact() {
        // Contacts are fetched only while names is empty, so a loaded list is reused for the rest
        // of this screen's life, while an empty address book is requested again on every tap.
        if (names.isEmpty()) {
            app.api.async(() -> app.api.contacts(), new Api.Cb<JSONArray>() {
                @Override
                public void ok(JSONArray l) {
                    // loadContacts must run before showPicker so the dialog is built from the new
                    // names; if the list came back empty, the picker still opens with no items
                    // after the empty-list toast.
                    loadContacts(l);
                    showPicker();
                }

                @Override
                public void fail(String m) {
                    Ui.toast(TransferActivity.this, m);
                }
            });
        } else showPicker();
    }

    private void loadContacts(JSONArray l) {
        names.clear();
        ids.clear();
        // Both lists are rebuilt from scratch; a null array leaves them empty, and entries that
        // are not objects are skipped in both lists at once, so the two stay aligned.
        for (int i = 0; l != null && i < l.length(); i++) {
            JSONObject o = l.optJSONObject(i);
            if (o == null) continue;
            Contact c = Contact.from(o);
            names.add(c.name);
            ids.add(c.userId);
        }
        if (names.isEmpty()) Ui.toast(this, "通讯录为空");
    }

    private void showPicker() {
        new AlertDialog.Builder(this).setTitle("选择收款人")
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    selected = which;
                    peerView.setText(names.get(which));
                }).show();
    }

    private void doTransfer() {
        if (selected < 0) {
            Ui.toast(this, "请选择收款人");
            return;
        }
        long atoms;
        try {
            // The trimmed text is parsed as a decimal, scaled by 1,000,000 and rounded to a long:
            // "12.5" gives 12500000, while "0.0000004" gives 0.4 and rounds to 0. Empty or
            // non-numeric text throws and is reported as a missing amount.
            atoms = Math.round(Double.parseDouble(amountView.getText().toString().trim()) * 1_000_000);
        } catch (Exception e) {
            Ui.toast(this, "请输入转账金额");
            return;
        }
        // Rejects zero, negative input and amounts too small to survive the rounding, such as the
        // 0.0000004 case above.
        if (atoms <= 0) {
            Ui.toast(this, "金额必须大于 0");
            return;
        }
        // The id and note are read into finals before the async call, so the request uses the
        // values from the moment of the tap.
        final long uid = ids.get(selected);
        final String msg = noteView.getText().toString().trim();
        // The button is disabled so repeated taps cannot send a second request while this one is
        // pending; only the fail path turns it back on, because success closes the screen.
        submit.setEnabled(false);
        submit.setText("转账中…");
        app.api.async(() -> {
            // transferMoney's result is not used; returning true just gives the Boolean callback a
            // value to report success.
            app.api.transferMoney(uid, atoms, msg);
            return true;
        }, new Api.Cb<Boolean>() {
            @Override
            public void ok(Boolean v) {
                Ui.toast(TransferActivity.this, "转账已发出");
                finish();
            }

            @Override
            public void fail(String m) {
                submit.setEnabled(true);
                submit.setText("确认转账");
                Ui.toast(TransferActivity.this, m);
            }
        });
    }
}
