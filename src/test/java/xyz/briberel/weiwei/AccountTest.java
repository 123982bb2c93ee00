/*
 * Robolectric tests for the sign-in and account screens, run against the stub server with the
 * users seeded in AppTestBase. Each test either logs in through the API or launches LoginActivity,
 * then types into fields and clicks views or dialog buttons. It then checks screen text, toasts,
 * the app's session and the server's session and socket counts. Local input checks are asserted
 * right after a click. Anything that waits on a server reply goes through waitFor, which keeps
 * idling the main looper until the result has been posted.
 */
package xyz.briberel.weiwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import xyz.briberel.weiwei.ui.LoginActivity;
import xyz.briberel.weiwei.ui.MainActivity;
import xyz.briberel.weiwei.ui.PuzzleCaptchaView;
import xyz.briberel.weiwei.ui.RegistrationActivity;
import xyz.briberel.weiwei.ui.ResetPasswordActivity;
import xyz.briberel.weiwei.ui.SecurityActivity;

public class AccountTest extends AppTestBase {
    /**
     * Seeded phone of user id 1, so sessionCount(1) and socketCount(1) below refer to this
     * account.
     */
    private static final String ALICE = "13800000001";

    private LoginActivity launch() { return start(LoginActivity.class, new Intent(app, LoginActivity.class)); }

