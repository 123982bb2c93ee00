/*
 * Fetches the server's latest version through Api.async and compares it with the installed
 * versionName using newer. On the main thread it then either offers a download dialog that opens
 * the returned url, or, only for manual checks, reports that the app is current or shows the error
 * message.
 */
package xyz.briberel.weiwei;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import xyz.briberel.weiwei.util.Ui;

/** 检查更新：服务端版本比本机 versionName 新时弹窗提供下载。manual=用户手动检查（最新/出错也提示）。 */
public class UpdateManager {

    public static void check(Activity activity, boolean manual) {
        App app = App.get();
        app.api.async(() -> app.api.latestVersion(), new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject v) {
                String latest = v == null ? "" : v.optString("version", "");
                String current;
                // If the package info cannot be read, current is empty and any latest with a
                // nonzero number counts as newer.
                try { current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
                catch (Exception e) { current = ""; }
                // The page may already be gone (LoginActivity finishes at once when logged in).
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (newer(latest, current)) {
                    String url = v.optString("url", "");
                    new AlertDialog.Builder(activity)
                            .setTitle("发现新版本 " + latest)
                            .setMessage(v.optString("notes", "是否下载新版本？"))
                            .setNegativeButton("以后再说", null)
                            .setPositiveButton("下载", (d, w) -> {
                                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.absUrl(url)))); }
                                catch (Exception e) { Ui.toast(activity, "无法打开下载地址"); }
                            })
                            .show();
                } else if (manual) {
                    Ui.toast(activity, "已是最新版本");
                }
            }
            @Override public void fail(String message) { if (manual) Ui.toast(activity, message); }
        });
    }

    /** 按数字段比较，如 1.10 > 1.9，1.0.1 > 1.0 */
    static boolean newer(String latest, String current) {
        if (latest == null || latest.isEmpty()) return false;
        // Splitting on runs of non-digits keeps only the numbers. "v2.0" gives ["", "2", "0"], and
        // the leading empty piece counts as 0, so "v2.0" against "1.9" compares 0 with 1 first and
        // returns false.
        String[] a = latest.split("\\D+"), b = (current == null ? "" : current).split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            // Missing parts count as 0, so "1.0" and "1.0.0" are equal and the method returns
            // false.
            if (x != y) return x > y;
        }
        return false;
    }
}
