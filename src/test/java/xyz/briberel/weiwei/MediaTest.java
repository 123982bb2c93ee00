/*
 * Exercises the video player, image preview and image editor screens end to end; files are
 * uploaded to the test server through the app's Api and videos play in the real media3 ExoPlayer.
 * The main looper is driven by hand: play() advances its clock in small steps while real threads
 * run, and click, press and touch act on views directly and then run what the looper holds. Saved
 * media go to Store, a ContentProvider registered under the MediaStore authority in setUp, whose
 * rows let tests read back what the app wrote. mp4() builds small MP4 files byte by byte so tests
 * control length, sample count and whether audio exists.
 */
package xyz.briberel.weiwei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import xyz.briberel.weiwei.ui.ChatActivity;
import xyz.briberel.weiwei.ui.ImageEditActivity;
import xyz.briberel.weiwei.ui.ImagePreviewActivity;
import xyz.briberel.weiwei.ui.VideoPlayerActivity;

/** Video player and image screens; files come from the server stand-in by URL, videos play in the real media3 ExoPlayer. */
public class MediaTest extends AppTestBase {
    /**
     * Registered in setUp before each test, so every insert the app makes into the MediaStore
     * authority lands here.
     */
    Store store;
    /**
     * Every controller opened by open(); releasePlayers walks it after each test.
     */
    final List<ActivityController<?>> players = new ArrayList<>();

    @Before public void setUp() throws Exception {
        // Logs in first so uploads through app.api and the chat run as user 1.
        login("13800000001");
        store = Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
    }

    /** Players left running would go on posting to the next test's main looper. */
    @After public void releasePlayers() {
        // Skips controllers a test already destroyed, as the position test does before reopening.
        for (ActivityController<?> c : players) if (!c.get().isDestroyed()) c.destroy();
    }

    @Test public void chatVideoPlaysOnIntoOlderVideosOfTheChat() throws Exception {
        long conv = server.directConvId(1, 2);
        // Sent first, so this is the older video; its fileUrl is where the player must arrive
        // after the newer one.
        String older = server.sendAs(2, conv, "video", "", video("old.mp4")).getString("fileUrl");
        server.sendAs(2, conv, "text", "看看", null);
        // Each clip is 2 s (4 samples of 500 ms), short enough to end inside play's wait.
        server.sendAs(2, conv, "video", "", video("new.mp4"));
        ChatActivity chat = chat(conv);
        play("video bubble", () -> view(chat, "new.mp4") != null);
        // The bubble is found by the file name it shows.
        click(chat, "new.mp4");
        VideoPlayerActivity a = next(chat, VideoPlayerActivity.class);
        assertNotNull(view(a, "new.mp4"));
        Player p = player(a);
        // The label reads index/total; reaching 2/2 while playing shows the player moved on by
        // itself from the tapped video to the older one.
        play("older video paged in", () -> view(a, "2/2  视频") != null && p.isPlaying());
        assertEquals(App.absUrl(older), uri(p));
        // Going back returns to the first entry, the URL the chat put in the intent.
        click(a, "上一个");
        assertNotNull(view(a, "1/2  视频"));
        assertEquals(a.getIntent().getStringExtra("url"), uri(p));
    }

