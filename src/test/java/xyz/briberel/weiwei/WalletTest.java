/*
 * Drives the top-up, transfer, withdraw, VIP and records screens as user 1 against the server.
 * Tests fund the wallet with an order that is marked paid on the server, fill fields by their
 * order on screen, and click views by their exact text. They then check toasts, started intents
 * and server balances. Balances are in millionths of a USDT, as the asserts show: funding 10 gives
 * 10_000_000. Every lookup walks the whole decor view again.
 */
package xyz.briberel.weiwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Billing;
import xyz.briberel.weiwei.ui.RechargeActivity;
import xyz.briberel.weiwei.ui.RecordsActivity;
import xyz.briberel.weiwei.ui.TransferActivity;
import xyz.briberel.weiwei.ui.VipActivity;
import xyz.briberel.weiwei.ui.WithdrawActivity;

/** 钱包与会员：充值下单、转账、提现、开通会员、记录页。 */
public class WalletTest extends AppTestBase {

    /** A paid top-up of this many USDT for the logged-in user (test code marks it paid). */
    private void fund(String usdt) throws Exception {
        // Creates a top-up order through the app's API, then marks its trade number paid on the
        // server for user 1, so the balance rises without the cashier page.
        Billing.markPaid(server, 1, app.api.usdtCreate(usdt).getString("tradeNo"));
    }

