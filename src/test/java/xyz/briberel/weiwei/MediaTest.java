package xyz.briberel.weiwei;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;

import xyz.briberel.weiwei.ui.VideoPlayerActivity;

public class MediaTest extends AppTestBase {

    /** A tiny MP4 of n one-byte MPEG-4 video samples, ms each; with audio, also 16-bit mono PCM at 8 kHz. */
    static byte[] mp4(int n, int ms, boolean audio) {
        int dur = n * ms, pcm = dur * 8;
        byte[] ftyp = box("ftyp", "isom".getBytes(), i(0x200), "isomiso2mp41".getBytes());
        byte[] esds = box("esds", i(0), new byte[] {3, 23, 0, 1, 0, 4, 15, 0x20, 0x11, 0, 0, 0}, i(0), i(0), new byte[] {5, 4, 0, 0, 1, (byte) 0xB0, 6, 1, 2});
        byte[] video = box("mp4v", new byte[6], s(1), new byte[16], s(16), s(16), i(0x480000), i(0x480000), i(0), s(1), new byte[32], s(24), s(-1), esds);
        byte[] sound = box("sowt", new byte[6], s(1), new byte[8], s(1), s(16), i(0), i(8000 << 16));
        byte[] moov = new byte[0];
        for (int pass = 0; pass < 2; pass++) {
            int off = ftyp.length + moov.length + 8;
            moov = box("moov", box("mvhd", i(0), i(0), i(0), i(1000), i(dur), i(0x10000), s(0x100), new byte[10], MATRIX, new byte[24], i(3)),
                trak(1, "vide", box("vmhd", i(1), new byte[8]), video, 1000, n, ms, 1, off, dur),
                audio ? trak(2, "soun", box("smhd", i(0), i(0)), sound, 8000, pcm, 1, 2, off + n, dur) : new byte[0]);
        }
        return cat(ftyp, moov, box("mdat", new byte[n + (audio ? pcm * 2 : 0)]));
    }

    static final byte[] MATRIX = cat(i(0x10000), new byte[12], i(0x10000), new byte[12], i(0x40000000));

    static byte[] trak(int id, String type, byte[] mhd, byte[] entry, int scale, int n, int delta, int size, int off, int dur) {
        return box("trak", box("tkhd", i(7), i(0), i(0), i(id), i(0), i(dur), new byte[16], MATRIX, i(16 << 16), i(16 << 16)),
            box("mdia", box("mdhd", i(0), i(0), i(0), i(scale), i(n * delta), s(0x55c4), s(0)),
                box("hdlr", i(0), i(0), type.getBytes(), new byte[13]),
                box("minf", mhd, box("dinf", box("dref", i(0), i(1), box("url ", i(1)))),
                    box("stbl", box("stsd", i(0), i(1), entry), box("stts", i(0), i(1), i(n), i(delta)),
                        box("stsc", i(0), i(1), i(1), i(n), i(1)), box("stsz", i(0), i(size), i(n)), box("stco", i(0), i(1), i(off))))));
    }

    static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        return cat(i(body.length + 8), type.getBytes(), body);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    static byte[] i(int v) { return ByteBuffer.allocate(4).putInt(v).array(); }

    static byte[] s(int v) { return ByteBuffer.allocate(2).putShort((short) v).array(); }

    /** Uploads bytes through the app's Api; returns the absolute URL the server serves them at. */
    String upload(String name, byte[] data, String mime) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), data);
        return App.absUrl(app.api.upload(f, mime).getString("url"));
    }

    /** Lets the clock run (the player's thread waits on it) until the condition holds. */
    static void play(String what, java.util.function.BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
            T t = find(((ViewGroup) v).getChildAt(k), cls);
            if (t != null) return t;
        }
        return null;
    }

    @Test public void playsVideo() throws Exception {
        login("13800000001");
        String url = upload("a.mp4", mp4(20, 100, true), "video/mp4");
        VideoPlayerActivity a = start(VideoPlayerActivity.class, new Intent(app, VideoPlayerActivity.class).putExtra("url", url));
        Player p = find(a.getWindow().getDecorView(), PlayerView.class).getPlayer();
        long t0 = System.currentTimeMillis();
        play("ready", () -> { if (System.currentTimeMillis() - t0 > 8000) { System.out.println("st " + p.getPlaybackState() + " err " + p.getPlayerError() + " buf " + p.getBufferedPosition() + " pos " + p.getCurrentPosition() + " tr " + p.getCurrentTracks().getGroups().size()); for (androidx.media3.common.Tracks.Group g : p.getCurrentTracks().getGroups()) System.out.println(g.getType()+" "+g.getTrackFormat(0)+" sup "+g.isTrackSupported(0)+" sel "+g.isSelected()); return true; } return p.getPlaybackState() == Player.STATE_READY; });
        System.out.println("duration " + p.getDuration() + " tracks " + p.getCurrentTracks().getGroups()+" mode "+org.robolectric.shadows.ShadowView.useRealGraphics()); for (androidx.media3.common.Tracks.Group g : p.getCurrentTracks().getGroups()) System.out.println(g.getType()+" "+g.getTrackFormat(0)+" sup "+g.isTrackSupported(0)+" sel "+g.isSelected());
        play("ended", () -> p.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(Player.STATE_ENDED, p.getPlaybackState());
    }
}
