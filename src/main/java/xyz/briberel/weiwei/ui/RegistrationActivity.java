/*
 * Runs the sign-up screen. It checks the phone, nickname, password and confirmation fields
 * locally, and requires a solved slider puzzle before any request is sent. The SeekBar moves the
 * PuzzleCaptchaView piece, and releasing the bar either locks the bar once the puzzle is verified
 * or resets both. A valid form starts one background task that registers and then logs in. The
 * task's result fills the app session and opens MainActivity, or it re-enables the button and
 * shows the error.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;

/** 注册页：注册成功后自动登录并进入主页。 */
public class RegistrationActivity extends Activity {

    private EditText phone;
    private EditText nickname;
    private EditText password;
    private EditText confirm;
    private EditText invite;
    /**
     * Its verified state is the captcha rule checked in doRegister, and it only changes through
     * the slider callbacks below.
     */
    private PuzzleCaptchaView captcha;
    private SeekBar seek;
    private Button register;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        phone = findViewById(R.id.reg_phone);
        nickname = findViewById(R.id.reg_nickname);
        password = findViewById(R.id.reg_password);
        confirm = findViewById(R.id.reg_confirm);
        invite = findViewById(R.id.reg_invite);
        captcha = findViewById(R.id.captcha);
        seek = findViewById(R.id.captcha_seek);
        register = findViewById(R.id.btn_register);
        error = findViewById(R.id.reg_error);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
                // Only user drags move the piece, so the programmatic setProgress(0) after a miss
                // does not move it, and captcha.reset() puts the piece back instead.
                if (fromUser) captcha.setProgress(p, seekBar.getMax());
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // A verified puzzle stays verified, so later releases are ignored.
                if (captcha.isVerified()) return;
                if (captcha.check()) {
                    // Locking the bar keeps the matched position from being dragged away.
                    seek.setEnabled(false);
                    showError("");
                    Toast.makeText(RegistrationActivity.this, "验证通过", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RegistrationActivity.this, "拼图未对齐，请重试", Toast.LENGTH_SHORT).show();
                    // On a miss, the bar and the piece both return to the start.
                    seek.setProgress(0);
                    captcha.reset();
                }
            }
        });
        register.setOnClickListener(v -> doRegister());
    }

    private void doRegister() {
        String p = phone.getText().toString().trim();
        String nick = nickname.getText().toString().trim();
        String pass = password.getText().toString();
        String pass2 = confirm.getText().toString();
        String code = invite.getText().toString().trim();

        // Checks run in order, and the first failure shows its message and stops. For example, a
        // 10-digit "1380013800" fails here.
        if (!p.matches("\\d{11}")) { showError("请输入 11 位手机号"); return; }
        if (nick.isEmpty() || nick.length() > 20) { showError("昵称需为 1-20 个字"); return; }
        // The password is not trimmed, so spaces count toward the 8 characters. "abcdefgh" fails
        // for lack of a digit, while "abc12345" passes.
        if (pass.length() < 8 || !pass.matches(".*[A-Za-z].*") || !pass.matches(".*\\d.*")) {
            showError("密码至少 8 位且必须同时包含字母和数字"); return;
        }
        if (!pass.equals(pass2)) { showError("两次输入的密码不一致"); return; }
        if (!captcha.isVerified()) { showError("请先拖动滑块完成拼图验证"); return; }
        showError("");
        // Disabling the button blocks a second submission while the task runs. fail() turns it
        // back on.
        register.setEnabled(false);
        register.setText("注册中…");
        final App app = App.get();
        // login runs only if register returns without throwing, and its JSON is what ok()
        // receives.
        app.api.async(() -> {
            app.api.register(p, pass, nick, code);
            return app.api.login(p, pass);
        }, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject v) {
                String token = v == null ? "" : v.optString("token");
                JSONObject u = v == null ? null : v.optJSONObject("user");
                // A missing token or user means the account may exist but no session can be set,
                // so the user is sent back to log in by hand.
                if (token.isEmpty() || u == null) {
                    fail("注册成功但自动登录失败，请返回登录");
                    return;
                }
                // The session is filled before afterLogin() and before MainActivity starts, so
                // both see the logged-in user.
                app.session.setToken(token);
                app.session.setUser(u);
                app.afterLogin();
                startActivity(new Intent(RegistrationActivity.this, MainActivity.class));
                // finishAffinity closes this activity and the ones below it in the task, so Back
                // does not return to the sign-up or login screens.
                finishAffinity();
            }
            @Override public void fail(String e) {
                register.setEnabled(true);
                // This restores the idle label that was replaced with "注册中…".
                register.setText("注册并登录");
                showError(e);
            }
        });
    }

    private void showError(String text) {
        // A null or empty text hides the view. Callers pass "" to clear an earlier error.
        if (TextUtils.isEmpty(text)) {
            error.setVisibility(View.GONE);
        } else {
            error.setText(text);
            error.setVisibility(View.VISIBLE);
        }
    }
}