    private static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * Used for messages that only appear after a server reply; it matches the latest toast's exact
     * text.
     */
    private static void waitToast(String text) { waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast())); }

    /**
     * True only when a new Peer can be built with these credentials, which shows which password
     * the server accepts now.
     */
    private boolean loginOk(String phone, String pw) {
        try { new Peer(server.url(), phone, pw); return true; } catch (Exception e) { return false; }
    }

    @Test public void loggedInLaunchOpensMainAndSessionSurvivesRestart() throws Exception {
        login(ALICE);
        // A separate Session object is used, so the token and user must have been stored, not only
        // held in app.session.
        assertTrue("token kept in prefs", new Session(app).isLoggedIn());
        assertEquals("Alice", new Session(app).user().optString("nickname"));
        LoginActivity a = launch();
        assertTrue(a.isFinishing());
        next(a, MainActivity.class);
    }

    @Test public void crashLogIsShownOnceAndDeleted() throws Exception {
        // The uncaught exception on this thread reaches the handler that writes crash.txt, and
        // join makes the file exist before the check. deep(50) nests 51 calls, so the trace has
        // more lines than the 30 the dialog is expected to show.
        Thread t = new Thread(() -> deep(50));
        t.start();
        t.join();
        File f = new File(app.getFilesDir(), "crash.txt");
        assertTrue("App's handler wrote crash.txt", f.exists());
        launch();
        AlertDialog d = dialog();
        assertEquals("上次崩溃日志", shadowOf(d).getTitle().toString());
        assertEquals(30, shadowOf(d).getMessage().toString().split("\n").length);
        assertFalse(f.exists());
        // Clears the remembered dialog, so the null check below can only see a dialog from the
        // second launch.
        ShadowAlertDialog.reset();
        launch();
        assertNull("shown only once", dialog());
    }

    private static void deep(int n) { if (n == 0) throw new IllegalStateException("boom"); deep(n - 1); }

    @Test public void updateCheckOffersNewerVersion() throws Exception {
        server.setLatestVersion("1.2", "/files/app.apk", "修复若干问题");
        LoginActivity a = launch();
        waitFor("update dialog", () -> dialog() != null);
        assertEquals("发现新版本 1.2", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button posted, so the started activity has been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(server.url() + "/files/app.apk", it.getDataString());
    }

    @Test public void updateCheckSaysNothingWhenCurrent() throws Exception {
        launch();
        // waitFor serves as a 1.5 s timer; because it keeps idling the main looper, a dialog
        // posted by a reply in that time would be shown before the null check.
        long end = System.currentTimeMillis() + 1500;
        waitFor("version reply", () -> System.currentTimeMillis() > end);
        assertNull(dialog());
    }

    @Test public void loginChecksInputAndShowsServerRefusal() throws Exception {
        LoginActivity a = launch();
        // A 7-digit phone and then a 6-character password are refused locally with no request, so
        // those errors are read without waiting; the wrong password needs the server.
        type(a, R.id.phone, "1380000");
        type(a, R.id.password, "passw0rd1");
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入 11 位手机号", text(a, R.id.error));
        type(a, R.id.phone, ALICE);
        type(a, R.id.password, "short1");
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("密码至少 8 位", text(a, R.id.error));
        type(a, R.id.password, "wrongpass1");
        a.findViewById(R.id.btn_login).performClick();
        waitFor("server error", () -> "手机号或密码错误".equals(text(a, R.id.error)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.error).getVisibility());
        // After the refusal the button is enabled again and no session was stored.
        assertTrue(a.findViewById(R.id.btn_login).isEnabled());
        assertFalse(app.session.isLoggedIn());
    }

    /** Moves the slider to where the gap is, as the user sees it, and lets go. */
    private static void solvePuzzle(Activity a, boolean aligned) throws Exception {
        PuzzleCaptchaView c = a.findViewById(R.id.captcha);
        Field gap = PuzzleCaptchaView.class.getDeclaredField("gap");
        gap.setAccessible(true);
        // gap is used as a fraction of the track, since it is compared with 0.6 and scaled by
        // getMax. A misaligned try jumps to the far end at least 0.35 away; for example, gap 0.3
        // gives 0.95.
        float g = aligned ? gap.getFloat(c) : (gap.getFloat(c) < 0.6f ? 0.95f : 0.05f);
        SeekBar s = a.findViewById(R.id.captcha_seek);
        SeekBar.OnSeekBarChangeListener l = shadowOf(s).getOnSeekBarChangeListener();
        int p = Math.round(g * s.getMax());
        s.setProgress(p);
        // Replays a drag on the listener: start, a change to p flagged as coming from the user,
        // then release.
        l.onStartTrackingTouch(s);
        l.onProgressChanged(s, p, true);
        l.onStopTrackingTouch(s);
    }

    @Test public void registerCreatesAccountAndLogsIn() throws Exception {
        LoginActivity l = launch();
        l.findViewById(R.id.btn_register).performClick();
        RegistrationActivity r = next(l, RegistrationActivity.class);
        type(r, R.id.reg_phone, "13800000003");
        type(r, R.id.reg_nickname, "Carol");
        type(r, R.id.reg_password, "carol1234");
        type(r, R.id.reg_confirm, "carol1234");
        solvePuzzle(r, true);
        assertEquals("验证通过", ShadowToast.getTextOfLatestToast());
        r.findViewById(R.id.btn_register).performClick();
        waitFor("registered", r::isFinishing);
        next(r, MainActivity.class);
        assertTrue(server.userId("13800000003") > 0);
        assertEquals("Carol", app.session.user().optString("nickname"));
        // The new account is also expected to open exactly one web socket to the server.
        waitFor("ws", () -> server.socketCount(server.userId("13800000003")) == 1);
    }

    @Test public void registrationChecksFieldsPuzzleAndTakenPhone() throws Exception {
        LoginActivity l = launch();
        l.findViewById(R.id.btn_register).performClick();
        RegistrationActivity r = next(l, RegistrationActivity.class);
        // This is Bob's seeded phone, so every local check must pass before the server can refuse
        // it as already taken.
        type(r, R.id.reg_phone, "13800000002");
        type(r, R.id.reg_nickname, "Carol");
        // A letters-only password fails first. Each later step fixes one field, which shows the
        // order of checks: strength, confirmation, puzzle, then the server.
        type(r, R.id.reg_password, "abcdefgh");
        type(r, R.id.reg_confirm, "abcdefgh");
        View btn = r.findViewById(R.id.btn_register);
        btn.performClick();
        assertEquals("密码至少 8 位且必须同时包含字母和数字", text(r, R.id.reg_error));
        type(r, R.id.reg_password, "carol1234");
        btn.performClick();
        assertEquals("两次输入的密码不一致", text(r, R.id.reg_error));
        type(r, R.id.reg_confirm, "carol1234");
        // A failed puzzle shows a toast and leaves the form unsolved, so the next click still asks
        // for the slider.
        solvePuzzle(r, false);
        assertEquals("拼图未对齐，请重试", ShadowToast.getTextOfLatestToast());
        btn.performClick();
        assertEquals("请先拖动滑块完成拼图验证", text(r, R.id.reg_error));
        solvePuzzle(r, true);
        btn.performClick();
        waitFor("server refusal", () -> "该手机号已注册".equals(text(r, R.id.reg_error)));
        assertTrue(btn.isEnabled());
        assertFalse(app.session.isLoggedIn());
    }

    private void setQuestion() throws Exception {
        new Peer(server.url(), ALICE, "passw0rd1").call("POST", "/auth/security-question",
                new JSONObject().put("question", "我的出生城市？").put("answer", "Shanghai").put("password", "passw0rd1"));
    }

    @Test public void resetPasswordByQuestion() throws Exception {
        setQuestion();
        LoginActivity l = launch();
        l.findViewById(R.id.btn_forgot).performClick();
        ResetPasswordActivity r = next(l, ResetPasswordActivity.class);
        type(r, R.id.rp_phone, ALICE);
        r.findViewById(R.id.rp_query).performClick();
        waitFor("question", () -> "安全问题：我的出生城市？".equals(text(r, R.id.rp_question)));
        // The answer has mixed case and spaces around it, and the reset is still expected to
        // succeed.
        type(r, R.id.rp_answer, " sHANGHAI ");
        type(r, R.id.rp_password, "newpassw0rd");
        r.findViewById(R.id.rp_submit).performClick();
        waitFor("reset", r::isFinishing);
        assertEquals("密码已重置，请用新密码登录", ShadowToast.getTextOfLatestToast());
        assertTrue(loginOk(ALICE, "newpassw0rd"));
        assertFalse(loginOk(ALICE, "passw0rd1"));
    }

    @Test public void resetRefusesWrongAnswerWeakPasswordAndNoQuestion() throws Exception {
        // Bob has no security question; setQuestion runs only after this check, and only for
        // Alice.
        ResetPasswordActivity r = start(ResetPasswordActivity.class, new Intent(app, ResetPasswordActivity.class));
        type(r, R.id.rp_phone, "13800000002");
        r.findViewById(R.id.rp_query).performClick();
        waitFor("no question", () -> "该账号未设置安全问题".equals(text(r, R.id.rp_question)));
        setQuestion();
        type(r, R.id.rp_phone, ALICE);
        type(r, R.id.rp_answer, "Beijing");
        type(r, R.id.rp_password, "12345678");
        r.findViewById(R.id.rp_submit).performClick();
        assertEquals("新密码至少 8 位且包含字母和数字", ShadowToast.getTextOfLatestToast());
        type(r, R.id.rp_password, "newpassw0rd");
        r.findViewById(R.id.rp_submit).performClick();
        waitToast("安全问题答案错误");
        // A wrong answer keeps the screen open and leaves the old password working.
        assertFalse(r.isFinishing());
        assertTrue(loginOk(ALICE, "passw0rd1"));
    }

    // ---- 账号与安全 ----
    private SecurityActivity security() throws Exception {
        login(ALICE);
        return start(SecurityActivity.class, new Intent(app, SecurityActivity.class));
    }

    /** Taps the row whose title is the given text. */
    private static void row(Activity a, String title) {
        // Assumes the title TextView sits two levels below the clickable row.
        TextView t = find(a.getWindow().getDecorView(), title);
        if (t == null) fail("no row " + title);
        ((View) t.getParent().getParent()).performClick();
    }

    private static TextView find(View v, String s) {
        // Searches depth first and returns the first TextView whose text equals s; contentEquals
        // compares the CharSequence, so styled text still matches.
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /** Fills the latest dialog's fields in order and presses its positive button. */
    private static void submit(String... values) {
        ViewGroup box = (ViewGroup) shadowOf(dialog()).getView();
        // Each value goes to the child at the same index, so every child up to values.length must
        // be an EditText.
        for (int i = 0; i < values.length; i++) ((EditText) box.getChildAt(i)).setText(values[i]);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test public void securityChangesPassword() throws Exception {
        SecurityActivity s = security();
        row(s, "修改密码");
        submit("wrongpass1", "newpassw0rd");
        waitToast("原密码错误");
        row(s, "修改密码");
        submit("passw0rd1", "newpassw0rd");
        waitToast("密码已修改");
        assertTrue(loginOk(ALICE, "newpassw0rd"));
        assertFalse(loginOk(ALICE, "passw0rd1"));
    }

    @Test public void securityListsDevicesAndSignsThemOut() throws Exception {
        SecurityActivity s = security();
        // Two more logins for Alice; with the app's own session the server should list three
        // devices.
        Peer phone = new Peer(server.url(), ALICE, "passw0rd1");
        Peer pad = new Peer(server.url(), ALICE, "passw0rd1");
        row(s, "登录设备管理");
        waitFor("device list", () -> dialog() != null && shadowOf(dialog()).getView() instanceof ListView);
        ListView list = (ListView) shadowOf(dialog()).getView();
        assertEquals(3, list.getCount());
        int mine = -1;
        // The assertEquals(-1, mine) fails if a second row carries the current-device marker.
        for (int i = 0; i < 3; i++) if (((String) list.getItemAtPosition(i)).startsWith("【当前设备】")) { assertEquals(-1, mine); mine = i; }
        assertTrue(((String) list.getItemAtPosition(mine)).contains("WeiWei/1.0"));
        // Picks a row other than the current one: 2 when the current row is 1, otherwise 1.
        int other = mine == 1 ? 2 : 1;
        // The device list dialog is kept here because dialog() returns the confirmation dialog
        // from now on.
        AlertDialog devices = dialog();
        list.performItemClick(null, other, other);
        assertEquals("下线该设备？", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("已下线");
        assertEquals(2, server.sessionCount(1));
        // The list dialog's positive button signs out every other device, leaving one session.
        devices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("其他设备已下线");
        assertEquals(1, server.sessionCount(1));
        for (Peer p : new Peer[]{phone, pad}) {
            try { p.call("GET", "/convs", null); fail("revoked token still works"); }
            catch (Exception e) { assertEquals("登录已失效，请重新登录", e.getMessage()); }
        }
        // Must not throw, because the app's own token survives signing out the others.
        app.api.convs(); // this device still works
    }

    @Test public void securitySetsQuestionWithCurrentPassword() throws Exception {
        SecurityActivity s = security();
        row(s, "设置安全问题");
        // The values follow the field order: question, answer, current password.
        submit("我的小学？", "Hope", "wrongpass1");
        waitToast("当前密码错误");
        row(s, "设置安全问题");
        submit("我的小学？", "Hope", "passw0rd1");
        waitToast("安全问题已保存");
        assertEquals("我的小学？", app.api.securityQuestion(ALICE).optString("question"));
        // An exception here fails the test, so the saved answer must be accepted in a different
        // case.
        app.api.resetByQuestion(ALICE, "HOPE", "newpassw0rd");
    }

    @Test public void logoutEndsSessionAndShowsLogin() throws Exception {
        login(ALICE);
        MainActivity m = start(MainActivity.class, new Intent(app, MainActivity.class));
        waitFor("ws", () -> server.socketCount(1) == 1);
        m.findViewById(R.id.btn_logout).performClick();
        // The click finishes MainActivity and starts LoginActivity at once, while the server-side
        // session and socket end later, which is why those are checked with waitFor.
        assertTrue(m.isFinishing());
        next(m, LoginActivity.class);
        assertFalse(app.session.isLoggedIn());
        assertNull(app.session.user());
        assertFalse(app.ws.isConnected());
        waitFor("server session ended", () -> server.sessionCount(1) == 0);
        waitFor("socket closed", () -> server.socketCount(1) == 0);
    }
}
