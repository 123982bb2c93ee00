/*
 * Plays at most one looping ringtone at a time. It is held in a static field so any caller can end
 * it with stop().
 */
package xyz.briberel.weiwei;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;

/** 来电铃声：优先用自定义铃声文件，否则用系统默认来电音，循环播放直到 stop()。 */
public final class CallRingtone {
    private static Ringtone ringtone;
    private CallRingtone() {}

    public static void start(Context ctx) {
        // Stopping first means a second start replaces the sound rather than layering it.
        stop();
        try {
            Uri uri = null;
            android.content.SharedPreferences sp = ctx.getSharedPreferences("call", Context.MODE_PRIVATE);
            String path = sp.getString("ringtone_path", "");
            // Tries sources in order: the saved file under "ringtone_path" if it exists, then the
            // default ringtone, then the default notification sound. If no Ringtone is made or
            // anything throws, nothing plays.
            if (path != null && !path.isEmpty() && new File(path).exists()) {
                uri = Uri.fromFile(new File(path));
            }
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ringtone = RingtoneManager.getRingtone(ctx.getApplicationContext(), uri);
            if (ringtone == null) return;
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ringtone.setLooping(true);
            ringtone.play();
        } catch (Exception ignore) {}
    }

    public static void stop() {
        // The field is cleared even if stop throws, so the next start begins fresh.
        if (ringtone != null) { try { ringtone.stop(); } catch (Exception ignore) {} ringtone = null; }
    }
}