    @Test public void positionSpeedVolumeAndBrightnessAreKeptPerVideo() throws Exception {
        // 40 samples of 500 ms give a 20 s clip, long enough for the 10 s jump below.
        String url = upload("a.mp4", mp4(40, 500, false));
        ActivityController<VideoPlayerActivity> c = open(new Intent().putExtra("url", url));
        Player p = player(c.get());
        // The speed button shows the current rate; one click moves 1.0x to 1.25x.
        click(c.get(), "1.0x");
        assertEquals(1.25f, p.getPlaybackParameters().speed, 0);
        View v = find(c.get().getWindow().getDecorView(), PlayerView.class::isInstance);
        AudioManager am = app.getSystemService(AudioManager.class);
        int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // An upward drag on the right (x at 90% width, from half to 30% height) raises the music
        // volume; the start volume is kept to compare and restore.
        drag(v, 0.9f, 0.5f, 0.3f);
        assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) > vol);
        // An upward drag on the left sets window brightness; going from half to 10% height reaches
        // the full value 1.
        drag(v, 0.1f, 0.5f, 0.1f);
        assertEquals(1f, c.get().getWindow().getAttributes().screenBrightness, 0);
        // A double tap on the right jumps forward, so the position must reach at least 10 s.
        doubleTap(v, 0.9f);
        long pos = p.getCurrentPosition();
        assertTrue(pos >= 10_000);
        // Tears the page down fully so what it keeps per video is stored before the second open.
        c.pause().stop().destroy();
        // Restoring the volume means the check after reopening proves the page set it again.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);

        c = open(new Intent().putExtra("url", url));
        p = player(c.get());
        assertTrue(p.getCurrentPosition() >= pos);
        // The toast shows the restored position in whole seconds: pos 10,240 ms gives 10 by
        // integer division.
        assertEquals("已回到上次播放位置 " + pos / 1000 + " 秒", ShadowToast.getTextOfLatestToast());
        assertEquals(1.25f, p.getPlaybackParameters().speed, 0);
        assertNotNull(view(c.get(), "1.25x"));
        assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) > vol);
        assertEquals(1f, c.get().getWindow().getAttributes().screenBrightness, 0);
    }

    @Test public void holdPlaysAt2xAndDragsSeek() throws Exception {
        VideoPlayerActivity a = open(new Intent().putExtra("url", upload("a.mp4", mp4(40, 500, false)))).get();
        Player p = player(a);
        View v = find(a.getWindow().getDecorView(), PlayerView.class::isInstance);
        // Down, then a move of half a percent, stays a hold; after 450 ms of looper time the hold
        // takes effect at 2x.
        touch(v, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(v, MotionEvent.ACTION_MOVE, 0.505f, 0.505f);
        idle(450);
        assertEquals(2f, p.getPlaybackParameters().speed, 0);
        // Moving further while held must not turn the hold into a seek.
        touch(v, MotionEvent.ACTION_MOVE, 0.5f, 0.505f);
        assertEquals(2f, p.getPlaybackParameters().speed, 0);
        // Lifting ends the hold and the rate returns to 1x.
        touch(v, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        assertEquals(1f, p.getPlaybackParameters().speed, 0);
        long pos = p.getCurrentPosition();
        // A drag from 20% to 50% of the width seeks forward.
        touch(v, MotionEvent.ACTION_DOWN, 0.2f, 0.5f);
        touch(v, MotionEvent.ACTION_MOVE, 0.5f, 0.5f);
        touch(v, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        // Each pixel of drag is worth 100 ms: on a 200-px view the 60-px drag moves 6,000 ms; 200
        // ms of slack covers playback between the reads.
        assertEquals(pos + Math.round(v.getWidth() * 0.3f) * 100L, p.getCurrentPosition(), 200);
        pos = p.getCurrentPosition();
        // A double tap on the left jumps 10 s back.
        doubleTap(v, 0.1f);
        assertEquals(pos - 10_000, p.getCurrentPosition(), 150);
    }

    @Test public void pictureInPictureOnLeavingAndBackgroundToggle() throws Exception {
        ActivityController<VideoPlayerActivity> c = open(new Intent().putExtra("url", upload("a.mp4", mp4(40, 500, false))));
        Player p = player(c.get());
        // userLeaving acts as the user leaving the page; it must enter picture-in-picture.
        c.userLeaving();
        assertTrue(c.get().isInPictureInPictureMode());
        // The label names the current setting; this click turns background play on, so stopping
        // the page leaves playWhenReady set.
        click(c.get(), "后台关");
        c.pause().stop();
        assertTrue(p.getPlayWhenReady());
        c.restart().resume();
        // Clicking again turns background play off, so stopping now pauses.
        click(c.get(), "后台开");
        c.pause().stop();
        assertFalse(p.getPlayWhenReady());
    }

    @Test public void subtitleFromPickedFileAndTrackChoice() throws Exception {
        // This clip has an audio track, so the track dialog has an entry; 10 samples give 5 s.
        VideoPlayerActivity a = open(new Intent().putExtra("url", upload("a.mp4", mp4(10, 500, true)))).get();
        Player p = player(a);
        File vtt = new File(app.getCacheDir(), "sub.vtt");
        // One cue covering the first 9 s, so it is active at any position the 5 s clip reaches.
        Files.write(vtt.toPath(), "WEBVTT\n\n00:00.000 --> 00:09.000\n你好\n".getBytes("UTF-8"));
        click(a, "字幕");
        // The subtitle button asks for ACTION_OPEN_DOCUMENT; receiveResult answers as a picker
        // would, with the file's Uri.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(vtt)));
        play("subtitle shown", () -> !p.getCurrentCues().cues.isEmpty());
        assertEquals("你好", p.getCurrentCues().cues.get(0).text.toString());

        click(a, "轨道");
        // The dialog lists each audio track with channels, rate and language, marking the one
        // playing, then an automatic choice.
        assertEquals(Arrays.asList("音频：1 声道 · 8000Hz · und（当前）", "自动（默认选择）"), items());
        shadowOf(dialog()).clickOnItem(0);
        // Picking the track sets an override of audio type on the player's selection parameters.
        assertEquals(C.TRACK_TYPE_AUDIO, p.getTrackSelectionParameters().overrides.values().iterator().next().getType());
        click(a, "轨道");
        shadowOf(dialog()).clickOnItem(1);
        // Picking automatic removes every override.
        assertTrue(p.getTrackSelectionParameters().overrides.isEmpty());
    }

    @Test public void screenshotAndGifGoToTheGallery() throws Exception {
        String url = upload("a.mp4", mp4(40, 500, false));
        VideoPlayerActivity a = open(new Intent().putExtra("url", url)).get();
        Player p = player(a);
        // Paused through both the controller button and the player, so the position stays fixed
        // while frames are registered and captured.
        a.findViewById(androidx.media3.ui.R.id.exo_play_pause).performClick();
        p.pause();
        // the frames are registered at the position each capture starts from
        Runnable frames = () -> {
            for (int k = 0; k < 15; k++) {
                // 15 frames of 8x8 alternate red (even k) and blue (odd k) 200 ms apart; the
                // retriever takes microseconds, hence the factor 1000.
                Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                b.eraseColor(k % 2 == 0 ? Color.RED : Color.BLUE);
                ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(url), (p.getCurrentPosition() + k * 200) * 1000, b);
            }
        };
        frames.run();
        click(a, "截图");
        play("screenshot", () -> "截图已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        // The saved screenshot is a single 8-px-wide frame.
        assertEquals(8, ImageIO.read(new ByteArrayInputStream(store.file("weiwei_shot_"))).getWidth());
        frames.run();
        click(a, "GIF");
        play("gif", () -> "GIF 已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        // The prefix also matches the screenshot, but row() returns the last match, which is the
        // GIF.
        r.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(store.file("weiwei_"))));
        // All 15 frames are kept in order: frame 0 red, frame 1 blue, read at pixel (7,7).
        assertEquals(15, r.getNumImages(true));
        assertEquals(0xFFFF0000, r.read(0).getRGB(7, 7));
        assertEquals(0xFF0000FF, r.read(1).getRGB(7, 7));
    }

    /** Robolectric's MediaExtractor/MediaMuxer: the track's bytes are one sample at time 0, written as is. */
    @Test public void trimExportsTheRangeAndPreviewPlaysIt() throws Exception {
        String url = upload("a.mp4", mp4(10, 500, false));
        // The extractor's track for this URL holds the 4 bytes clip, so an exported file must
        // equal them exactly.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), MediaFormat.createVideoFormat("video/mp4v-es", 16, 16), "clip".getBytes());
        VideoPlayerActivity a = open(new Intent().putExtra("url", url)).get();
        Player p = player(a);
        a.findViewById(androidx.media3.ui.R.id.exo_play_pause).performClick();
        // The preview must come back to this position when it ends.
        long start = p.getCurrentPosition();
        click(a, "裁剪");
        // The neutral button previews the range: playback starts, and at the range's end a toast
        // shows, playback stops and the position returns to the start.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(p.getPlayWhenReady());
        play("preview end", () -> "选段预览结束".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(p.getPlayWhenReady());
        assertEquals(start, p.getCurrentPosition());

        click(a, "裁剪");
        View range = find(dialog().getWindow().getDecorView(), w -> w.getClass().getSimpleName().equals("TimelineRangeView"));
        for (int act : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down at x 16, then move and lift at x 0, y 10, drag the range view inside the dialog
            // to the left before exporting.
            range.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, act == MotionEvent.ACTION_DOWN ? 16 : 0, 10, 0));
        }
        // The positive button exports; the row is named with weiwei_trim_ and placed in
        // Movies/WeiWei.
        press(AlertDialog.BUTTON_POSITIVE);
        play("trim", () -> "裁剪视频已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("clip", new String(store.file("weiwei_trim_")));
        assertEquals("Movies/WeiWei", store.row("weiwei_trim_").getKey().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // a start after the keyframe: the clip begins at that keyframe
        p.seekTo(2000);
        click(a, "裁剪");
        press(AlertDialog.BUTTON_POSITIVE);
        // Waits for a trim toast, then requires the success text exactly.
        play("trim from 2 s", () -> ShadowToast.getTextOfLatestToast().startsWith("裁剪"));
        assertEquals("裁剪视频已保存到相册", ShadowToast.getTextOfLatestToast());
        // row() picks the latest trim, which again holds the single sample from 0.
        assertEquals("clip", new String(store.file("weiwei_trim_")));
    }

    @Test public void queueEditingAndLocalPlaylists() throws Exception {
        ArrayList<String> urls = new ArrayList<>();
        // Three 5 s clips, each uploaded under its own name.
        for (int k = 0; k < 3; k++) urls.add(upload(k + ".mp4", mp4(10, 500, false)));
        // index 1 starts on the second URL, shown as 2/3.
        VideoPlayerActivity a = open(new Intent().putStringArrayListExtra("urls", urls).putExtra("index", 1)).get();
        assertNotNull(view(a, "2/3  视频"));
        // Moving the current video up makes it first: the queue becomes urls[1], urls[0], urls[2],
        // and the playlist is saved in that order.
        menu(a, "上移当前视频");
        assertNotNull(view(a, "1/3  视频"));
        savePlaylist(a, "周末");
        // Clearing keeps only the current video, 1/1.
        menu(a, "清空列表（仅保留当前）");
        assertNotNull(view(a, "1/1  视频"));
        menu(a, "加载歌单");
        // Loading the only saved list restores all three, starting on its first entry, urls[1].
        shadowOf(dialog()).clickOnItem(0);
        assertNotNull(view(a, "1/3  视频"));
        Player p = player(a);
        assertEquals(urls.get(1), uri(p));
        // When that clip ends, playback moves on to the second saved entry, urls[0], which shows
        // the moved order was saved.
        play("next in the list", () -> view(a, "2/3  视频") != null && urls.get(0).equals(uri(p)));
        menu(a, "删除歌单");
        // Deleting the only list leaves none, so loading answers with a toast.
        shadowOf(dialog()).clickOnItem(0);
        menu(a, "加载歌单");
        assertEquals("还没有保存的歌单", ShadowToast.getTextOfLatestToast());
    }

    @Test public void playlistsSyncWithTheCloud() throws Exception {
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(upload("a.mp4", mp4(10, 500, false)), upload("b.mp4", mp4(10, 500, false))));
        VideoPlayerActivity a = open(new Intent().putStringArrayListExtra("urls", urls)).get();
        savePlaylist(a, "周末");
        // Uploading pushes local playlists to the server for the logged-in user; the toast counts
        // them.
        menu(a, "上传歌单到云端");
        play("upload", () -> "已上传 1 个歌单".equals(ShadowToast.getTextOfLatestToast()));
        // A second client for the same user reads and rewrites the cloud copy, as another device
        // would.
        Peer other = new Peer(server.url(), "13800000001", "passw0rd1");
        JSONArray lists = ((JSONObject) other.call("GET", "/playlists", null)).getJSONArray("lists");
        assertEquals("周末", lists.getJSONObject(0).getString("name"));
        assertEquals(urls.get(1), lists.getJSONObject(0).getJSONArray("urls").getString(1));
        // A new list stamped with the current time is one cloud change the page has not seen.
        lists.put(new JSONObject().put("name", "夜晚").put("urls", new JSONArray().put(urls.get(1))).put("ts", System.currentTimeMillis()));
        other.call("POST", "/playlists", new JSONObject().put("lists", lists));

        // Opening the list menu without picking anything starts the check against the cloud.
        menu(a, null);
        play("change check", () -> "云端歌单已更新".equals(shadowOf(dialog()).getTitle().toString()));
        // One changed cloud list and zero newer local ones; accepting syncs both lists.
        assertEquals("云端有 1 个歌单变化，本机较新 0 个。是否同步？", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        play("sync", () -> "已同步 2 个歌单".equals(ShadowToast.getTextOfLatestToast()));
        // Turns automatic backup on; the label shows the current state.
        menu(a, "自动云备份：关");
        menu(a, "删除歌单");
        // After the sync the delete dialog lists both playlists, the local one first.
        assertEquals(Arrays.asList("周末", "夜晚"), items());
        shadowOf(dialog()).clickOnItem(0);
        // Deleting one must upload the change by itself, leaving one list in the cloud; call's
        // checked exception is rethrown so the condition fits a lambda.
        play("auto backup", () -> {
            try { return ((JSONObject) other.call("GET", "/playlists", null)).getJSONArray("lists").length() == 1; } catch (Exception e) { throw new AssertionError(e); }
        });
    }

    @Test public void playbackErrorOffersRetryOrClose() throws Exception {
        // The bytes are not a video, so open() returns once the error dialog shows.
        VideoPlayerActivity a = open(new Intent().putExtra("url", upload("bad.mp4", "not a video".getBytes()))).get();
        AlertDialog first = dialog();
        assertEquals("播放失败", shadowOf(first).getTitle().toString());
        // Positive retries; the retry fails again and shows a new dialog, which the identity check
        // detects.
        press(AlertDialog.BUTTON_POSITIVE);
        play("second failure", () -> dialog() != first);
        // Negative closes the page.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test public void imagePreviewSwipesZoomsPansAndSaves() throws Exception {
        // Two black PNGs of different widths, given as server paths.
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(png(640, 480), png(600, 400)));
        ImagePreviewActivity a = start(ImagePreviewActivity.class, new Intent(app, ImagePreviewActivity.class).putStringArrayListExtra("urls", urls));
        assertNotNull(view(a, "1 / 2"));
        ViewPager2 pager = find(a.getWindow().getDecorView(), ViewPager2.class::isInstance);
        // A fake drag of 200 px to the left moves to the second page; idle lets the pager settle.
        pager.beginFakeDrag();
        pager.fakeDragBy(-200);
        pager.endFakeDrag();
        idle(1000);
        ImageView img = page(pager, 1);
        assertNotNull(view(a, "2 / 2"));
        // Once loaded, the image matrix fits the picture to the view, so it is no longer identity.
        play("fitted", () -> !img.getImageMatrix().isIdentity());
        // A double tap in the middle zooms to 2.5x.
        doubleTap(img, 0.5f);
        float[] m = new float[9];
        img.getImageMatrix().getValues(m);
        assertEquals(2.5f, m[Matrix.MSCALE_X], 0.001f);
        float x = m[Matrix.MTRANS_X];
        // Dragging 20% of the view width pans by as many pixels, within 1 px.
        touch(img, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(img, MotionEvent.ACTION_MOVE, 0.7f, 0.5f);
        img.getImageMatrix().getValues(m);
        assertEquals(x + img.getWidth() * 0.2f, m[Matrix.MTRANS_X], 1);
        click(a, "保存");
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        // The saved file is the second picture at its own 600 px width, not the zoomed view.
        assertEquals(600, ImageIO.read(new ByteArrayInputStream(store.file("weiwei_"))).getWidth());
    }

    @SuppressWarnings("unchecked")
    @Test public void imagePageReboundWhileLoadingKeepsItsNewPicture() throws Exception {
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(png(640, 480), png(600, 400)));
        ImagePreviewActivity a = start(ImagePreviewActivity.class, new Intent(app, ImagePreviewActivity.class).putStringArrayListExtra("urls", urls));
        ViewPager2 pager = find(a.getWindow().getDecorView(), ViewPager2.class::isInstance);
        // Waits until page 0 has loaded.
        page(pager, 0);
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A holder outside the pager, bound by hand so the order of binds is under the test's
        // control.
        RecyclerView.ViewHolder h = ad.createViewHolder(list, 0);
        // the holder moves on to the loaded page 0 while page 1 still downloads; the late download must not draw there
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ad.bindViewHolder(h, 1);
        ad.bindViewHolder(h, 0);
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t)) t.join(5_000);
        // Runs what the finished downloads posted to the main looper.
        idle(100);
        ImageView img = find(h.itemView, ImageView.class::isInstance);
        // Page 0 is 640 px wide and page 1 600 px, so the width tells which picture the holder
        // shows.
        assertEquals(640, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
    }

    /** Robolectric 4.18.1's own wallpaper shadow needs an Android 16 class; this one keeps what is set. */
    @Implements(android.app.WallpaperManager.class)
    public static class Wallpaper {
        /**
         * Static so the test can read it after the app's call; it keeps its value across tests.
         */
        static Bitmap bitmap;
        @Implementation protected void setBitmap(Bitmap b) { bitmap = b; }
    }

    @Config(shadows = Wallpaper.class)
    @Test public void imageLongPressSharesAndEdits() throws Exception {
        String url = png(400, 300);
        ImagePreviewActivity a = start(ImagePreviewActivity.class, new Intent(app, ImagePreviewActivity.class).putExtra("url", url));
        ImageView img = page(find(a.getWindow().getDecorView(), ViewPager2.class::isInstance), 0);
        longPress(img, "分享");
        // Sharing starts an intent that wraps another in EXTRA_INTENT, which carries the absolute
        // URL as text.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(App.absUrl(url), share.getStringExtra(Intent.EXTRA_TEXT));
        longPress(img, "设为壁纸");
        assertEquals("已设为壁纸", ShadowToast.getTextOfLatestToast());
        // The wallpaper gets the picture at its own 400 px width.
        assertEquals(400, Wallpaper.bitmap.getWidth());
        longPress(img, "编辑");
        ImageEditActivity e = next(a, ImageEditActivity.class);
        play("image in editor", () -> ((ImageView) find(e.getWindow().getDecorView(), ImageView.class::isInstance)).getDrawable() != null);
        // Rotating the 400x300 picture a quarter turn makes the saved file 300 wide.
        click(e, "旋转");
        click(e, "保存");
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        assertEquals(300, ImageIO.read(new ByteArrayInputStream(store.file("weiwei_edit_"))).getWidth());
    }

    // ---- helpers ----

    static ChatActivity chat(long conv) {
        // Opens the chat straight from its extras, with user 2 as peer and a fixed title.
        return start(ChatActivity.class, new Intent(App.get(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_CONV_ID, conv).putExtra(ChatActivity.EXTRA_PEER_ID, 2L).putExtra(ChatActivity.EXTRA_TITLE, "Bob"));
    }

    /** Starts the player with these extras and plays until it is ready (or an error shows). */
    ActivityController<VideoPlayerActivity> open(Intent it) {
        // setup() runs create, start, resume and visible, so the player exists when looked up.
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, it.setClass(app, VideoPlayerActivity.class)).setup();
        players.add(c);
        Player p = player(c.get());
        // Waits for READY or later, or for any dialog, so an error dialog ends the wait instead of
        // the 30 s timeout.
        play("ready", () -> p.getPlaybackState() >= Player.STATE_READY || dialog() != null);
        return c;
    }

    /**
     * The first PlayerView in depth-first order.
     */
    static Player player(Activity a) { return ((PlayerView) find(a.getWindow().getDecorView(), PlayerView.class::isInstance)).getPlayer(); }

    /**
     * The URI of the current item, compared with the absolute URLs the tests hold.
     */
    static String uri(Player p) { return p.getCurrentMediaItem().localConfiguration.uri.toString(); }

    /** Uploads through the app's Api; returns the absolute URL the server serves the file at. */
    String upload(String name, byte[] data) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), data);
        // The file is sent with type video/mp4 whatever its content; absUrl makes the reply's url
        // absolute.
        return App.absUrl(app.api.upload(f, "video/mp4").getString("url"));
    }

    /** A video message's extra. */
    JSONObject video(String name) throws Exception {
        String url = upload(name, mp4(4, 500, false));
        // fileId is the part of the URL after the last slash.
        return new JSONObject().put("fileId", url.substring(url.lastIndexOf('/') + 1)).put("name", name);
    }

    /** An uploaded PNG; its path as messages carry it. */
    String png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage is all zero, so the picture is black.
        ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        // Cutting server.url()'s length off the absolute URL leaves the path, the form messages
        // carry.
        return upload("p.png", out.toByteArray()).substring(server.url().length());
    }

    /** Lets the clock run (the player's thread waits on it) until the condition holds; also waits for worker threads. */
    static void play(String what, BooleanSupplier cond) {
        // The 30 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 30_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Each round runs 50 ms of main-looper time, then sleeps 5 ms of real time, so posted
            // tasks and real threads such as the player's and downloads both move forward.
            idle(50);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Advances the main looper's clock by ms, running every task that falls due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * The latest dialog shown so far, which may be an older one or null; tests compare it by
     * identity to spot a new one.
     */
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static List<String> items() {
        List<String> l = new ArrayList<>();
        // The labels of the latest dialog's item list, in order.
        for (CharSequence s : shadowOf(dialog()).getItems()) l.add(s.toString());
        return l;
    }

    /** Presses a button of the latest dialog (its listener runs from the main looper). */
    static void press(int which) {
        dialog().getButton(which).performClick();
        // Runs what the listener posted before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the 列表 menu and picks the item (null: leave it open). */
    static void menu(Activity a, String item) {
        click(a, "列表");
        // indexOf needs the exact label, including state words such as those of the backup toggle.
        if (item != null) shadowOf(dialog()).clickOnItem(items().indexOf(item));
    }

    static void savePlaylist(Activity a, String name) {
        menu(a, "保存为歌单");
        ((EditText) find(dialog().getWindow().getDecorView(), EditText.class::isInstance)).setText(name);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The image on the pager's page, once loaded. */
    static ImageView page(ViewPager2 pager, int pos) {
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        // A page counts as loaded when an ImageView in it has a drawable and has been laid out, so
        // its size is known.
        Predicate<View> loaded = v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null && v.isLaidOut();
        // The holder is looked up again each round because the pager may create or rebind it while
        // the wait runs.
        play("page " + pos, () -> list.findViewHolderForAdapterPosition(pos) != null && find(list.findViewHolderForAdapterPosition(pos).itemView, loaded) != null);
        return find(list.findViewHolderForAdapterPosition(pos).itemView, loaded);
    }

    static void longPress(View v, String item) {
        touch(v, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        // 1000 ms of looper time with the finger down makes this a long press.
        idle(1000);
        touch(v, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        // The press opens an item dialog; the item is clicked by label and its work run.
        shadowOf(dialog()).clickOnItem(items().indexOf(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch on the view's own touch listener (on the player, the media3 controller takes touches first while shown). */
    static void touch(View v, int action, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        // Coordinates are fractions of the view's size, e.g. 0.9 on a 200-px view gives x 180; the
        // event goes straight to the listener, so parents never see it.
        shadowOf(v).getOnTouchListener().onTouch(v, MotionEvent.obtain(t, t, action, v.getWidth() * fx, v.getHeight() * fy, 0));
    }

    static void drag(View v, float fx, float fromY, float toY) {
        touch(v, MotionEvent.ACTION_DOWN, fx, fromY);
        // One move event carries the whole drag.
        touch(v, MotionEvent.ACTION_MOVE, fx, toY);
        touch(v, MotionEvent.ACTION_UP, fx, toY);
    }

    static void doubleTap(View v, float fx) {
        touch(v, MotionEvent.ACTION_DOWN, fx, 0.5f);
        touch(v, MotionEvent.ACTION_UP, fx, 0.5f);
        // The taps are 100 ms apart in looper time, both at half height.
        idle(100);
        touch(v, MotionEvent.ACTION_DOWN, fx, 0.5f);
        touch(v, MotionEvent.ACTION_UP, fx, 0.5f);
    }

    /**
     * Exact text match, first in depth-first order, or null.
     */
    static View view(Activity a, String text) { return find(a.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())); }

    /** Clicks the view showing the text, or its nearest clickable parent. */
    static void click(Activity a, String text) {
        View v = view(a, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Runs what the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Predicate<View> p) {
        // Depth-first, a view before its children; the first match wins, null means none, and the
        // cast is unchecked, so a wrong T fails at the caller.
        if (p.test(v)) return (T) v;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            T t = find(((ViewGroup) v).getChildAt(k), p);
            if (t != null) return t;
        }
        return null;
    }

    /** Stand-in for the system media store: each insert is a row whose stream writes a file. */
    public static class Store extends ContentProvider {
        final Map<ContentValues, File> rows = new LinkedHashMap<>();

        @Override public Uri insert(Uri uri, ContentValues v) {
            // Files are named store0, store1 and so on in insert order, since the size is read
            // before the put.
            File f = new File(getContext().getCacheDir(), "store" + rows.size());
            rows.put(v, f);
            // The id is the count after the put, so the first insert gets id 1.
            Uri u = ContentUris.withAppendedId(uri, rows.size());
            // Robolectric's resolver then writes to this file whenever the app opens an output
            // stream on the row's Uri.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(u, () -> {
                try { return new FileOutputStream(f); } catch (Exception e) { throw new AssertionError(e); }
            });
            return u;
        }

        /** The last row whose display name starts with the prefix. */
        Map.Entry<ContentValues, File> row(String prefix) {
            Map.Entry<ContentValues, File> found = null;
            // Scans to the end so a later row with the same prefix wins; assertNotNull fails the
            // test when none matches.
            for (Map.Entry<ContentValues, File> e : rows.entrySet()) if (e.getKey().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith(prefix)) found = e;
            assertNotNull("saved " + prefix, found);
            return found;
        }

        /**
         * The bytes the app wrote for that row.
         */
        byte[] file(String prefix) throws Exception { return Files.readAllBytes(row(prefix).getValue().toPath()); }

        @Override public boolean onCreate() { return true; }
        /**
         * Reads, deletes and updates return null or 0; only insert keeps anything.
         */
        @Override public Cursor query(Uri u, String[] c, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A tiny MP4 of n one-byte MPEG-4 video samples, ms each; with audio, also 16-bit mono PCM at 8 kHz. */
    static byte[] mp4(int n, int ms, boolean audio) {
        // dur is the clip length in ms; pcm is the audio sample count at 8 per ms (8000 Hz). For n
        // 10 and ms 500: dur 5000, pcm 40000.
        int dur = n * ms, pcm = dur * 8;
        byte[] esds = box("esds", i(0), new byte[] {3, 23, 0, 1, 0, 4, 15, 0x20, 0x11, 0, 0, 0}, i(0), i(0), new byte[] {5, 4, 0, 0, 1, (byte) 0xB0, 6, 1, 2});
        byte[] video = box("mp4v", new byte[6], s(1), new byte[16], s(16), s(16), i(0x480000), i(0x480000), i(0), s(1), new byte[32], s(24), s(-1), esds);
        byte[] sound = box("sowt", new byte[6], s(1), new byte[8], s(1), s(16), i(0), i(8000 << 16));
        // moov starts empty; its size is only known once it is built.
        byte[] ftyp = box("ftyp", "isom".getBytes(), i(0x200), "isommp41".getBytes()), moov = new byte[0];
        // The chunk offsets point past ftyp, moov and the 8-byte mdat header, so they depend on
        // moov's length: pass one uses length 0, pass two the length from pass one, which stays
        // the same because offsets are fixed 4-byte fields.
        for (int pass = 0; pass < 2; pass++) {
            int off = ftyp.length + moov.length + 8;
            // Audio follows the n one-byte video samples, so its chunk starts at off + n; its pcm
            // samples are 2 bytes each at 8000 per second.
            moov = box("moov", box("mvhd", i(0), i(0), i(0), i(1000), i(dur), i(0x10000), s(0x100), new byte[10], MATRIX, new byte[24], i(3)),
                trak(1, "vide", box("vmhd", i(1), new byte[8]), video, 1000, n, ms, 1, off, dur),
                audio ? trak(2, "soun", box("smhd", i(0), i(0)), sound, 8000, pcm, 1, 2, off + n, dur) : new byte[0]);
        }
        // mdat is zero-filled: n video bytes then pcm*2 audio bytes, e.g. 10 + 80000 for the
        // example above.
        return cat(ftyp, moov, box("mdat", new byte[n + (audio ? pcm * 2 : 0)]));
    }

    /**
     * Nine 4-byte values, 36 bytes, shared by the movie and track headers.
     */
    static final byte[] MATRIX = cat(i(0x10000), new byte[12], i(0x10000), new byte[12], i(0x40000000));

    /**
     * One track: n samples of delta units each at scale units per second, all size bytes, in one
     * chunk at off; the media duration is n*delta, so 40 video samples of 500 at 1000 give 20,000
     * (20 s).
     */
    static byte[] trak(int id, String type, byte[] mhd, byte[] entry, int scale, int n, int delta, int size, int off, int dur) {
        return box("trak", box("tkhd", i(7), i(0), i(0), i(id), i(0), i(dur), new byte[16], MATRIX, i(16 << 16), i(16 << 16)),
            box("mdia", box("mdhd", i(0), i(0), i(0), i(scale), i(n * delta), s(0x55c4), s(0)), box("hdlr", i(0), i(0), type.getBytes(), new byte[13]),
                box("minf", mhd, box("dinf", box("dref", i(0), i(1), box("url ", i(1)))),
                    box("stbl", box("stsd", i(0), i(1), entry), box("stts", i(0), i(1), i(n), i(delta)),
                        box("stsc", i(0), i(1), i(1), i(n), i(1)), box("stsz", i(0), i(size), i(n)), box("stco", i(0), i(1), i(off))))));
    }

    /**
     * A 4-byte size that counts its own 8-byte header, then the 4-letter type, then the body: type
     * url with a 4-byte body is 12 bytes.
     */
    static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        return cat(i(body.length + 8), type.getBytes(), body);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    /**
     * Big-endian, ByteBuffer's default order.
     */
    static byte[] i(int v) { return ByteBuffer.allocate(4).putInt(v).array(); }

    /**
     * Keeps the low 16 bits, so s(-1) gives 0xFFFF.
     */
    static byte[] s(int v) { return ByteBuffer.allocate(2).putShort((short) v).array(); }
}
