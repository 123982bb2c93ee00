/*
 * Keeps the process running as a foreground service with one low-priority ongoing notification.
 * While no activity is started, it turns socket events into local notifications. onCreate
 * registers the listener once per process and creates the channel. onStartCommand posts the
 * notification through startForeground and asks to be recreated if killed. Only messages, friend
 * requests, join requests and general notices are turned into notifications; other ops are
 * ignored.
 */
package xyz.briberel.weiwei;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import org.json.JSONObject;

import xyz.briberel.weiwei.ui.MainActivity;

/**
 * 前台保活服务：让进程在息屏/清后台后仍常驻，WS 长连接不被杀，
 * 后台收消息/来电通知才及时。
 * 仅显示一条低优先级常驻通知。
 */
public class OnlineService extends Service {
    private static final int ID = 9001;
    private static final String CHANNEL = "online";
    /**
     * Static, so a recreated or restarted service does not add a second listener to the shared Ws.
     * The listener keeps the first service instance it was created in as its Context.
     */
    private static Ws.Listener notifListener;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // 进程存活且 App 在后台时，收到 WS 事件即本机通知（含好友申请/入群申请/系统通知）。
        if (notifListener == null) {
            notifListener = new Ws.Listener() {
                @Override public void onEvent(JSONObject ev) {
                    try {
                        // While any activity is started the screens refresh themselves, so
                        // notifications are posted only in the background.
                        if (App.isForeground()) return; // 前台由各页面自己刷新
                        if (ev == null) return;
                        String op = ev.optString("op");
                        // Messages go to showMessage. The social cases pass kinds 1, 2 and 3,
                        // which NotificationHelper turns into separate notification ids.
                        if ("msg".equals(op)) {
                            JSONObject msg = ev.optJSONObject("msg");
                            NotificationHelper.showMessage(OnlineService.this, msg);
                        } else if ("contact".equals(op) && "request".equals(ev.optString("type"))) {
                            JSONObject u = ev.optJSONObject("user");
                            String nick = u != null ? u.optString("nickname", "有人") : "有人";
                            NotificationHelper.showSocial(OnlineService.this, "好友申请", nick + " 请求添加你为好友", 1);
                        } else if ("joinreq".equals(op) || "group:joinreq".equals(op)) {
                            NotificationHelper.showSocial(OnlineService.this, "入群申请", "有新的入群申请，请到群信息处理", 2);
                        } else if ("notification".equals(op)) {
                            JSONObject n = ev.optJSONObject("notification");
                            String txt = n != null ? n.optString("text", "你有一条新通知") : "你有一条新通知";
                            NotificationHelper.showSocial(OnlineService.this, "微维通知", txt, 3);
                        }
                    } catch (Exception ignored) {}
                }
            };
            App.get().ws.addListener(notifListener);
        }
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created before onStartCommand builds against it. IMPORTANCE_LOW keeps
            // the ongoing notification silent, and badges are turned off.
            if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "保持在线",
                        NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("保持消息与来电实时在线");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // 点常驻通知回到首页。
            Intent open = new Intent(this, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // requestCode 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent each time the
            // service is started again.
            PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
            b.setSmallIcon(R.drawable.ic_tab_chat)
             .setContentTitle("微维")
             .setContentText("消息与来电保持在线")
             .setContentIntent(pi)
             .setOngoing(true)
             .setPriority(Notification.PRIORITY_LOW);
            // The system expects startForeground soon after the startForegroundService call in
            // App.afterLogin. A failure here is swallowed, and the service is still reported
            // sticky.
            startForeground(ID, b.build());
        } catch (Exception ignored) {}
        // START_STICKY asks the system to recreate the service after killing it, and
        // onStartCommand may then get a null intent, which this method never reads.
        return START_STICKY;
    }
}
