package xyz.briberel.weiwei;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.IBinder;

import org.webrtc.ScreenCapturerAndroid;

import xyz.briberel.weiwei.util.Ui;

/**
 * 屏幕共享前台服务：持有 ScreenCapturerAndroid（开始采集时由它取得 MediaProjection），供通话界面取用。
 */
public class ScreenShareService extends Service {
    private static final String CHANNEL = "screen_share";
    private static final int NOTIFY_ID = 7201;
    private static ScreenCapturerAndroid sCapturer;

    /**
     * Returns the shared instance without clearing it. It is null before a successful start and
     * after clear().
     */
    public static ScreenCapturerAndroid takeCapturer() { return sCapturer; }
    public static void clear() { sCapturer = null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // This must run before any early return. A service started in the foreground has to call
        // startForeground promptly, and newer Android versions only hand out a projection while
        // this foreground type is active.
        startAsForeground();
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        int resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED);
        Intent data = intent.getParcelableExtra("data");
        // A missing resultCode defaults to RESULT_CANCELED, so it counts as a refused permission.
        if (resultCode == Activity.RESULT_CANCELED || data == null) { stopSelf(); return START_NOT_STICKY; }
        try {
            // The permission result yields one projection only, and the capturer makes it when
            // capture starts, so the service takes none of its own. When that projection ends, the
            // static references are dropped and the service stops.
            sCapturer = new ScreenCapturerAndroid(data, new MediaProjection.Callback() {
                @Override public void onStop() { clear(); stopSelf(); }
            });
        } catch (Exception e) {
            Ui.toast(this, "启动屏幕共享失败：" + e.getMessage());
            stopSelf();
        }
        // The service is not sticky because the permission result cannot be replayed after the
        // process dies.
        return START_NOT_STICKY;
    }

    private void startAsForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "屏幕共享", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
        Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        Notification notification = nb.setContentTitle("正在共享屏幕")
                .setContentText("微维通话中")
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setOngoing(true)
                .build();
        // Android 10+ requires the media projection foreground service type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFY_ID, notification);
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * The capturer stops its own projection when the share ends; clearing keeps callers from
     * taking an instance whose service is gone.
     */
    @Override public void onDestroy() {
        clear();
        super.onDestroy();
    }
}
