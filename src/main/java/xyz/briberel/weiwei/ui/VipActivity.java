/*
 * Builds the VIP purchase screen in code inside the vip_root container: a status card, one
 * selectable card per tier, a row of duration chips and a purchase button. The tier number
 * selectedLevel and the duration index selectedMonths are the shared state. Click handlers rewrite
 * them and restyle every card or chip through the tierViews and monthViews lists, and buy() reads
 * both when it sends the purchase. The status line is filled once from the session's user JSON,
 * after statusView exists. A successful purchase shows a dialog whose button closes the screen; a
 * failure re-enables the button and shows the message.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.Ui;

/**
 * VIP 会员开通页 —— 展示当前会员状态，用户选择等级 + 月数购买。
 */
public class VipActivity extends Activity {
    private final App app = App.get();

    private TextView statusView;
    private TextView buyBtn;

    /**
     * Durations offered, in months. selectedMonths is an index into this array, not a month count,
     * so index 2 buys 6 months.
     */
    private final int[] months = {1, 3, 6, 12};

    // 状态
    private int selectedLevel = 1;  // 1 黄金 2 铂金 3 钻石
    /**
     * Starting at 0 preselects the first chip. The value must stay within 0..months.length-1
     * because buy() and the success dialog index months with it.
     */
    private int selectedMonths = 0;  // 0 = 1个月，1 = 3个月，2 = 6个月，3 = 12个月
    /**
     * Tier cards in display order, so position k holds level k+1. The tier click handler relies on
     * this order to restyle each card with colors[k].
     */
    private final List<View> tierViews = new ArrayList<>();
    /**
     * Duration chips in the same order as months, so a chip's position equals its selectedMonths
     * index.
     */
    private final List<TextView> monthViews = new ArrayList<>();

