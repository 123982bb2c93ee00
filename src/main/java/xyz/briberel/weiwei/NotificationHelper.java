/*
 * Posts system notifications for new messages, friend and group events, and incoming calls, each
 * with a PendingIntent that opens the matching screen. Message and social notifications get ids
 * derived from the conversation id or the kind, so a newer one replaces the older one with the
 * same id. One-to-one and group calls use fixed ids on a high-importance call channel with a
 * full-screen intent. On Android 8 and later the channel is created before each post, and the
 * posting methods swallow exceptions instead of passing them to the caller.
 */
package xyz.briberel.weiwei;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

import xyz.briberel.weiwei.ui.ChatActivity;
import xyz.briberel.weiwei.ui.MainActivity;

/** 系统通知：新消息、好友/群通知 + 来电全屏唤醒（全屏来电通知拉起通话页）。 */
public final class NotificationHelper {

    private static final String MSG_CHANNEL = "messages";
    private static final String SOCIAL_CHANNEL = "social";
    private static final String CHANNEL = "incoming_call";
    /**
     * Id of the one-to-one call notification and of its PendingIntent. Group calls use ID + 1, and
     * cancel removes only ID.
     */
    private static final int ID = 1001;

    private NotificationHelper() {}

    /** 新消息通知：自己发的不通知，按会话归并。 */
    public static void showMessage(Context ctx, JSONObject msg) {
        if (msg == null) return;
        try {
            long convId = msg.optLong("convId");
            JSONObject from = msg.optJSONObject("from");
            // The sender id comes from the "from" object, else from "fromId". A message from the
            // logged-in user returns without a notification, which needs App.get() to be set
            // already.
            long fromId = from != null ? from.optLong("id") : msg.optLong("fromId");
            if (fromId == App.get().session.uid()) return; // 自己发的不通知
            String title = from != null ? from.optString("nickname", "新消息") : "新消息";
            String preview = previewText(msg.optString("type"), msg.optString("body"));

            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            ensureChannels(nm);
            Intent open = new Intent(ctx, ChatActivity.class);
            open.putExtra("convId", convId);
            open.putExtra("title", title);
            open.putExtra("peerId", fromId);
            open.putExtra("peerName", title);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // 按会话分配 id：同一会话连发只刷新不刷屏，不同会话各一条；requestCode 各异，点击跳转带对应 convId
            int nid = 3000 + (int) (convId % 100000);
            PendingIntent pi = PendingIntent.getActivity(ctx, nid, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Builders before Android 8 take no channel, so there the priority and defaults set
            // below decide how the notification alerts.
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(ctx, MSG_CHANNEL) : new Notification.Builder(ctx);
            b.setSmallIcon(R.drawable.ic_tab_chat).setContentTitle(title).setContentText(preview)
             .setContentIntent(pi).setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE)
             .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).setPriority(Notification.PRIORITY_HIGH);
            nm.notify(nid, b.build());
        } catch (Exception ignore) {}
    }

    /** 好友/群通知：整合好友申请、入群申请、系统通知；点击回主页。 */
    public static void showSocial(Context ctx, String title, String text, int kind) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            ensureChannels(nm);
            Intent open = new Intent(ctx, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Kinds 1, 2 and 3 give ids 4001, 4002 and 4003, so each kind keeps one notification
            // that the next one of the same kind replaces.
            int nid = 4000 + (kind % 1000);
            PendingIntent pi = PendingIntent.getActivity(ctx, nid, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(ctx, SOCIAL_CHANNEL) : new Notification.Builder(ctx);
            b.setSmallIcon(R.drawable.ic_menu_notify).setContentTitle(title).setContentText(text)
             .setContentIntent(pi).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
             .setPriority(Notification.PRIORITY_HIGH);
            nm.notify(nid, b.build());
        } catch (Exception ignore) {}
    }

    /**
     * Creating a channel whose id already exists does not fail, which is why this can run before
     * every post.
     */
    private static void ensureChannels(NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationChannel ch = new NotificationChannel(MSG_CHANNEL, "新消息", NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true); nm.createNotificationChannel(ch);
            NotificationChannel so = new NotificationChannel(SOCIAL_CHANNEL, "好友与群通知", NotificationManager.IMPORTANCE_HIGH);
            so.enableVibration(true); nm.createNotificationChannel(so);
        } catch (Exception ignore) {}
    }

    private static String previewText(String type, String body) {
        // A null type counts as text. Listed media and special types get a bracketed placeholder,
        // and any other type shows the body, or a fixed line when the body is empty.
        switch (type == null ? "text" : type) {
            case "image": return "[图片]";
            case "voice": return "[语音]";
            case "video": return "[视频]";
            case "file": return "[文件]";
            case "redpacket": return "[红包]";
            case "transfer": return "[转账]";
            case "location": return "[位置]";
            case "link": return "[链接]";
            case "card": return "[名片]";
        }
        return body != null && !body.isEmpty() ? body : "你收到一条新消息";
    }

    static void showIncomingCall(Context ctx, JSONObject ev) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "来电提醒", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("语音/视频来电");
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }
            JSONObject from = ev.optJSONObject("from");
            Intent intent = new Intent(ctx, CallActivity.class);
            intent.putExtra("incoming", true);
            intent.putExtra("callId", ev.optLong("callId"));
            // Same caller fallback as the message path: the nested "from" object if present, else
            // the numeric "from" field.
            intent.putExtra("peerId", from == null ? ev.optLong("from") : from.optLong("id"));
            intent.putExtra("peerName", from != null ? from.optString("nickname", "对方") : "对方");
            intent.putExtra("kind", ev.optString("kind", "audio"));
            intent.putExtra("convId", ev.optLong("convId"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // All one-to-one calls share requestCode ID. FLAG_UPDATE_CURRENT therefore points the
            // intent at the newest call, and posting under ID replaces any earlier call
            // notification.
            PendingIntent pi = PendingIntent.getActivity(ctx, ID, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
            // setOngoing stops a swipe from dismissing it. It goes away when tapped, through
            // auto-cancel, or through cancel().
            b.setSmallIcon(R.drawable.ic_call)
             .setContentTitle("微维来电")
             .setContentText("点击接听")
             .setContentIntent(pi)
             .setFullScreenIntent(pi, true)   // 全屏通知=锁屏/息屏时亮屏弹出通话页
             .setAutoCancel(true).setCategory(Notification.CATEGORY_CALL)
             .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
             .setOngoing(true);
            nm.notify(ID, b.build());
            // 前台不靠这里拉活动：CallCenter 在 App 前台时直接拉 CallActivity。
        } catch (Exception ignore) {}
    }

    /** 群通话来电通知。 */
    static void showIncomingGroupCall(Context ctx, JSONObject ev) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "来电提醒", NotificationManager.IMPORTANCE_HIGH);
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }
            JSONObject from = ev.optJSONObject("from");
            // A bare numeric "from" gives the id, and the name then falls back to the default
            // text.
            long callerId = from == null ? ev.optLong("from") : from.optLong("id");
            String caller = from != null ? from.optString("nickname", "群成员") : "群成员";
            Intent intent = new Intent(ctx, GroupCallActivity.class);
            intent.putExtra("incoming", true);
            intent.putExtra("callId", ev.optLong("callId"));
            intent.putExtra("callerId", callerId);
            intent.putExtra("callerName", caller);
            intent.putExtra("kind", ev.optString("kind", "audio"));
            intent.putExtra("convId", ev.optLong("convId"));
            intent.putExtra("groupName", ev.optString("groupName", "群通话"));
            intent.putExtra("sfu", ev.optBoolean("sfu"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // ID + 1 is both requestCode and notification id, keeping group calls apart from
            // one-to-one calls; cancel() leaves this one in place.
            PendingIntent pi = PendingIntent.getActivity(ctx, ID + 1, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
            // The body says video only when kind is "video"; a missing or other kind says voice.
            b.setSmallIcon(R.drawable.ic_call)
             .setContentTitle("群通话来电")
             .setContentText(caller + " 邀请你加入" + ("video".equals(ev.optString("kind")) ? "视频" : "语音") + "通话")
             // pi 兼作 fullScreenIntent：锁屏/息屏时亮屏弹出群通话页
             .setContentIntent(pi).setFullScreenIntent(pi, true).setAutoCancel(true)
             .setCategory(Notification.CATEGORY_CALL)
             .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).setOngoing(true);
            nm.notify(ID + 1, b.build());
        } catch (Exception ignore) {}
    }

    /** 当前是否允许发通知。 */
    public static boolean notificationsEnabled(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Returns false when the service is unavailable or any exception is thrown.
            return nm != null && nm.areNotificationsEnabled();
        } catch (Exception e) { return false; }
    }

    static void cancel(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ID);
        } catch (Exception ignore) {}
    }
}
