/*
 * Builds the process-wide session, API client, socket and call router once in onCreate and hands
 * them out through the static get(). The call router is added as a socket listener so call events
 * reach it. A static count of started activities tells other code whether any screen is visible.
 * Crashes are written to a file before the earlier handler runs. afterLogin opens the socket and
 * starts the keep-alive service, and logout closes the socket before clearing the session.
 */
package xyz.briberel.weiwei;

import android.app.Application;
import android.app.UiModeManager;
import android.os.Build;

/**
 * 全局单例：持有 Session / Api / WebSocket / 来电总机，Activity 之间共享。
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {

    private static App instance;
    public Session session;
    public Api api;
    public Ws ws;
    public CallCenter callCenter;

    /**
     * Goes up on each activity start and down on each stop, so it equals the number of started
     * activities. The guard on stop keeps it from going below zero.
     */
    private static int started = 0;

    public static boolean isForeground() { return started > 0; }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Session is created first because Api and Ws both take it. CallCenter is registered on Ws
        // so every socket event also passes through its onEvent.
        session = new Session(this);
        api = new Api(session);
        ws = new Ws(session);
        callCenter = new CallCenter(this);
        ws.addListener(callCenter);
        registerActivityLifecycleCallbacks(this);
        applyThemePreference();
        // 全局未捕获异常：把堆栈落盘，下次闪退后可在 crash.txt 查原因
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // The earlier default handler is kept and called after the write, so normal crash handling
        // still happens. The file is opened without append, so only the latest crash stays, and
        // any write failure is ignored.
        Thread.setDefaultUncaughtExceptionHandler((t, ex) -> {
            try {
                java.io.File f = new java.io.File(getFilesDir(), "crash.txt");
                java.io.PrintWriter pw = new java.io.PrintWriter(new java.io.FileWriter(f, false));
                ex.printStackTrace(pw);
                pw.close();
            } catch (Exception ignored) {}
            if (prev != null) prev.uncaughtException(t, ex);
        });
    }

    /** 深色模式：系统跟随 / 浅色 / 深色（Android 12+ 用 UiModeManager 按应用锁定） */
    public void applyThemePreference() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
            UiModeManager um = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            // Below Android 12 nothing is applied. "dark" and "light" lock a fixed mode, and any
            // other stored value, including the default "auto", follows the system.
            String mode = getSharedPreferences("theme", MODE_PRIVATE).getString("mode", "auto");
            if (um == null) return;
            if ("dark".equals(mode)) um.setApplicationNightMode(UiModeManager.MODE_NIGHT_YES);
            else if ("light".equals(mode)) um.setApplicationNightMode(UiModeManager.MODE_NIGHT_NO);
            else um.setApplicationNightMode(UiModeManager.MODE_NIGHT_AUTO);
        } catch (Exception ignored) {}
    }

    @Override public void onActivityStarted(android.app.Activity a) { started++; }
    @Override public void onActivityStopped(android.app.Activity a) { if (started > 0) started--; }
    @Override public void onActivityCreated(android.app.Activity a, android.os.Bundle b) {}
    @Override public void onActivityResumed(android.app.Activity a) {}
    @Override public void onActivityPaused(android.app.Activity a) {}
    @Override public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) {}
    @Override public void onActivityDestroyed(android.app.Activity a) {}

    /** 资源相对路径转绝对地址（如 头像/图片），http(s) 直通，其余拼主站 */
    public static String absUrl(String u) {
        // Null or empty gives "". Example: "avatar/1.png" and "/avatar/1.png" both become
        // Api.base() + "/avatar/1.png", while http or https URLs are returned unchanged.
        if (u == null || u.isEmpty()) return "";
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        if (u.startsWith("/")) return Api.base() + u;
        return Api.base() + "/" + u;
    }

    public static App get() { return instance; }

    /** 登录成功后调用：建立实时连接 */
    public void afterLogin() {
        // Connects only when logged in and not already connected, so calling this again does not
        // open a second socket.
        if (session.isLoggedIn() && !ws.isConnected()) ws.connect();
        // 常驻在线服务：后台时把 WS 事件转成通知
        if (!session.isLoggedIn()) return;
        android.content.Intent it = new android.content.Intent(this, OnlineService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(it); else startService(it);
    }

    /** 退出登录 */
    public void logout() {
        ws.disconnect();
        session.clear();
    }
}
