/*
 * Decides the app's entry screen. After an update check and showing any saved crash log, it sends
 * a logged-in session straight to MainActivity; otherwise it shows the phone and password form.
 * Submitting checks the inputs locally, then calls the login API through the async helper. Its ok
 * callback stores the token and user in the shared session and opens the main screen; fail
 * restores the form and shows the message.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.UpdateManager;

/**
 * 登录页：手机号 + 密码。新用户走 {@link RegistrationActivity}。
 */
public class LoginActivity extends Activity {

    private EditText phoneInput;
    private EditText passwordInput;
    private Button loginBtn;
    private ProgressBar progress;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateManager.check(this, false);

        showCrashIfAny();

        // 已登录：直接进入主界面
        App app = App.get();
        // This check runs before setContentView, so on this path the view fields stay null. That
        // does no harm, because the listeners that use them are never attached.
        if (app.session.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        phoneInput = findViewById(R.id.phone);
        passwordInput = findViewById(R.id.password);
        loginBtn = findViewById(R.id.btn_login);
        progress = findViewById(R.id.progress);
        error = findViewById(R.id.error);

        loginBtn.setOnClickListener(v -> doLogin());
        findViewById(R.id.btn_register).setOnClickListener(v ->
                startActivity(new Intent(this, RegistrationActivity.class)));
        // 忘记密码：进入重置密码页
        findViewById(R.id.btn_forgot).setOnClickListener(v ->
                startActivity(new Intent(this, ResetPasswordActivity.class)));
    }

    /** 启动时若有上次的崩溃日志（最多 30 行），弹窗展示并删除日志文件。 */
    private void showCrashIfAny() {
        try {
            File f = new File(getFilesDir(), "crash.txt");
            if (!f.exists()) return;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                String line; int n = 0;
                while ((line = br.readLine()) != null && n++ < 30) sb.append(line).append('\n');
            }
            // This is reached only after a successful read. Lines past the 30th are dropped with
            // the file. If reading throws, the catch skips the delete and the log is shown again
            // on the next launch.
            f.delete();
            new AlertDialog.Builder(this)
                    .setTitle("上次崩溃日志")
                    .setMessage(sb.toString())
                    .setPositiveButton("知道了", null)
                    .show();
        } catch (Exception ignore) { }
    }

    private void doLogin() {
        final String phone = phoneInput.getText().toString().trim();
        final String password = passwordInput.getText().toString();

        // The whole trimmed string must be exactly 11 digits, so 10 digits or a leading plus sign
        // is rejected. The password is not trimmed, so spaces count toward its 8 characters.
        if (!phone.matches("\\d{11}")) { showError("请输入 11 位手机号"); return; }
        if (password.length() < 8) { showError("密码至少 8 位"); return; }

        // Disabling the button here stops a second tap from sending another request until ok or
        // fail calls setBusy(false).
        setBusy(true); hideError();

        final App app = App.get();
        app.api.async(() -> app.api.login(phone, password), new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject data) {
                String token = data.optString("token");
                JSONObject user = data.optJSONObject("user");
                if (token == null || token.isEmpty() || user == null) {
                    setBusy(false); showError("登录响应异常"); return;
                }
                // Token and user are stored before afterLogin runs and before MainActivity starts.
                // finish then takes this screen off the back stack.
                app.session.setToken(token);
                app.session.setUser(user);
                app.afterLogin();
                setBusy(false);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
            @Override public void fail(String msg) {
                setBusy(false); showError(msg);
            }
        });
    }

    private void setBusy(boolean busy) {
        loginBtn.setEnabled(!busy);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        loginBtn.setText(busy ? "登录中…" : getString(R.string.login));
    }

    /**
     * A null or empty message hides the label instead of showing a blank line. hideError keeps the
     * old text and only hides it.
     */
    private void showError(String msg) { error.setText(msg); error.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE); }
    private void hideError() { error.setVisibility(View.GONE); }
}
