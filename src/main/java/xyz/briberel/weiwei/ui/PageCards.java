/*
 * Builds the programmatic views that the list screens put together: a gradient header, a
 * horizontal card row, a circular emoji badge, styled text, a weighted column and an empty-state
 * label. Each factory returns a new, unattached view. hero, card, badge and column set
 * LinearLayout.LayoutParams, so they are meant for a LinearLayout parent. A typical row is a card
 * holding a badge, a column of texts and optional trailing views.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.Ui;

/**
 * 各子页面共用的程序化卡片组件：渐变 Hero 头 + 圆形彩底图标徽章 + 列表行 + 列容器 + 空态。
 * 集中在这里，各页只管拼内容。
 */
public final class PageCards {

    private PageCards() { }

    /** 渐变 Hero 头：大标题 + 副标题。 */
    public static LinearLayout hero(Activity a, String title, String sub, int[] grad) {
        LinearLayout hero = new LinearLayout(a);
        hero.setOrientation(LinearLayout.VERTICAL);
        // The colours run from top-left to bottom-right, so two colours give a diagonal two-stop
        // gradient.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, grad);
        bg.setCornerRadius(Ui.dp(a, 18));
        hero.setBackground(bg);
        hero.setPadding(Ui.dp(a, 20), Ui.dp(a, 18), Ui.dp(a, 20), Ui.dp(a, 18));
        // The block spans the full width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(a, 12);
        hero.setLayoutParams(lp);
        TextView h1 = new TextView(a);
        h1.setText(title);
        h1.setTextColor(0xFFFFFFFF);
        h1.setTextSize(22);
        h1.setTypeface(Typeface.DEFAULT_BOLD);
        TextView h2 = new TextView(a);
        h2.setText(sub);
        // An alpha of 0xCC is about 80 percent opacity, so the subtitle is slightly dimmed white.
        h2.setTextColor(0xCCFFFFFF);
        h2.setTextSize(12);
        h2.setPadding(0, Ui.dp(a, 6), 0, 0);
        hero.addView(h1);
        hero.addView(h2);
        return hero;
    }

    /** 横向卡片行（背景 bg_card）。 */
    public static LinearLayout card(Activity a) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(Ui.dp(a, 14), Ui.dp(a, 14), Ui.dp(a, 14), Ui.dp(a, 14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 8dp bottom margin spaces out cards stacked in a vertical parent.
        lp.bottomMargin = Ui.dp(a, 8);
        card.setLayoutParams(lp);
        return card;
    }

    /** 圆形彩底图标徽章（emoji）。sizeDp 为直径。 */
    public static TextView badge(Activity a, String emoji, int color, int sizeDp) {
        TextView tv = new TextView(a);
        tv.setText(emoji);
        tv.setTextColor(0xFFFFFFFF);
        // Text size steps with the diameter: 44 gives 20sp, and 40 or less gives 16sp.
        tv.setTextSize(sizeDp > 40 ? 20 : 16);
        tv.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(color);
        tv.setBackground(bg);
        // Equal width and height turn the oval into a circle whose diameter is sizeDp.
        tv.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, sizeDp), Ui.dp(a, sizeDp)));
        return tv;
    }

    /** 带颜色/字号的普通 TextView。 */
    public static TextView text(Activity a, String s, int sp, int color, boolean bold) {
        TextView tv = new TextView(a);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    /** 垂直列容器（weight=1 占满剩余宽度）。 */
    public static LinearLayout column(Activity a) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the column take the width left after fixed-size siblings such
        // as the badge. This pushes any later views to the right edge.
        c.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return c;
    }

    /** 空态提示。 */
    public static TextView empty(Activity a, String s) {
        TextView tv = new TextView(a);
        tv.setText(s);
        tv.setTextColor(0xFF8A8A8A);
        tv.setTextSize(14);
        tv.setGravity(Gravity.CENTER);
        // No layout params are set, so the parent's defaults apply. The 70dp top padding moves the
        // message down the page.
        tv.setPadding(0, Ui.dp(a, 70), 0, 0);
        return tv;
    }

    /** 给 View 设左边距。 */
    public static void marginStart(View v, Activity a, int dp) {
        // The view must already hold LinearLayout.LayoutParams, such as those these factories set.
        // Other params throw a ClassCastException, and null params throw a NullPointerException.
        // Setting the params again requests a new layout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        lp.leftMargin = Ui.dp(a, dp);
        v.setLayoutParams(lp);
    }
}
