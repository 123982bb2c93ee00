/*
 * Holds small helpers for screens, from showing toasts off the main thread to formatting times and
 * fetching images. None keeps state beyond the fixed AVATAR_COLORS table. Only fetchUrlBitmap
 * blocks, so it must run on a worker thread.
 */
package xyz.briberel.weiwei.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import xyz.briberel.weiwei.App;

/** 通用 UI 小工具：toast / dp / 日夜间颜色 / 文字头像 / 时间格式 / 取图。 */
public final class Ui {
    /** 文字头像的底色，按 id 取一个 */
    private static final int[] AVATAR_COLORS = {
        0xFF07C160, 0xFF10AEFF, 0xFFFA9D3B, 0xFFFA5151, 0xFF6467F0, 0xFF15BDB0, 0xFFC87D2F, 0xFF9C6ADE
    };

    private Ui() {}

    /** 任意线程可调；空消息不弹 */
    public static void toast(Context ctx, String msg) {
        if (msg == null || msg.isEmpty()) return;
        // The application context keeps a posted toast from holding on to an activity.
        Context app = ctx.getApplicationContext();
        Runnable r = () -> Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
        // Off the main thread the toast is posted to the main looper, so the caller returns before
        // it shows.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else new Handler(Looper.getMainLooper()).post(r);
    }

    public static int dp(Context ctx, int dp) {
        // For example, 16 dp at density 2.625 is 42 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** 按当前日夜模式取色 */
    public static int color(Context ctx, int light, int dark) {
        int night = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? dark : light;
    }

    /** 圆形文字头像：名字首字 + 按 id 固定的底色 */
    public static void avatar(TextView v, String name, long id) {
        String n = name == null ? "" : name.trim();
        // codePointAt with toChars keeps a character outside the BMP, such as an emoji, whole
        // instead of splitting its surrogate pair.
        v.setText(n.isEmpty() ? "?" : new String(Character.toChars(n.codePointAt(0))).toUpperCase(Locale.ROOT));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        // floorMod keeps the index in 0..7 for negative ids, so id -3 maps to 5, and a given id
        // always gets the same colour.
        bg.setColor(AVATAR_COLORS[(int) Math.floorMod(id, (long) AVATAR_COLORS.length)]);
        v.setBackground(bg);
        v.setTextColor(Color.WHITE);
        v.setGravity(Gravity.CENTER);
    }

    /** 会话列表时间：今天 HH:mm，昨天"昨天"，今年 MM-dd，更早 yyyy-MM-dd；0 为空 */
    public static String time(long ms) {
        if (ms <= 0) return "";
        Calendar now = Calendar.getInstance(), t = Calendar.getInstance();
        t.setTimeInMillis(ms);
        String f;
        if (sameDay(now, t)) f = "HH:mm";
        else if (now.get(Calendar.YEAR) != t.get(Calendar.YEAR)) f = "yyyy-MM-dd";
        else {
            // Reached only for an earlier day of the current year: now is moved back one day and
            // compared again. On the first day of a year, a time from the day before already
            // failed the year check and shows the full date.
            now.add(Calendar.DAY_OF_YEAR, -1);
            if (sameDay(now, t)) return "昨天";
            f = "MM-dd";
        }
        return new SimpleDateFormat(f, Locale.getDefault()).format(new Date(ms));
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** 通话计时：mm:ss，满一小时 h:mm:ss */
    public static String clock(long sec) {
        // 3725 s gives 1:02:05, and 125 s gives 02:05.
        long h = sec / 3600, m = sec / 60 % 60, s = sec % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** 阻塞下载并解码图片（勿在主线程调用），失败返回 null */
    public static Bitmap fetchUrlBitmap(String url) {
        try {
            // The url passes through App.absUrl first. The timeouts limit a stalled request to 10
            // s for connecting and 15 s of waiting while reading.
            HttpURLConnection conn = (HttpURLConnection) new URL(App.absUrl(url)).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                // The connection is released whether decoding returned or threw; data that is not
                // an image makes decodeStream return null.
                conn.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
