/*
 * Resets a forgotten password through a security question. One button looks up the question for an
 * 11-digit phone number and shows it, or the error, in a TextView. A second button sends the
 * phone, the trimmed answer and a new password, which must be 8 or more characters with a letter
 * and a digit, then closes the screen on success. Both network calls run through app.api.async
 * with callbacks, and any failure is shown as text or a toast.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.util.Ui;

/**
 * 用户自助重置密码：通过密保问题验证。
 */
public class ResetPasswordActivity extends Activity {

    /**
     * App.get() is read at field initialisation, before onCreate runs.
     */
    private final App app = App.get();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        EditText phone = findViewById(R.id.rp_phone);
        EditText answer = findViewById(R.id.rp_answer);
        EditText np = findViewById(R.id.rp_password);
        TextView q = findViewById(R.id.rp_question);

        findViewById(R.id.rp_query).setOnClickListener(v -> {
            String p = phone.getText().toString().trim();
            if (!p.matches("\\d{11}")) { Ui.toast(this, "请输入 11 位手机号"); return; }
            app.api.async(() -> app.api.securityQuestion(p), new Api.Cb<JSONObject>() {
                // A null result shows only the prefix. An error replaces the question text.
                @Override public void ok(JSONObject v) { q.setText("安全问题：" + (v == null ? "" : v.optString("question"))); }
                @Override public void fail(String e) { q.setText(e); }
            });
        });

        findViewById(R.id.rp_submit).setOnClickListener(v -> {
            String p = phone.getText().toString().trim();
            String a = answer.getText().toString().trim();
            String pass = np.getText().toString();
            // Submitting does not require the question to have been looked up first, because the
            // server call gets the phone and answer directly.
            if (!p.matches("\\d{11}") || a.isEmpty()) { Ui.toast(this, "请填写手机号和安全问题答案"); return; }
            if (pass.length() < 8 || !pass.matches(".*[A-Za-z].*") || !pass.matches(".*\\d.*")) {
                Ui.toast(this, "新密码至少 8 位且包含字母和数字"); return;
            }
            // The reset returns nothing useful, so Boolean.TRUE only tells ok() that the call
            // finished without throwing.
            app.api.async(() -> { app.api.resetByQuestion(p, a, pass); return Boolean.TRUE; },
                    new Api.Cb<Boolean>() {
                        // finish() returns to the previous screen so the user can log in with the
                        // new password.
                        @Override public void ok(Boolean v) { Ui.toast(ResetPasswordActivity.this, "密码已重置，请用新密码登录"); finish(); }
                        @Override public void fail(String e) { Ui.toast(ResetPasswordActivity.this, e); }
                    });
        });

        findViewById(R.id.rp_back).setOnClickListener(v -> finish());
    }
}