    /**
     * names, subs and colors are parallel arrays indexed by level minus one. All three must keep
     * the same length, because the card loop runs over names.length and reads the other two at the
     * same index.
     */
    private final String[] names = {"黄金会员", "铂金会员", "钻石会员"};
    private final String[] subs = {"专属身份标识", "优先客服 · 专属标识", "全部特权 · 优先体验"};
    private final int[] colors = {0xFFC9A227, 0xFF8E9AA8, 0xFF7C5CFC};

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_vip);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        LinearLayout root = findViewById(R.id.vip_root);

        // 顶部状态卡
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF2B2B33, 0xFF4A3F2A, 0xFF8A6A20});
        hb.setCornerRadius(Ui.dp(this, 18));
        hero.setBackground(hb);
        hero.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.setMargins(0, 0, 0, Ui.dp(this, 12));
        hero.setLayoutParams(hlp);
        TextView h1 = new TextView(this); h1.setText("微维 VIP"); h1.setTextColor(0xFFFFE7A3); h1.setTextSize(24); h1.setTypeface(Typeface.DEFAULT_BOLD);
        TextView h2 = new TextView(this); h2.setText("解锁专属身份、优先客服与更多特权"); h2.setTextColor(0xCCFFFFFF); h2.setTextSize(12);
        h2.setPadding(0, Ui.dp(this, 6), 0, 0);
        // statusView has to be created here, before refreshStatus() below writes its text.
        statusView = new TextView(this); statusView.setTextColor(0xFF2B2B33); statusView.setTextSize(12);
        statusView.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
        GradientDrawable pill = new GradientDrawable(); pill.setColor(0xFFFFE7A3); pill.setCornerRadius(Ui.dp(this, 12));
        statusView.setBackground(pill);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.topMargin = Ui.dp(this, 12);
        hero.addView(h1); hero.addView(h2); hero.addView(statusView, slp);
        root.addView(hero);

        // 当前等级状态（从本地 session 读取）
        refreshStatus();

        // 会员等级卡
        for (int i = 0; i < names.length; i++) {
            // Levels are 1-based while the arrays are 0-based, so card i stands for level i+1. The
            // value is captured as final for the click handler.
            final int level = i + 1;
            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); clp.setMargins(0, 0, 0, Ui.dp(this, 10));
            card.setLayoutParams(clp);

            // Initial styling goes through the same tierBackground helper as the click handler, so
            // both paths draw identical selected and unselected states.
            card.setBackground(tierBackground(level == selectedLevel, colors[i]));
            // 等级图标圆点
            View dot = new View(this); GradientDrawable dg = new GradientDrawable(); dg.setShape(GradientDrawable.OVAL); dg.setColor(colors[i]);
            dot.setBackground(dg);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42));
            dlp.rightMargin = Ui.dp(this, 14);
            card.addView(dot, dlp);
            // 文字说明区
            LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL);
            TextView tn = new TextView(this); tn.setText(names[i]); tn.setTextSize(17); tn.setTypeface(Typeface.DEFAULT_BOLD);
            tn.setTextColor(Ui.color(this, 0xFF191919, 0xFFE6E6E6));
            TextView ts = new TextView(this); ts.setText(subs[i]); ts.setTextSize(12); ts.setTextColor(0xFF8A8A8A);
            ts.setPadding(0, Ui.dp(this, 4), 0, 0);
            texts.addView(tn); texts.addView(ts);
            card.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // 选中标记
            TextView check = new TextView(this); check.setText(level == selectedLevel ? "已选择" : "选择"); check.setTextSize(12);
            check.setTextColor(level == selectedLevel ? 0xFFFFFFFF : 0xFF8A8A8A);
            check.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
            GradientDrawable cbg = new GradientDrawable(); cbg.setCornerRadius(Ui.dp(this, 14));
            cbg.setColor(level == selectedLevel ? 0xFF07C160 : 0x22000000);
            check.setBackground(cbg);
            // The check label must stay the last child of the card, because the click handler
            // finds it with getChildAt(getChildCount() - 1).
            card.addView(check);
            // Selecting a tier sets selectedLevel and then redraws every card, not just the
            // clicked one, so the previously selected card loses its border and label. For
            // example, clicking the third card sets level 3. The loop then gives k = 2 the thick
            // colored stroke and "已选择", while k = 0 and k = 1 revert to "选择".
            card.setOnClickListener(v -> {
                selectedLevel = level;
                for (int k = 0; k < tierViews.size(); k++) {
                    View c = tierViews.get(k); c.setBackground(tierBackground(k + 1 == selectedLevel, colors[k]));
                    TextView cc = (TextView) ((LinearLayout) tierViews.get(k)).getChildAt(((LinearLayout) tierViews.get(k)).getChildCount() - 1);
                    boolean sel = k + 1 == selectedLevel;
                    cc.setText(sel ? "已选择" : "选择");
                    cc.setTextColor(sel ? 0xFFFFFFFF : 0xFF8A8A8A);
                    GradientDrawable cb = new GradientDrawable(); cb.setCornerRadius(Ui.dp(this, 14));
                    cb.setColor(sel ? 0xFF07C160 : 0x22000000);
                    cc.setBackground(cb);
                }
            });
            tierViews.add(card);
            root.addView(card);
        }

        // 月数选择
        TextView mt = new TextView(this); mt.setText("选择时长"); mt.setTextSize(13); mt.setTextColor(0xFF8A8A8A);
        mt.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), 0, Ui.dp(this, 6));
        root.addView(mt);

        LinearLayout monthRow = new LinearLayout(this); monthRow.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < months.length; i++) {
            final int idx = i;
            TextView chip = new TextView(this); chip.setText(months[i] + " 个月"); chip.setTextSize(13);
            chip.setGravity(Gravity.CENTER); chip.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            mlp.rightMargin = Ui.dp(this, 6);
            chip.setLayoutParams(mlp);

            chip.setBackground(monthBackground(i == selectedMonths));
            chip.setTextColor(i == selectedMonths ? 0xFFFFFFFF : Ui.color(this, 0xFF444444, 0xFFCCCCCC));

            // Same redraw-all pattern as the tiers: the chosen index gets the filled background
            // and white text, and every other chip gets the neutral colors.
            chip.setOnClickListener(v -> {
                selectedMonths = idx;
                for (int k = 0; k < monthViews.size(); k++) {
                    monthViews.get(k).setBackground(monthBackground(k == selectedMonths));
                    monthViews.get(k).setTextColor(k == selectedMonths ? 0xFFFFFFFF : Ui.color(this, 0xFF444444, 0xFFCCCCCC));
                }
            });
            monthViews.add(chip);
            monthRow.addView(chip);
        }
        root.addView(monthRow);

        buyBtn = new TextView(this); buyBtn.setText("立即开通"); buyBtn.setGravity(Gravity.CENTER); buyBtn.setTextSize(16);
        buyBtn.setTypeface(Typeface.DEFAULT_BOLD); buyBtn.setTextColor(0xFFFFFFFF); buyBtn.setBackgroundResource(R.drawable.bg_btn_primary);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)); blp.topMargin = Ui.dp(this, 18);
        root.addView(buyBtn, blp);
        buyBtn.setOnClickListener(v -> buy());
    }

    /**
     * A selected card gets a stroke twice as wide, drawn in its tier color; an unselected card
     * gets a thin faint outline. The fill comes from Ui.color and is the same whether selected or
     * not.
     */
    private GradientDrawable tierBackground(boolean selected, int color) {
        GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(Ui.dp(this, 14));
        bg.setColor(Ui.color(this, 0xFFFFFFFF, 0xFF1E1E1E));
        bg.setStroke(Ui.dp(this, selected ? 2 : 1), selected ? color : 0x11000000);
        return bg;
    }

    /**
     * Selected chips are filled with the same green used for the selected tier label. Only
     * selection changes the fill.
     */
    private GradientDrawable monthBackground(boolean selected) {
        GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(Ui.dp(this, 20));
        bg.setColor(selected ? 0xFF07C160 : Ui.color(this, 0xFFF2F3F5, 0xFF262626));
        return bg;
    }

    /** 刷新当前会员等级状态展示 */
    private void refreshStatus() {
        // Any exception while reading the session user falls back to a generic prompt instead of a
        // status.
        try {
            JSONObject u = app.session.user();
            // A missing vipLevel counts as 0, which shows the ordinary-user text. A missing
            // vipExpireAt counts as 0, which drops the date.
            int level = u.optInt("vipLevel", 0);
            long expire = u.optLong("vipExpireAt", 0);
            if (level > 0) {
                // Levels 1 to 3 map to names[level-1]; for example, level 2 gives 铂金会员. Any higher
                // level shows the generic VIP label, so the array is never indexed past its end.
                String name = level <= 3 ? names[level - 1] : "VIP";
                // expire is given to Date as milliseconds since the epoch and formatted as
                // year-month-day using the default locale.
                statusView.setText(expire > 0 ? "当前：" + name + "（" + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(expire)) + " 到期）" : "当前：" + name);
            } else {
                statusView.setText("当前：普通用户");
            }
        } catch (Exception e) {
            statusView.setText("选择会员等级，尊享专属特权");
        }
    }

    private void buy() {
        // The button is disabled while the request runs, so repeated taps cannot send a second
        // purchase before the first answers.
        buyBtn.setEnabled(false); buyBtn.setText("开通中…");
        // selectedMonths is turned into a month count here; for example, index 3 sends 12. The
        // task reaches return true only if vipBuy does not throw.
        app.api.async(() -> { app.api.vipBuy(selectedLevel, months[selectedMonths]); return true; },
            new Api.Cb<Boolean>() {
                @Override
                public void ok(Boolean v) {
                    Ui.toast(VipActivity.this, "VIP 已开通");
                    buyBtn.setEnabled(true); buyBtn.setText("立即开通");
                    // The screen closes only when the user taps the dialog button, not when the
                    // toast appears.
                    new AlertDialog.Builder(VipActivity.this)
                        .setTitle("开通成功")
                        .setMessage("已开通 " + names[selectedLevel - 1] + " " + months[selectedMonths] + " 个月")
                        .setPositiveButton("好的", (d, w) -> finish()).show();
                }
                @Override
                public void fail(String m) {
                    // Restoring the label and enabled state lets the user retry. The failure text
                    // m is shown as it is.
                    buyBtn.setEnabled(true); buyBtn.setText("立即开通");
                    Ui.toast(VipActivity.this, m);
                }
            });
    }
}
