package xyz.briberel.weiwei;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import xyz.briberel.weiwei.ui.ChatActivity;

public class ReminderReceiver extends BroadcastReceiver {
    public static final String CHANNEL = "reminders";
    @Override public void onReceive(Context ctx, Intent intent) {
        try {
            String text = intent.getStringExtra("text");
            // A missing convId defaults to 0, which gives request code 0 and notification id 0.
            long convId = intent.getLongExtra("convId", 0);
            String title = intent.getStringExtra("title");
            if (title == null || title.isEmpty()) title = "消息提醒";
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "消息提醒", NotificationManager.IMPORTANCE_HIGH);
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }
            Intent open = new Intent(ctx, ChatActivity.class);
            open.putExtra("convId", convId);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Each conversation gets its own PendingIntent, and FLAG_UPDATE_CURRENT rewrites the
            // extras of an existing one, that is, of an earlier reminder for the same conversation.
            PendingIntent pi = PendingIntent.getActivity(ctx, (int) convId, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
            nb.setSmallIcon(R.drawable.ic_menu_notify)
              .setContentTitle(title)
              .setContentText(text == null ? "你有一条消息提醒" : text)
              .setContentIntent(pi)
              .setAutoCancel(true)
              .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            // A later reminder for the same conversation replaces the shown one. The tag keeps
            // the conversation-id numbering apart from the app's other notification ids.
            nm.notify(CHANNEL, (int) convId, nb.build());
        } catch (Exception ignore) {}
    }
}
