/*
 * Keeps the login state. The token is read from SharedPreferences on every call, while the user
 * profile is parsed once at construction and cached in memory. setUser and clear update both the
 * cached and the stored copy.
 */
package xyz.briberel.weiwei;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** 登录态：token 与当前用户资料，存在 SharedPreferences 里，重启后仍有效。 */
public class Session {

    private final SharedPreferences sp;
    private JSONObject user;

    public Session(Context ctx) {
        sp = ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
        // A missing or unparsable stored profile leaves user null, so uid() then returns 0.
        try { user = new JSONObject(sp.getString("user", "")); } catch (Exception e) { user = null; }
    }

    public boolean isLoggedIn() { String t = token(); return t != null && !t.isEmpty(); }

    public String token() { return sp.getString("token", null); }

    public void setToken(String token) { sp.edit().putString("token", token).apply(); }

    /** 当前用户 {id, nickname, phone, ...}；未登录为 null */
    public JSONObject user() { return user; }

    public void setUser(JSONObject u) {
        user = u;
        sp.edit().putString("user", u == null ? "" : u.toString()).apply();
    }

    public long uid() { return user == null ? 0 : user.optLong("id"); }

    public void clear() {
        user = null;
        sp.edit().clear().apply();
    }
}