    /**
     * Adds v and then all of its descendants to out, in pre-order.
     */
    private static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Exact text match on the first TextView in tree order. It returns null when nothing matches,
     * which the waits below poll on.
     */
    private static TextView byText(Activity a, String s) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return (TextView) v;
        return null;
    }

    /**
     * n counts down once per EditText in tree order, so edit(a, 0) is the first field and edit(a,
     * 1) the second.
     */
    private static EditText edit(Activity a, int n) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>())) if (v instanceof EditText && n-- == 0) return (EditText) v;
        return null;
    }

    /**
     * Fails with a NullPointerException when no view shows exactly this text.
     */
    private static void click(Activity a, String s) { byText(a, s).performClick(); }

    private static void waitToast(String s) { waitFor("toast " + s, () -> s.equals(ShadowToast.getTextOfLatestToast())); }

    /**
     * Opens the records page of one type and waits for its count line, such as 共 1 条记录, which
     * appears once the list has loaded.
     */
    private RecordsActivity records(String type, String count) {
        RecordsActivity r = start(RecordsActivity.class, new Intent(app, RecordsActivity.class).putExtra(RecordsActivity.EXTRA_TYPE, type));
        waitFor(type + " records", () -> byText(r, count) != null);
        return r;
    }

    @Test public void rechargeOpensCashierAndOrderStaysPending() throws Exception {
        login("13800000001");
        RechargeActivity a = start(RechargeActivity.class, new Intent(app, RechargeActivity.class));
        edit(a, 0).setText("0.5");
        click(a, "去支付");
        // The toast is read at once, its wording differs from the server's own error, and no order
        // exists afterwards, so the screen rejects 0.5 itself.
        assertEquals("充值金额需为 1 至 100000 USDT", ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.api.usdtOrders().length());

        edit(a, 0).setText("12.5");
        click(a, "去支付");
        // The cashier is an intent whose data is the order's payUrl.
        waitFor("cashier", () -> shadowOf(a).peekNextStartedActivity() != null);
        JSONObject o = app.api.usdtOrders().getJSONObject(0);
        assertEquals(o.getString("payUrl"), shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals("到账 12.5 USDT（1:1）", ShadowToast.getTextOfLatestToast());
        // Placing an order credits nothing; the balance rises only when the order is paid.
        assertEquals(0, server.balance(1));

        RecordsActivity r = records("orders", "共 1 条记录");
        assertNotNull(byText(r, o.getString("tradeNo")));
        assertNotNull(byText(r, "处理中"));
        // 12.5 is listed with two decimals.
        assertNotNull(byText(r, "12.50 USDT"));
    }

    @Test public void transferToFriendMovesBalance() throws Exception {
        login("13800000001");
        fund("10");
        TransferActivity a = start(TransferActivity.class, new Intent(app, TransferActivity.class));
        click(a, "点击选择好友");
        waitFor("picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Picks the first friend in the picker dialog, and Bob's name must then show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNotNull(byText(a, "Bob"));
        edit(a, 0).setText("20");
        // The second field is the transfer note.
        edit(a, 1).setText("AA");
        click(a, "确认转账");
        // 20 is more than the 10 funded, so the transfer is refused and the balance stays at
        // 10_000_000.
        waitToast("余额不足");
        assertEquals(10_000_000, server.balance(1));

        edit(a, 0).setText("2.5");
        click(a, "确认转账");
        waitFor("transfer", a::isFinishing);
        // 2.5 USDT = 2_500_000 moves from user 1 to user 2: 10_000_000 − 2_500_000 = 7_500_000.
        assertEquals(7_500_000, server.balance(1));
        assertEquals(2_500_000, server.balance(2));
    }

    @Test public void withdrawPrefillsAddressAndHoldsAmount() throws Exception {
        login("13800000001");
        fund("10");
        String addr = "TQn9Y2khEsLJW1ChVWFMSMeRDow5KcbLSE";
        // The address is stored on the server first; the screen must prefill it into the second
        // field.
        app.api.usdtAddressSet(addr);
        WithdrawActivity a = start(WithdrawActivity.class, new Intent(app, WithdrawActivity.class));
        waitFor("address", () -> addr.equals(edit(a, 1).getText().toString()));
        edit(a, 0).setText("3");
        click(a, "提交申请");
        waitFor("withdraw", a::isFinishing);
        // The amount is deducted at once while the request stays pending: 10 − 3 leaves 7_000_000.
        // amountFen uses the balance's unit, so 3 USDT is 3_000_000.
        assertEquals(7_000_000, server.balance(1));
        JSONObject w = app.api.withdraws().getJSONObject(0);
        assertEquals(3_000_000, w.getLong("amountFen"));
        assertEquals("pending", w.getString("status"));
        assertEquals(addr, w.getString("address"));
    }

    @Test public void vipPurchaseChargesWalletAndRaisesLevel() throws Exception {
        login("13800000001");
        fund("30");
        VipActivity a = start(VipActivity.class, new Intent(app, VipActivity.class));
        assertNotNull(byText(a, "当前：普通用户"));
        ((View) byText(a, "铂金会员").getParent().getParent()).performClick();
        // The card click above selects the level that later shows as vipLevel 2. One month of it
        // costs 20, so 3 months (60) is more than the 30 funded, and the purchase fails with the
        // balance untouched.
        click(a, "3 个月");
        click(a, "立即开通");
        waitToast("余额不足");
        assertEquals(30_000_000, server.balance(1));

        click(a, "1 个月");
        click(a, "立即开通");
        waitFor("bought", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // 30_000_000 − 20_000_000 = 10_000_000: one month of this level costs 20 USDT.
        assertEquals(10_000_000, server.balance(1));
        JSONObject u = app.session.user();
        assertEquals(2, u.getInt("vipLevel"));
        // A month counts as 30 days. Integer division of the remaining milliseconds can give 29
        // once any time has passed, hence the range.
        long days = (u.getLong("vipExpireAt") - System.currentTimeMillis()) / 86_400_000L;
        assertTrue(days >= 29 && days <= 30);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("closed", a::isFinishing);

        VipActivity again = start(VipActivity.class, new Intent(app, VipActivity.class));
        // The expiry date is formatted in the default locale and time zone, the same way the
        // screen is expected to show it.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(u.getLong("vipExpireAt")));
        assertNotNull(byText(again, "当前：铂金会员（" + date + " 到期）"));
    }

    @Test public void recordsListOrdersWithdrawsAndPacketsWithTotals() throws Exception {
        login("13800000001");
        fund("10");
        // Adds an unpaid 5 USDT order next to the paid 10 USDT one.
        app.api.usdtCreate("5");
        // Withdraws 3 USDT (3_000_000) and transfers 1 USDT (1_000_000) to user 2, both directly
        // through the API.
        app.api.withdrawAtoms(3_000_000, "TQn9Y2khEsLJW1ChVWFMSMeRDow5KcbLSE");
        app.api.transferMoney(2, 1_000_000, "");
        // One packet of 100 in the direct chat; the packets page lists it as -1.00 USDT.
        app.api.createRedPacket(server.directConvId(1, 2), 100, 1, "hi");

        RecordsActivity r = records("orders", "共 2 条记录");
        // 15.00 = 10 + 5, so the total covers both orders, paid or not. 已完成 and 处理中 are their two
        // statuses.
        assertNotNull(byText(r, "15.00"));
        assertNotNull(byText(r, "已完成"));
        assertNotNull(byText(r, "处理中"));

        r = records("withdraws", "共 1 条记录");
        assertNotNull(byText(r, "3.00"));
        assertNotNull(byText(r, "处理中"));

        // 只列红包流水（充值、提现、转账不在内）；1 元红包 = 1 USDT
        r = records("packets", "共 1 条记录");
        assertNotNull(byText(r, "红包支出"));
        assertNotNull(byText(r, "-1.00 USDT"));
        assertNotNull(byText(r, "已完成"));
    }
}
