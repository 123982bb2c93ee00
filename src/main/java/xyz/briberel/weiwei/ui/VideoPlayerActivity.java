/*
 * Plays one video, or a queue of videos, full screen with an ExoPlayer and a row of overlay
 * buttons, all built in code in onCreate before setupPlayer creates the player. Touches on the
 * player view go through a custom listener and then a GestureDetector: a resting finger gives
 * temporary 2x speed, vertical drags change volume or brightness, horizontal drags and double taps
 * seek. Playback position is saved per URL in SharedPreferences every 5 seconds and on stop, and
 * restored at the first ready state of each item. Screenshot, GIF, trim and playlist cloud calls
 * run on plain background threads and post results back with runOnUiThread. Saved playlists live
 * as JSON in a second preferences file, and the nested TimelineRangeView picks the start and end
 * times for trimming.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.util.GifEncoder;
import xyz.briberel.weiwei.util.Ui;

public class VideoPlayerActivity extends Activity {

    /**
     * Null until setupPlayer runs and again after onDestroy releases it, so most entry points
     * return early on null.
     */
    private ExoPlayer player;
    private PlayerView playerView;
    /**
     * Address of the item now playing; every load passes it through App.absUrl, and
     * playPlaylistIndex replaces it when the queue moves.
     */
    private String url;
    private ProgressBar progress;
    private GestureDetector gestureDetector;
    private TextView speedButton, titleView, seekHint, pipButton, subtitleButton, screenshotButton, trimButton, prevButton, nextButton, autoButton, gifButton, trackButton, bgButton, listButton;
    /**
     * Steps cycled by cycleSpeed; speedIndex points into this array and setupPlayer moves it to
     * the entry within 0.01 of the saved speed.
     */
    private final float[] speeds = {1f, 1.25f, 1.5f, 2f};
    private int speedIndex = 0;
    /**
     * Horizontal scroll offset in milliseconds; onScroll adds to it and seekBy zeroes it after
     * each seek, so every scroll event seeks by its own distance.
     */
    private long seekAccumMs = 0;
    // 长按临时倍速
    private Handler longPressHandler = new Handler(Looper.getMainLooper());
    private Runnable longPressRunnable;
    /**
     * True only while the long-press 2x speed is in force; up, cancel, or a move past the slop
     * restore speedBeforeLongPress.
     */
    private boolean longPressActive = false;
    private float speedBeforeLongPress = 1f;
    // 左右滑/上下滑手势：快进快退（左右）、音量和亮度（上下）
    private AudioManager audioManager;
    private int touchSlop;
    /**
     * -1 means nothing stored; setupPlayer only applies values of 0 or more.
     */
    private int savedVolume = -1;
    private float savedBrightness = -1f;
    /**
     * Captured at ACTION_DOWN so a vertical drag is measured from the value at touch start, not
     * added up per move event.
     */
    private int gestureBaseVolume;
    private float gestureBaseBrightness;
    private float gestureDownX, gestureDownY;
    // 上下滑手势：0=未判定，1=音量，2=亮度
    private int verticalMode = 0;
    // 播放进度续播
    private SharedPreferences prefs;
    /**
     * "pos_" plus the absolute hash of the current URL; recomputed whenever playPlaylistIndex
     * switches items.
     */
    private String progressKey;
    private Handler progressHandler;
    private Runnable progressSaver;
    /**
     * -1 means no saved position; the ready listener seeks only when it exceeds 3000 ms.
     */
    private long resumePosition = -1;
    // 自动连播队列
    private final ArrayList<String> playlist = new ArrayList<>();
    private int playlistIndex = 0;
    private boolean autoNext = true;
    private boolean backgroundPlay = false;
    /**
     * Conversation id and the oldest message id seen; loadMoreVideos pages older messages from
     * here when the queue runs out.
     */
    private long convId = 0, oldestMsgId = 0;
    /**
     * loadingMore blocks overlapping fetches; noMoreVideos is set when a page returns fewer than
     * 50 messages or a saved playlist is loaded.
     */
    private boolean loadingMore = false, noMoreVideos = false;
    /**
     * Makes the resume seek happen only at the first STATE_READY of each item, so later ready
     * states after buffering do not jump back.
     */
    private boolean resumedOnce = false;
    // 选段预览
    private Handler previewHandler = new Handler(Looper.getMainLooper());
    /**
     * Single polling task for the range preview; a new preview removes the old one first.
     */
    private Runnable previewRunnable;

    /**
     * Views are created and added in order, so later ones draw on top of the PlayerView;
     * setupPlayer runs last because it needs playerView, progress and speedButton to exist.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        try { window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); } catch (Exception ignored) {}
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // May be null; when neither url nor urls is passed the queue stays empty.
        url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        playerView = new PlayerView(this);
        playerView.setUseController(true);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        root.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progress = new ProgressBar(this);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plp.gravity = Gravity.CENTER;
        root.addView(progress, plp);

        // 返回按钮
        TextView back = new TextView(this);
        back.setText("‹ 返回"); back.setTextColor(Color.WHITE); back.setTextSize(15);
        back.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        back.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.TOP | Gravity.START; blp.topMargin = Ui.dp(this, 12); blp.leftMargin = Ui.dp(this, 10);
        root.addView(back, blp);
        back.setOnClickListener(v -> finish());
        convId = getIntent().getLongExtra("convId", 0);
        oldestMsgId = getIntent().getLongExtra("oldestId", 0);
        // 列表播放：传入 urls + index
        ArrayList<String> urls = getIntent().getStringArrayListExtra("urls");
        if (urls != null && !urls.isEmpty()) {
            playlist.addAll(urls);
            // Clamps the requested index into the list, e.g. index 7 with 3 urls gives 2 and a
            // negative index gives 0.
            playlistIndex = Math.max(0, Math.min(getIntent().getIntExtra("index", 0), playlist.size() - 1));
            url = playlist.get(playlistIndex);
            // Prefixes the position, e.g. the second of five items shows "2/5" before the title.
            title = (playlistIndex + 1) + "/" + playlist.size() + "  " + (title == null ? "视频" : title);
        } else if (url != null) playlist.add(url);
        // 视频标题（顶部居中）
        titleView = new TextView(this);
        titleView.setText(title != null ? title : "视频");
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(14);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        titleView.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; tlp.topMargin = Ui.dp(this, 14);
        root.addView(titleView, tlp);

        // 倍速按钮（顶部右侧）
        speedButton = new TextView(this);
        speedButton.setText("1.0x"); speedButton.setTextColor(Color.WHITE);
        speedButton.setTextSize(14);
        speedButton.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        speedButton.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.gravity = Gravity.TOP | Gravity.END; sp.topMargin = Ui.dp(this, 12); sp.rightMargin = Ui.dp(this, 12);
        root.addView(speedButton, sp);
        speedButton.setOnClickListener(v -> cycleSpeed());

        // 快进/快退提示
        seekHint = new TextView(this);
        seekHint.setTextColor(Color.WHITE);
        seekHint.setTextSize(20);
        seekHint.setPadding(Ui.dp(this, 18), Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 10));
        seekHint.setBackgroundColor(0x99000000);
        seekHint.setVisibility(View.GONE);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.gravity = Gravity.CENTER;
        root.addView(seekHint, hp);

        // 左右滑手势：快进/快退；双击 ±10s
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Only mostly horizontal scrolls seek; vertical drags are handled in the touch
                // listener, and e1 can be null when the down event was missed.
                if (e1 == null || Math.abs(dx) < Math.abs(dy)) return false;
                // 向右滑 → 快进；向左滑（dx>0，手指向左）→ 快退
                seekAccumMs += (long) (-dx * 100);
                seekBy(seekAccumMs);
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                float w = playerView.getWidth();
                // Left half of the view seeks back 10 seconds, right half forward 10 seconds.
                seekBy(e.getX() < w / 2 ? -10_000L : 10_000L);
                return true;
            }
        });
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        // The listener always returns false, so PlayerView still gets every event for its own
        // controller handling.
        playerView.setOnTouchListener((v, event) -> {
            // Every touch event but a move cancels the pending long-press runnable and only
            // ACTION_DOWN posts it again; a move cancels it only once the finger leaves the touch
            // slop. The 2x speed-up therefore fires when the finger rests for 400 ms.
            if (event.getActionMasked() != MotionEvent.ACTION_MOVE) longPressHandler.removeCallbacks(longPressRunnable);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    verticalMode = 0;
                    gestureDownX = event.getX(); gestureDownY = event.getY();
                    if (audioManager != null) gestureBaseVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    gestureBaseBrightness = getWindow().getAttributes().screenBrightness;
                    // screenBrightness is negative when the window follows the system setting, so
                    // 0.5 is used as the starting point for a drag.
                    if (gestureBaseBrightness <= 0f) gestureBaseBrightness = 0.5f;
                    // Created once and reused, so removeCallbacks always matches the same instance
                    // that was posted.
                    if (longPressRunnable == null) longPressRunnable = () -> {
                        if (player == null) return;
                        longPressActive = true;
                        speedBeforeLongPress = player.getPlaybackParameters().speed;
                        player.setPlaybackSpeed(2f);
                        seekHint.setText("长按 2x 倍速");
                        seekHint.setVisibility(View.VISIBLE);
                    };
                    longPressHandler.postDelayed(longPressRunnable, 400);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 保存音量/亮度
                    if (verticalMode == 1 && audioManager != null) { if (prefs != null) prefs.edit().putInt("volume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)).apply(); }
                    else if (verticalMode == 2 && prefs != null) { prefs.edit().putFloat("brightness", getWindow().getAttributes().screenBrightness).apply(); }
                    verticalMode = 0;
                    longPressHandler.removeCallbacks(longPressRunnable);
                    // A finished long press restores the previous speed at once; otherwise the
                    // scroll total is reset and the hint hides after 800 ms.
                    if (longPressActive) { longPressActive = false; if (player != null) player.setPlaybackSpeed(speedBeforeLongPress); seekHint.setVisibility(View.GONE); }
                    else { seekAccumMs = 0; seekHint.postDelayed(() -> seekHint.setVisibility(View.GONE), 800); }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 1) {
                        float dxTotal = Math.abs(event.getX() - gestureDownX);
                        float dyTotal = Math.abs(event.getY() - gestureDownY);
                        // 判定垂直滑动方向（一次定调）：右侧=音量，左侧=亮度
                        if (verticalMode == 0 && dyTotal > touchSlop * 2 && dyTotal > dxTotal) {
                            // Decided once per gesture after a vertical move of more than twice
                            // the slop that beats the horizontal move; e.g. on a 1000-pixel-wide
                            // view a touch at x = 700 picks volume and x = 500 picks brightness.
                            verticalMode = event.getX() > playerView.getWidth() * 0.65f ? 1 : 2;
                        }
                        if (verticalMode == 1 && audioManager != null) {
                            longPressHandler.removeCallbacks(longPressRunnable);
                            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            // Upward drags give a positive ratio, and 60% of the view height spans
                            // the whole range; e.g. height 1000, 300 pixels up, max 15 gives ratio
                            // 0.5 and Math.round(7.5) = 8 steps added.
                            float ratio = -(event.getY() - gestureDownY) / (playerView.getHeight() * 0.6f);
                            int target = Math.max(0, Math.min(max, gestureBaseVolume + Math.round(max * ratio)));
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
                            // Integer percent of the maximum, guarded against a zero maximum.
                            seekHint.setText("音量 " + (max > 0 ? target * 100 / max : 0) + "%");
                            seekHint.setVisibility(View.VISIBLE);
                            // Returning here skips the GestureDetector, so a vertical drag never
                            // also seeks.
                            return false;
                        }
                        if (verticalMode == 2) {
                            longPressHandler.removeCallbacks(longPressRunnable);
                            float ratio = -(event.getY() - gestureDownY) / (playerView.getHeight() * 0.6f);
                            // Clamped to 0.05..1; e.g. base 0.5 with a 300-pixel upward drag on a
                            // 1000-pixel view gives 0.5 + 0.5 = 1.0.
                            float target = Math.max(0.05f, Math.min(1f, gestureBaseBrightness + ratio));
                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            lp.screenBrightness = target;
                            getWindow().setAttributes(lp);
                            seekHint.setText("亮度 " + Math.round(target * 100) + "%");
                            seekHint.setVisibility(View.VISIBLE);
                            return false;
                        }
                    }
                    // 多指或横向 → 取消长按倍速
                    if (event.getPointerCount() == 1 && Math.abs(event.getX() - gestureDownX) <= touchSlop) break;
                    longPressHandler.removeCallbacks(longPressRunnable);
                    if (longPressActive) { longPressActive = false; if (player != null) player.setPlaybackSpeed(speedBeforeLongPress); seekHint.setVisibility(View.GONE); }
                    break;
            }
            // Reached only for moves not claimed by volume or brightness, so taps, double taps and
            // horizontal scrolls still seek.
            gestureDetector.onTouchEvent(event);
            return false;
        });

        // 小窗播放按钮
        pipButton = new TextView(this);
        pipButton.setText("小窗"); pipButton.setTextColor(Color.WHITE); pipButton.setTextSize(14);
        pipButton.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        pipButton.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams pipLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top-right buttons share the top margin and are spaced by right margin: speed at 12dp,
        // small window at 80dp, subtitles at 150dp.
        pipLp.gravity = Gravity.TOP | Gravity.END; pipLp.topMargin = Ui.dp(this, 12); pipLp.rightMargin = Ui.dp(this, 80);
        root.addView(pipButton, pipLp);
        pipButton.setOnClickListener(v -> enterPip());

        // 外挂字幕按钮
        subtitleButton = new TextView(this);
        subtitleButton.setText("字幕"); subtitleButton.setTextColor(Color.WHITE); subtitleButton.setTextSize(14);
        subtitleButton.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        subtitleButton.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams subLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.gravity = Gravity.TOP | Gravity.END; subLp.topMargin = Ui.dp(this, 12); subLp.rightMargin = Ui.dp(this, 150);
        root.addView(subtitleButton, subLp);
        subtitleButton.setOnClickListener(v -> pickSubtitle());

        // 一键截图
        screenshotButton = miniButton("截图");
        FrameLayout.LayoutParams shotLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Tool buttons form a second row at 58dp from the top, offset by left margin.
        shotLp.gravity = Gravity.TOP | Gravity.START; shotLp.topMargin = Ui.dp(this, 58); shotLp.leftMargin = Ui.dp(this, 10);
        root.addView(screenshotButton, shotLp);
        screenshotButton.setOnClickListener(v -> captureScreenshot());

        // GIF 录制（约 3 秒）
        gifButton = miniButton("GIF");
        FrameLayout.LayoutParams gifLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gifLp.gravity = Gravity.TOP | Gravity.START; gifLp.topMargin = Ui.dp(this, 58); gifLp.leftMargin = Ui.dp(this, 84);
        root.addView(gifButton, gifLp);
        gifButton.setOnClickListener(v -> recordGif());

        // 无损视频片段裁剪
        trimButton = miniButton("裁剪");
        FrameLayout.LayoutParams trimLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        trimLp.gravity = Gravity.TOP | Gravity.START; trimLp.topMargin = Ui.dp(this, 58); trimLp.leftMargin = Ui.dp(this, 150);
        root.addView(trimButton, trimLp);
        trimButton.setOnClickListener(v -> showTrimDialog());

        // 音轨 / 多画质选择
        trackButton = miniButton("轨道");
        FrameLayout.LayoutParams trackLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        trackLp.gravity = Gravity.TOP | Gravity.START; trackLp.topMargin = Ui.dp(this, 58); trackLp.leftMargin = Ui.dp(this, 220);
        root.addView(trackButton, trackLp);
        trackButton.setOnClickListener(v -> showTracksDialog());

        // 上一个 / 下一个 / 连播开关
        prevButton = miniButton("上一个");
        FrameLayout.LayoutParams prevLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Queue buttons form a third row at 100dp; the list button sits alone on a fourth row at
        // 142dp.
        prevLp.gravity = Gravity.TOP | Gravity.START; prevLp.topMargin = Ui.dp(this, 100); prevLp.leftMargin = Ui.dp(this, 10);
        root.addView(prevButton, prevLp);
        // playPlaylistIndex handles a negative index by showing a toast instead of switching.
        prevButton.setOnClickListener(v -> playPlaylistIndex(playlistIndex - 1));

        nextButton = miniButton("下一个");
        FrameLayout.LayoutParams nextLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nextLp.gravity = Gravity.TOP | Gravity.START; nextLp.topMargin = Ui.dp(this, 100); nextLp.leftMargin = Ui.dp(this, 84);
        root.addView(nextButton, nextLp);
        // Past the last item playPlaylistIndex calls loadMoreVideos, which then plays the next
        // item if new videos arrive.
        nextButton.setOnClickListener(v -> playPlaylistIndex(playlistIndex + 1));

        autoButton = miniButton("连播开");
        FrameLayout.LayoutParams autoLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        autoLp.gravity = Gravity.TOP | Gravity.START; autoLp.topMargin = Ui.dp(this, 100); autoLp.leftMargin = Ui.dp(this, 158);
        root.addView(autoButton, autoLp);
        // Read by the STATE_ENDED branch of the player listener to decide whether to advance.
        autoButton.setOnClickListener(v -> {
            autoNext = !autoNext;
            autoButton.setText(autoNext ? "连播开" : "连播关");
        });

        // 后台连播开关
        bgButton = miniButton("后台关");
        FrameLayout.LayoutParams bgLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bgLp.gravity = Gravity.TOP | Gravity.START; bgLp.topMargin = Ui.dp(this, 100); bgLp.leftMargin = Ui.dp(this, 232);
        root.addView(bgButton, bgLp);
        // Read in onStop, where it decides whether playback pauses when the activity leaves the
        // screen.
        bgButton.setOnClickListener(v -> { backgroundPlay = !backgroundPlay; bgButton.setText(backgroundPlay ? "后台开" : "后台关"); Ui.toast(this, backgroundPlay ? "已开启后台连播" : "已关闭后台连播"); });

        // 播放列表 / 歌单
        listButton = miniButton("列表");
        FrameLayout.LayoutParams listLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listLp.gravity = Gravity.TOP | Gravity.START; listLp.topMargin = Ui.dp(this, 142); listLp.leftMargin = Ui.dp(this, 10);
        root.addView(listButton, listLp);
        listButton.setOnClickListener(v -> showPlaylistDialog());
        // Runs before the player exists, only to set the first visibility of the previous, next
        // and auto-play buttons.
        updatePlaylistButtons();

        setContentView(root);
        setupPlayer();
    }

    /**
     * Same look as the top-bar buttons with smaller text and padding; the caller supplies layout
     * params and click handler.
     */
    private TextView miniButton(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(13);
        tv.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        tv.setBackgroundColor(0x66000000);
        return tv;
    }

    /**
     * The position is read on the main thread because ExoPlayer is used from its application
     * thread; the frame is then decoded separately from the URL on a worker thread.
     */
    private void captureScreenshot() {
        if (player == null) return;
        long positionMs = player.getCurrentPosition();
        String videoUrl = App.absUrl(url);
        Ui.toast(this, "正在保存截图…");
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoUrl, new HashMap<>());
                // getFrameAtTime takes microseconds, hence the factor 1000; OPTION_CLOSEST asks
                // for the frame nearest that time rather than the nearest sync frame.
                Bitmap frame = retriever.getFrameAtTime(positionMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame == null) throw new Exception("取帧失败");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 92, bos);
                // JPEG at quality 92, named with the current time in milliseconds.
                saveToGallery(bos.toByteArray(), "weiwei_shot_" + System.currentTimeMillis() + ".jpg", "image/jpeg");
                runOnUiThread(() -> Ui.toast(this, "截图已保存到相册"));
            } catch (Exception e) {
                runOnUiThread(() -> Ui.toast(this, "截图失败：" + e.getMessage()));
            } finally { try { retriever.release(); } catch (Exception ig) {} }
        }).start();
    }

    /**
     * Grabs 15 frames spaced 200 ms apart, covering 0 to 2800 ms after the current position;
     * frames that fail to decode are skipped, so the GIF may be shorter.
     */
    private void recordGif() {
        if (player == null) return;
        long startMs = player.getCurrentPosition();
        String videoUrl = App.absUrl(url);
        Ui.toast(this, "正在录制 GIF（约 3 秒）…");
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoUrl, new HashMap<>());
                List<Bitmap> frames = new ArrayList<>();
                for (int i = 0; i < 15; i++) {
                    Bitmap b = retriever.getFrameAtTime((startMs + i * 200) * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
                    if (b != null) frames.add(b);
                }
                if (frames.isEmpty()) throw new Exception("取帧失败");
                // Passes 200, matching the 200 ms spacing of the grabbed frames.
                byte[] gif = GifEncoder.encode(frames, 200);
                for (Bitmap b : frames) b.recycle();
                saveToGallery(gif, "weiwei_" + System.currentTimeMillis() + ".gif", "image/gif");
                runOnUiThread(() -> Ui.toast(this, "GIF 已保存到相册"));
            } catch (Exception e) {
                runOnUiThread(() -> Ui.toast(this, "GIF 录制失败：" + e.getMessage()));
            } finally { try { retriever.release(); } catch (Exception ig) {} }
        }).start();
    }

    /**
     * From Android Q it inserts into MediaStore under Pictures/WeiWei; if the insert returns null,
     * and on older versions, it writes to the app's own external Pictures/WeiWei folder. Write
     * errors go up to the caller.
     */
    private void saveToGallery(byte[] data, String name, String mime) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Images.Media.MIME_TYPE, mime);
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/WeiWei");
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // Returns only after the MediaStore write, so the fallback file is written only when
            // no entry was created.
            if (uri != null) { try (OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(data); } return; }
        }
        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "WeiWei");
        if (!dir.exists()) dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(data); }
    }

    /**
     * Builds parallel lists whose positions match the dialog rows: groups and trackIndexes give
     * the override for row i, labels give its text.
     */
    @SuppressWarnings("deprecation")
    private void showTracksDialog() {
        if (player == null) return;
        Tracks tracks = player.getCurrentTracks();
        // 收集可选轨道：视频(多画质) 与 音频(多音轨)
        List<TrackGroup> groups = new ArrayList<>();
        List<Integer> groupTypes = new ArrayList<>();
        List<Integer> trackIndexes = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (Tracks.Group g : tracks.getGroups()) {
            int type = g.getType();
            if (type == C.TRACK_TYPE_VIDEO || type == C.TRACK_TYPE_AUDIO) {
                for (int i = 0; i < g.length; i++) {
                    Format f = g.getTrackFormat(i);
                    // Tracks the device cannot play are left out of the list.
                    if (!g.isTrackSupported(i)) continue; // 只展示设备能解的轨道
                    groups.add(g.getMediaTrackGroup());
                    groupTypes.add(type);
                    trackIndexes.add(i);
                    StringBuilder sb = new StringBuilder();
                    sb.append(type == C.TRACK_TYPE_VIDEO ? "视频：" : "音频：");
                    if (type == C.TRACK_TYPE_VIDEO) {
                        sb.append(f.width).append("x").append(f.height);
                        // bitrate is in bits per second, so 2500000 shows as 2500kbps.
                        if (f.bitrate > 0) sb.append(" · ").append(f.bitrate / 1000).append("kbps");
                        if (f.codecs != null) sb.append(" · ").append(f.codecs);
                    } else {
                        sb.append(f.channelCount).append(" 声道");
                        if (f.sampleRate > 0) sb.append(" · ").append(f.sampleRate).append("Hz");
                        if (f.codecs != null) sb.append(" · ").append(f.codecs);
                        if (f.language != null) sb.append(" · ").append(f.language);
                    }
                    if (g.isTrackSelected(i)) sb.append("（当前）");
                    labels.add(sb.toString());
                }
            }
        }
        // Added last, so rows 0 to autoIndex - 1 line up with the groups and trackIndexes lists.
        labels.add("自动（默认选择）");
        final int autoIndex = labels.size() - 1;
        new AlertDialog.Builder(this)
            .setTitle("选择画质 / 音轨")
            .setItems(labels.toArray(new String[0]), (d, which) -> {
                // Video and audio overrides are both cleared first, so picking one track also
                // drops any earlier override of the other type.
                TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO);
                if (which == autoIndex) {
                    player.setTrackSelectionParameters(b.build());
                    Ui.toast(this, "已恢复自动选择");
                    return;
                }
                TrackGroup tg = groups.get(which);
                TrackSelectionOverride ov = new TrackSelectionOverride(tg, trackIndexes.get(which));
                b.addOverride(ov);
                player.setTrackSelectionParameters(b.build());
                Ui.toast(this, "已切换轨道");
            })
            .show();
    }

    private void showTrimDialog() {
        if (player == null) return;
        // getDuration is negative while the length is unknown, in which case the timeline assumes
        // 1000 ms.
        long duration = Math.max(1000, player.getDuration());
        FrameLayout box = new FrameLayout(this);
        TimelineRangeView range = new TimelineRangeView(this, duration);
        // Starts the range at the current position but no later than 500 ms before the end; e.g.
        // duration 60000 at 59800 starts at 59500.
        range.setStart(Math.min(duration - 500, player.getCurrentPosition()));
        range.setEnd(duration);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 150));
        lp.setMargins(Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12));
        box.addView(range, lp);
        // Eight thumbnails load in the background and appear when ready.
        range.loadThumbnails(App.absUrl(url), 8);
        new AlertDialog.Builder(this)
            .setTitle("裁剪区间")
            .setView(box)
            .setPositiveButton("导出", (d, w) -> {
                long s = range.getStart();
                long e = range.getEnd();
                // Ranges shorter than 300 ms are refused, both for export and for preview.
                if (e - s < 300) { Ui.toast(this, "区间太短"); return; }
                trimVideo(s, e);
            })
            .setNeutralButton("预览选段", (d, w) -> {
                long s = range.getStart(); long e = range.getEnd();
                if (e - s < 300) { Ui.toast(this, "区间太短"); return; }
                previewRange(s, e);
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Seeks to the start and plays, then checks every 150 ms; at the end time it pauses and
     * rewinds, so the stop can run up to one interval past the end.
     */
    private void previewRange(final long startMs, final long endMs) {
        if (player == null) return;
        if (previewRunnable != null) previewHandler.removeCallbacks(previewRunnable);
        player.seekTo(startMs);
        player.play();
        previewRunnable = new Runnable() {
            @Override public void run() {
                // Stops polling once onDestroy has released the player.
                if (player == null) return;
                if (player.getCurrentPosition() >= endMs) {
                    player.pause(); player.seekTo(startMs);
                    Ui.toast(VideoPlayerActivity.this, "选段预览结束");
                    return;
                }
                previewHandler.postDelayed(this, 150);
            }
        };
        previewHandler.postDelayed(previewRunnable, 150);
    }

    /**
     * Copies encoded samples of the first video and first audio track into a new MP4 without
     * re-encoding, then moves the temp file into the gallery.
     */
    private void trimVideo(final long startMs, final long endMs) {
        final String videoUrl = App.absUrl(url);
        Ui.toast(this, "正在导出裁剪片段…");
        new Thread(() -> {
            MediaExtractor extractor = new MediaExtractor();
            MediaMuxer muxer = null;
            File outFile = new File(getCacheDir(), "trim_" + System.currentTimeMillis() + ".mp4");
            try {
                extractor.setDataSource(videoUrl, new HashMap<>());
                int videoTrack = -1, audioTrack = -1;
                MediaFormat vf = null, af = null;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat f = extractor.getTrackFormat(i);
                    String m = f.getString(MediaFormat.KEY_MIME);
                    if (m == null) continue;
                    // Only the first track of each kind is kept; other tracks are left out of the
                    // clip.
                    if (m.startsWith("video/") && videoTrack < 0) { videoTrack = i; vf = f; }
                    else if (m.startsWith("audio/") && audioTrack < 0) { audioTrack = i; af = f; }
                }
                if (videoTrack < 0) throw new Exception("没有视频轨道");
                int rotation = 0;
                MediaMetadataRetriever r = new MediaMetadataRetriever();
                // Rotation comes from the file's metadata; any failure leaves it at 0 and no
                // orientation hint is set.
                try {
                    r.setDataSource(videoUrl, new HashMap<>());
                    String rv = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    if (rv != null) rotation = Integer.parseInt(rv);
                } catch (Exception ig) {} finally { try { r.release(); } catch (Exception ig) {} }
                muxer = new MediaMuxer(outFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // Tracks must be added before muxer.start, which is why the audio format was found
                // first.
                int outV = muxer.addTrack(vf);
                int outA = audioTrack >= 0 ? muxer.addTrack(af) : -1;
                if (rotation != 0) muxer.setOrientationHint(rotation);
                muxer.start();
                long startUs = startMs * 1000L;
                long endUs = endMs * 1000L;
                // One 1 MiB direct buffer and one BufferInfo are reused for every sample of both
                // tracks.
                ByteBuffer buffer = ByteBuffer.allocateDirect(1024 * 1024);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // 写视频轨
                extractor.selectTrack(videoTrack);
                // The seek lands on the sync sample at or before the start, and the clip starts
                // there (audio too), so its first frame is decodable.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                // The clip start moves back to that sync sample, e.g. a 10 s start with a keyframe
                // at 8 s yields a clip from 8 s, two seconds longer than picked.
                long syncUs = extractor.getSampleTime(); if (syncUs >= 0 && syncUs < startUs) startUs = syncUs;
                writeTrack(extractor, muxer, outV, buffer, info, startUs, endUs);
                // 写音轨
                if (audioTrack >= 0) {
                    // The extractor is reused, so video is unselected first and later reads return
                    // audio samples only.
                    extractor.unselectTrack(videoTrack);
                    extractor.selectTrack(audioTrack);
                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    writeTrack(extractor, muxer, outA, buffer, info, startUs, endUs);
                }
                // Fields are nulled after release so the finally block does not release them
                // twice; muxer.stop completes the MP4 before the file is read.
                extractor.release(); extractor = null;
                muxer.stop(); muxer.release(); muxer = null;
                // 输出到相册
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (FileInputStream fis = new FileInputStream(outFile)) {
                    byte[] b = new byte[65536];
                    int n; while ((n = fis.read(b)) > 0) bos.write(b, 0, n);
                }
                saveVideoToGallery(bos.toByteArray(), "weiwei_trim_" + System.currentTimeMillis() + ".mp4");
                runOnUiThread(() -> Ui.toast(this, "裁剪视频已保存到相册"));
            } catch (Exception e) {
                runOnUiThread(() -> Ui.toast(this, "裁剪失败：" + e.getMessage()));
            } finally {
                if (muxer != null) try { muxer.release(); } catch (Exception ig) {}
                if (extractor != null) try { extractor.release(); } catch (Exception ig) {}
                // The cache file is deleted whether the export succeeded or not.
                if (outFile.exists()) outFile.delete();
            }
        }).start();
    }

    /**
     * Copies samples in order, stopping at end of stream or at the first sample past endUs;
     * samples before startUs are skipped and times are shifted so the clip starts at zero.
     */
    private void writeTrack(MediaExtractor extractor, MediaMuxer muxer, int outTrack, ByteBuffer buffer, MediaCodec.BufferInfo info, long startUs, long endUs) {
        while (true) {
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) break;
            long pts = extractor.getSampleTime();
            if (pts > endUs) break;
            if (pts >= startUs) {
                info.offset = 0; info.size = size; info.presentationTimeUs = pts - startUs;
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(outTrack, buffer, info);
            }
            if (!extractor.advance()) break;
        }
    }

    /**
     * Same two-branch save as saveToGallery, using the Video collection and Movies/WeiWei with a
     * fixed video/mp4 type.
     */
    private void saveVideoToGallery(byte[] data, String name) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            cv.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/WeiWei");
            Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri != null) { try (OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(data); } return; }
        }
        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "WeiWei");
        if (!dir.exists()) dir.mkdirs();
        try (FileOutputStream fos = new FileOutputStream(new File(dir, name))) { fos.write(data); }
    }

    /**
     * Request code 2001 is matched in onActivityResult; any file type can be picked and the
     * subtitle format is guessed from the name.
     */
    private void pickSubtitle() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 2001);
        } catch (Exception e) { Ui.toast(this, "无法打开文件选择器"); }
    }

    /**
     * Maps the lower-cased extension, so "a.SRT" gives SubRip; any other name, including an empty
     * one, is treated as WebVTT.
     */
    private String subtitleMime(String name) {
        String lower = name == null ? "" : name.toLowerCase();
        if (lower.endsWith(".srt")) return MimeTypes.APPLICATION_SUBRIP;
        if (lower.endsWith(".ttml")) return MimeTypes.APPLICATION_TTML;
        if (lower.endsWith(".ass") || lower.endsWith(".ssa")) return MimeTypes.TEXT_SSA;
        return MimeTypes.TEXT_VTT;
    }

    /**
     * Rebuilds the current item with this one subtitle attached, reloads it and seeks back to
     * where it was; the permission and name lookups fail silently.
     */
    private void applySubtitle(Uri uri) {
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
        String name = "";
        try {
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            if (c != null) { try { if (c.moveToFirst()) { int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (idx >= 0) name = c.getString(idx); } } finally { c.close(); } }
        } catch (Exception ignored) {}
        // Marked default, so the player selects the subtitle without a manual choice.
        MediaItem.SubtitleConfiguration sub = new MediaItem.SubtitleConfiguration.Builder(uri)
            .setMimeType(subtitleMime(name))
            .setLanguage("zh")
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .build();
        MediaItem item = new MediaItem.Builder().setUri(Uri.parse(App.absUrl(url))).setSubtitleConfigurations(Collections.singletonList(sub)).build();
        float position = player.getCurrentPosition();
        boolean wasPlaying = player.isPlaying();
        player.setMediaItem(item);
        player.prepare();
        player.seekTo((long) position);
        if (wasPlaying) player.play();
        Ui.toast(this, "字幕已加载");
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2001 && resultCode == RESULT_OK && data != null && data.getData() != null) applySubtitle(data.getData());
    }

    /**
     * Always asks for a 16:9 window regardless of the video shape; below Android O only a toast is
     * shown.
     */
    private void enterPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { Ui.toast(this, "当前系统不支持小窗播放"); return; }
        try {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            builder.setAspectRatio(new Rational(16, 9));
            enterPictureInPictureMode(builder.build());
        } catch (Exception e) { Ui.toast(this, "小窗播放失败"); }
    }

    /**
     * Only the speed and small-window buttons are hidden in the small window; the spinner is
     * hidden whether entering or leaving.
     */
    @Override public void onPictureInPictureModeChanged(boolean isInPip, Configuration config) {
        super.onPictureInPictureModeChanged(isInPip, config);
        int vis = isInPip ? View.GONE : View.VISIBLE;
        if (speedButton != null) speedButton.setVisibility(vis);
        if (pipButton != null) pipButton.setVisibility(vis);
        if (progress != null) progress.setVisibility(View.GONE);
    }

    /**
     * Going home while a video plays moves it into the small window on Android O and later.
     */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && player != null && player.isPlaying()) enterPip();
    }

    /**
     * Wraps round the speeds array, e.g. from 2x back to 1x, and saves the speed for all videos
     * under the single "speed" key.
     */
    private void cycleSpeed() {
        speedIndex = (speedIndex + 1) % speeds.length;
        float s = speeds[speedIndex];
        if (player != null) player.setPlaybackSpeed(s);
        speedButton.setText(s + "x");
        if (prefs != null) prefs.edit().putFloat("speed", s).apply();
    }

    /**
     * Clamps to 0..duration, with no upper limit while the duration is unknown; the hint truncates
     * seconds, so -1500 ms shows as 1s back.
     */
    private void seekBy(long deltaMs) {
        if (player == null) return;
        long pos = player.getCurrentPosition() + deltaMs;
        pos = Math.max(0, Math.min(player.getDuration() > 0 ? player.getDuration() : Long.MAX_VALUE, pos));
        player.seekTo(pos);
        String hint = (deltaMs >= 0 ? "快进 +" : "快退 ") + Math.abs(deltaMs / 1000) + "s";
        seekHint.setText(hint);
        seekHint.setVisibility(View.VISIBLE);
        seekHint.postDelayed(() -> seekHint.setVisibility(View.GONE), 800);
        // 滑动已施加位移，累计值清零
        seekAccumMs = 0;
    }

    /**
     * Restores volume, brightness and speed, wires the listener and starts loading; the progress
     * key must be set before the resume position is read.
     */
    private void setupPlayer() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        prefs = getSharedPreferences("video_player", MODE_PRIVATE);
        // A null URL gives the key "pos_0".
        progressKey = "pos_" + Math.abs(url == null ? 0 : url.hashCode());

        // 恢复上次音量和亮度
        savedVolume = prefs.getInt("volume", -1);
        savedBrightness = prefs.getFloat("brightness", -1f);
        // The saved volume is applied to the music stream each time the player opens.
        if (savedVolume >= 0 && audioManager != null) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        if (savedBrightness > 0f) { WindowManager.LayoutParams lpBrightness = getWindow().getAttributes(); lpBrightness.screenBrightness = savedBrightness; getWindow().setAttributes(lpBrightness); }

        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(Uri.parse(App.absUrl(url))));
        player.setPlayWhenReady(true);

        // 读取续播位置与上次播放速度
        resumePosition = prefs.getLong(progressKey, -1);
        float savedSpeed = prefs.getFloat("speed", 1f);
        // When the saved speed matches no entry, speedIndex stays 0 and the next tap goes to
        // 1.25x.
        if (savedSpeed > 0) { player.setPlaybackSpeed(savedSpeed); if (speedButton != null) speedButton.setText(savedSpeed + "x"); for (int i = 0; i < speeds.length; i++) if (Math.abs(speeds[i] - savedSpeed) < 0.01f) speedIndex = i; }

        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    progress.setVisibility(View.GONE);
                    // 首次就绪时续播上次位置
                    if (!resumedOnce && resumePosition > 3000) {
                        long duration = player.getDuration();
                        if (duration <= 0 || resumePosition < duration - 3000) {
                            player.seekTo(resumePosition);
                            Ui.toast(VideoPlayerActivity.this, "已回到上次播放位置 " + (resumePosition / 1000) + " 秒");
                        }
                    }
                    // Set even when no seek happened, so no later ready state can trigger the
                    // resume.
                    resumedOnce = true;
                } else if (state == Player.STATE_ENDED) {
                    // 播完清除进度
                    if (prefs != null) prefs.edit().remove(progressKey).apply();
                    if (autoNext) {
                        // Plays the next queued item, or, at the end of a conversation-based
                        // queue, fetches older videos and plays the first new one.
                        if (playlistIndex + 1 < playlist.size()) playPlaylistIndex(playlistIndex + 1);
                        else if (!noMoreVideos && convId > 0) loadMoreVideos(true);
                    }
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                progress.setVisibility(View.GONE);
                new AlertDialog.Builder(VideoPlayerActivity.this)
                    .setTitle("播放失败")
                    .setMessage("视频加载失败，请检查网络后重试")
                    .setPositiveButton("重试", (d, w) -> {
                        progress.setVisibility(View.VISIBLE);
                        player.setMediaItem(MediaItem.fromUri(Uri.parse(App.absUrl(url))));
                        player.prepare();
                        player.play();
                    })
                    .setNegativeButton("关闭", (d, w) -> finish())
                    .show();
            }
        });
        progress.setVisibility(View.VISIBLE);
        player.prepare();
        // 每 5 秒保存一次进度
        progressHandler = new Handler(Looper.getMainLooper());
        // Saves every 5 s only while playing and never in the last 3 s; it reposts itself until
        // onDestroy clears progressHandler.
        progressSaver = new Runnable() { @Override public void run() { if (player != null && prefs != null && player.isPlaying()) { long pos = player.getCurrentPosition(); long dur = player.getDuration(); if (dur <= 0 || pos < dur - 3000) prefs.edit().putLong(progressKey, pos).apply(); } if (progressHandler != null) progressHandler.postDelayed(this, 5000); } };
        progressHandler.postDelayed(progressSaver, 5000);
    }

    /**
     * Saves the position first, then pauses unless background play is switched on.
     */
    @Override protected void onStop() { super.onStop(); saveProgress(); if (player != null && !backgroundPlay) player.pause(); }

    /**
     * Saves the outgoing item's position under its own key before switching, then loads the new
     * key and re-arms the resume seek.
     */
    private void playPlaylistIndex(int index) {
        // An index past the end asks for more videos rather than failing; loadMoreVideos plays the
        // next item if any arrive.
        if (index >= playlist.size()) { loadMoreVideos(true); return; }
        if (playlist.isEmpty() || index < 0) { Ui.toast(this, "没有更多视频"); return; }
        saveProgress();
        playlistIndex = index;
        url = playlist.get(playlistIndex);
        // The original title is dropped; only the position and a generic label are shown.
        if (titleView != null) titleView.setText((playlistIndex + 1) + "/" + playlist.size() + "  视频");
        progressKey = "pos_" + Math.abs(url.hashCode());
        resumePosition = prefs != null ? prefs.getLong(progressKey, -1) : -1;
        resumedOnce = false;
        if (player != null) { player.setMediaItem(MediaItem.fromUri(App.absUrl(url))); player.prepare(); player.play(); }
        updatePlaylistButtons();
    }

    /**
     * Prev and next become INVISIBLE so their places stay fixed; the auto-play switch is GONE for
     * single-item queues.
     */
    private void updatePlaylistButtons() {
        if (prevButton != null) prevButton.setVisibility(playlistIndex > 0 ? View.VISIBLE : View.INVISIBLE);
        if (nextButton != null) nextButton.setVisibility(playlistIndex + 1 < playlist.size() ? View.VISIBLE : View.INVISIBLE);
        if (autoButton != null) autoButton.setVisibility(playlist.size() > 1 ? View.VISIBLE : View.GONE);
    }

    // 歌单云端自动备份开关（默认关闭）
    private boolean autoBackupEnabled() {
        // Kept in the playlist preferences file, not in the player's.
        return playlistPrefs().getBoolean("auto_cloud", false);
    }
    /**
     * Uploads every non-empty saved list in the background when the switch is on; errors are
     * dropped and cloud_last is not updated.
     */
    private void autoBackup() {
        if (!autoBackupEnabled()) return;
        JSONObject map = loadPlaylistMap();
        Iterator<String> it = map.keys();
        JSONArray lists = new JSONArray();
        try {
            while (it.hasNext()) {
                String n = it.next(); JSONArray u = playlistUrlsOf(map.opt(n));
                if (u != null && u.length() > 0) { JSONObject o = new JSONObject(); o.put("name", n); o.put("urls", u); o.put("ts", playlistUrlsTs(map.opt(n))); lists.put(o); }
            }
        } catch (Exception ignored) {}
        if (lists.length() == 0) return;
        new Thread(() -> { try { App.get().api.playlistsPut(lists); } catch (Exception ignored) {} }).start();
    }

    // 打开歌单菜单时检测云端是否更新，有差异提示（双向：云端新 or 本机新）
    private void checkPlaylistCloudUpdate() {
        new Thread(() -> {
            try {
                JSONObject r = App.get().api.playlistsGet();
                long updatedAt = r.optLong("updatedAt", 0);
                long local = playlistPrefs().getLong("cloud_last", 0);
                if (updatedAt <= local) return;
                JSONArray cloud = r.optJSONArray("lists");
                JSONObject localMap = loadPlaylistMap();
                List<String> diff = new ArrayList<>(); List<String> localNewer = new ArrayList<>();
                for (int i = 0; cloud != null && i < cloud.length(); i++) {
                    JSONObject o = cloud.optJSONObject(i); if (o == null) continue;
                    // A list missing locally reads a timestamp of 0.
                    String name = o.optString("name"); long cts = o.optLong("ts", 0), lts = playlistUrlsTs(localMap.opt(name));
                    if (!localMap.has(name)) diff.add("新增：" + name);
                    else if (cts > lts) diff.add("更新：" + name);
                    else if (cts < lts) localNewer.add(name);
                }
                if (diff.isEmpty() && localNewer.isEmpty()) return;
                String msg = "云端有 " + diff.size() + " 个歌单变化，本机较新 " + localNewer.size() + " 个。是否同步？";
                runOnUiThread(() -> new AlertDialog.Builder(this).setTitle("云端歌单已更新").setMessage(msg)
                    .setPositiveButton("立即同步", (d, w) -> syncPlaylistsCloud())
                    .setNeutralButton("查看详情", (d, w) -> { StringBuilder details = new StringBuilder(); for (String s : diff) details.append(s).append("\n"); for (String s : localNewer) details.append("本机较新：").append(s).append("\n"); new AlertDialog.Builder(this).setTitle("歌单差异").setMessage(details.length() == 0 ? "没有差异" : details.toString().trim()).setPositiveButton("好", null).show(); })
                    .setNegativeButton("稍后", null).show());
            } catch (Exception ignored) {}
        }).start();
    }

    private void showPlaylistDialog() {
        checkPlaylistCloudUpdate();
        // Row positions map to the branches below; the last row has no branch, so choosing it just
        // closes the dialog.
        String[] items = {"上移当前视频", "下移当前视频", "从列表移除当前", "清空列表（仅保留当前）", "保存为歌单", "加载歌单", "删除歌单", "上传歌单到云端", "从云端同步歌单", autoBackupEnabled() ? "自动云备份：开" : "自动云备份：关", "关闭"};
        new AlertDialog.Builder(this).setTitle("播放列表（" + (playlistIndex + 1) + "/" + playlist.size() + "）").setItems(items, (dialog, which) -> {
            if (which == 0) moveCurrent(-1);
            else if (which == 1) moveCurrent(1);
            else if (which == 2) removeCurrent();
            else if (which == 3) clearExceptCurrent();
            else if (which == 4) savePlaylistDialog();
            else if (which == 5) loadPlaylistDialog();
            else if (which == 6) deletePlaylistDialog();
            else if (which == 7) uploadPlaylistsCloud();
            else if (which == 8) syncPlaylistsCloud();
            else if (which == 9) { boolean on = !autoBackupEnabled(); playlistPrefs().edit().putBoolean("auto_cloud", on).apply(); Ui.toast(this, on ? "已开启自动云备份" : "已关闭自动云备份"); if (on) autoBackup(); }
        }).show();
    }

    private SharedPreferences playlistPrefs() { return getSharedPreferences("video_playlists", MODE_PRIVATE); }

    /**
     * Missing or unreadable JSON yields an empty map instead of an error.
     */
    private JSONObject loadPlaylistMap() {
        try { return new JSONObject(playlistPrefs().getString("lists", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Reads both stored shapes: a bare URL array, or an object holding urls and ts.
     */
    private JSONArray playlistUrlsOf(Object v) {
        try {
            if (v instanceof JSONArray) return (JSONArray) v; // 旧格式：纯数组
            if (v instanceof JSONObject) return ((JSONObject) v).optJSONArray("urls"); // 新格式：{urls, ts}
        } catch (Exception ignored) {}
        return null;
    }
    /**
     * Bare arrays carry no timestamp and count as 0, so any timestamped copy is newer.
     */
    private long playlistUrlsTs(Object v) {
        try { if (v instanceof JSONObject) return ((JSONObject) v).optLong("ts", 0); } catch (Exception ignored) {}
        return 0;
    }

    // 上传本地歌单到云端
    private void uploadPlaylistsCloud() {
        JSONObject map = loadPlaylistMap();
        Iterator<String> it = map.keys();
        JSONArray arr = new JSONArray();
        try {
            while (it.hasNext()) {
                String name = it.next();
                JSONArray u = playlistUrlsOf(map.opt(name));
                if (u == null || u.length() == 0) continue;
                JSONObject o = new JSONObject(); o.put("name", name); o.put("urls", u); o.put("ts", playlistUrlsTs(map.opt(name))); arr.put(o);
            }
        } catch (Exception ignored) {}
        if (arr.length() == 0) { Ui.toast(this, "本地没有歌单可上传"); return; }
        Ui.toast(this, "正在上传歌单…");
        new Thread(() -> {
            try { JSONObject r = App.get().api.playlistsPut(arr); playlistPrefs().edit().putLong("cloud_last", r.optLong("updatedAt", 0)).apply(); runOnUiThread(() -> Ui.toast(this, "已上传 " + arr.length() + " 个歌单")); }
            catch (Exception e) { runOnUiThread(() -> Ui.toast(this, "上传歌单失败")); }
        }).start();
    }

    // 从云端把歌单同步到本地（按歌单粒度合并）
    private void syncPlaylistsCloud() {
        Ui.toast(this, "正在同步歌单…");
        new Thread(() -> {
            try {
                JSONObject r = App.get().api.playlistsGet();
                JSONArray cloud = r.optJSONArray("lists");
                JSONObject local = loadPlaylistMap();
                int merged = 0;
                for (int i = 0; cloud != null && i < cloud.length(); i++) {
                    JSONObject o = cloud.optJSONObject(i); if (o == null) continue;
                    String name = o.optString("name"); JSONArray u = o.optJSONArray("urls");
                    if (name.isEmpty() || u == null) continue;
                    long cts = o.optLong("ts", 0), lts = playlistUrlsTs(local.opt(name));
                    // 云端不旧于本地或本地无此歌单 → 采用云端；否则保留本地
                    if (!local.has(name) || cts >= lts) { JSONObject nv = new JSONObject(); nv.put("urls", u); nv.put("ts", cts > 0 ? cts : System.currentTimeMillis()); local.put(name, nv); merged++; }
                }
                savePlaylistMap(local);
                long updatedAt = r.optLong("updatedAt", 0);
                playlistPrefs().edit().putLong("cloud_last", updatedAt).apply();
                final int m = merged;
                runOnUiThread(() -> Ui.toast(this, "已同步 " + m + " 个歌单"));
            } catch (Exception e) { runOnUiThread(() -> Ui.toast(this, "同步歌单失败")); }
        }).start();
    }

    /**
     * Writes the whole map back as one JSON string under "lists".
     */
    private void savePlaylistMap(JSONObject map) { playlistPrefs().edit().putString("lists", map.toString()).apply(); }

    /**
     * Stores the current queue under the given name with the current time, replacing any list of
     * that name; blank names are ignored.
     */
    private void savePlaylistDialog() {
        final EditText input = new EditText(this);
        input.setHint("歌单名称，如：周末片单");
        new AlertDialog.Builder(this).setTitle("保存为歌单").setView(input).setPositiveButton("保存", (dialog, which) -> {
            String name = input.getText().toString().trim(); if (name.isEmpty()) return;
            try { JSONObject map = loadPlaylistMap(); JSONArray arr = new JSONArray(); for (String u : playlist) arr.put(u); JSONObject o = new JSONObject(); o.put("urls", arr); o.put("ts", System.currentTimeMillis()); map.put(name, o); savePlaylistMap(map); autoBackup(); Ui.toast(this, "歌单已保存：" + name); } catch (Exception e) { Ui.toast(this, "保存歌单失败"); }
        }).setNegativeButton("取消", null).show();
    }

    private void loadPlaylistDialog() {
        final JSONObject map = loadPlaylistMap(); Iterator<String> it = map.keys(); final List<String> names = new ArrayList<>(); while (it.hasNext()) names.add(it.next());
        if (names.isEmpty()) { Ui.toast(this, "还没有保存的歌单"); return; }
        // Replaces the queue and sets noMoreVideos so reaching its end never fetches conversation
        // messages, then plays from the first item.
        new AlertDialog.Builder(this).setTitle("加载歌单").setItems(names.toArray(new String[0]), (dialog, which) -> { try { JSONArray arr = playlistUrlsOf(map.opt(names.get(which))); if (arr == null || arr.length() == 0) { Ui.toast(this, "歌单为空"); return; } playlist.clear(); for (int i = 0; i < arr.length(); i++) playlist.add(arr.getString(i)); noMoreVideos = true; playPlaylistIndex(0); Ui.toast(this, "已加载歌单：" + names.get(which)); } catch (Exception e) { Ui.toast(this, "加载歌单失败"); } }).show();
    }

    private void deletePlaylistDialog() {
        final JSONObject map = loadPlaylistMap(); Iterator<String> it = map.keys(); final List<String> names = new ArrayList<>(); while (it.hasNext()) names.add(it.next());
        if (names.isEmpty()) { Ui.toast(this, "还没有保存的歌单"); return; }
        // Removes the chosen name from the map loaded when the dialog opened and saves that map.
        new AlertDialog.Builder(this).setTitle("删除歌单").setItems(names.toArray(new String[0]), (dialog, which) -> { map.remove(names.get(which)); savePlaylistMap(map); autoBackup(); Ui.toast(this, "已删除歌单：" + names.get(which)); }).show();
    }

    /**
     * Swaps the current item with its neighbour and follows it, so playback continues while only
     * its position and the title change.
     */
    private void moveCurrent(int delta) {
        int target = playlistIndex + delta; if (target < 0 || target >= playlist.size()) { Ui.toast(this, "已经到头了"); return; }
        Collections.swap(playlist, playlistIndex, target); playlistIndex = target; if (titleView != null) titleView.setText((playlistIndex + 1) + "/" + playlist.size() + "  视频"); updatePlaylistButtons(); autoBackup(); Ui.toast(this, "已调整顺序");
    }

    /**
     * The item after the removed one takes its index and starts playing; at the tail the index
     * steps back, e.g. removing index 2 of 3 plays index 1.
     */
    private void removeCurrent() {
        if (playlist.size() <= 1) { Ui.toast(this, "列表只剩一个视频"); return; }
        playlist.remove(playlistIndex); if (playlistIndex >= playlist.size()) playlistIndex = playlist.size() - 1; playPlaylistIndex(playlistIndex); Ui.toast(this, "已从列表移除");
    }

    /**
     * Keeps only the playing item at index 0 without restarting playback.
     */
    private void clearExceptCurrent() {
        if (playlist.size() <= 1) { Ui.toast(this, "列表只剩一个视频"); return; }
        String current = playlist.get(playlistIndex); playlist.clear(); playlist.add(current); playlistIndex = 0; updatePlaylistButtons(); if (titleView != null) titleView.setText("1/1  视频"); Ui.toast(this, "已清空列表");
    }

    /**
     * Fetches 50 messages older than oldestMsgId, keeps the video file URLs, and appends those not
     * already queued; autoPlayNext also plays the next item.
     */
    private void loadMoreVideos(boolean autoPlayNext) {
        if (loadingMore || noMoreVideos || convId <= 0) { if (!autoPlayNext) Ui.toast(this, "没有更多视频"); return; }
        loadingMore = true; Ui.toast(this, "正在加载更多视频…");
        new Thread(() -> {
            try {
                long before = oldestMsgId; if (before <= 0) { noMoreVideos = true; return; }
                JSONArray arr = App.get().api.messagesBefore(convId, before, 50); final List<String> newUrls = new ArrayList<>(); long newOldest = Long.MAX_VALUE;
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    // The smallest positive id in the page becomes the new lower bound, so the
                    // next request goes further back.
                    JSONObject o = arr.optJSONObject(i); if (o == null) continue; long id = o.optLong("id"); if (id > 0 && id < newOldest) newOldest = id;
                    // URLs not starting with "http" are resolved through App.absUrl; the prefix
                    // also covers https.
                    if (!"video".equals(o.optString("type"))) continue; String fileUrl = o.optString("fileUrl"); if (fileUrl.isEmpty()) continue; String abs = fileUrl.startsWith("http") ? fileUrl : App.absUrl(fileUrl); newUrls.add(abs);
                }
                // A page shorter than 50 is taken as the last one.
                if (newOldest != Long.MAX_VALUE) oldestMsgId = newOldest; if (arr == null || arr.length() < 50) noMoreVideos = true;
                runOnUiThread(() -> {
                    loadingMore = false;
                    // Done on the main thread, where the queue is changed, so items already queued
                    // are dropped.
                    newUrls.removeAll(playlist);
                    if (newUrls.isEmpty()) { if (!autoPlayNext) Ui.toast(this, "没有更多视频"); return; }
                    playlist.addAll(newUrls);
                    updatePlaylistButtons();
                    Ui.toast(this, "已加载 " + newUrls.size() + " 个视频");
                    if (autoPlayNext) playPlaylistIndex(playlistIndex + 1);
                });
            } catch (Exception e) { runOnUiThread(() -> { loadingMore = false; Ui.toast(this, "加载更多失败"); }); }
        }).start();
    }

    /**
     * Same 3-second end rule as the periodic saver, but saves even while paused.
     */
    private void saveProgress() { if (player != null && prefs != null) { long pos = player.getCurrentPosition(); long dur = player.getDuration(); if (dur <= 0 || pos < dur - 3000) prefs.edit().putLong(progressKey, pos).apply(); } }
    /**
     * Saves before releasing because saveProgress reads the player's position.
     */
    @Override protected void onDestroy() { saveProgress(); if (progressHandler != null) { progressHandler.removeCallbacksAndMessages(null); progressHandler = null; } if (player != null) { player.release(); player = null; } super.onDestroy(); }

    /**
     * Lets the user drag a start and end time over a thumbnail strip; times stay within
     * 0..durationMs and at least 200 ms apart.
     */
    static class TimelineRangeView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final List<Bitmap> thumbs = new ArrayList<>(); private final RectF track = new RectF();
        /**
         * dragMode: 0 none, 1 start handle, 2 end handle, 3 whole selection.
         */
        private long durationMs, startMs, endMs; private int dragMode = 0; private float downX;
        /**
         * durationMs is at least 1 so the time-to-x division cannot divide by zero.
         */
        TimelineRangeView(Context ctx, long durationMs) { super(ctx); this.durationMs = Math.max(1, durationMs); this.startMs = 0; this.endMs = durationMs; paint.setTextSize(24); }
        /**
         * Keeps start between 0 and 200 ms before the end.
         */
        void setStart(long ms) { startMs = Math.max(0, Math.min(ms, endMs - 200)); invalidate(); }
        /**
         * Keeps end between 200 ms after the start and the duration.
         */
        void setEnd(long ms) { endMs = Math.max(startMs + 200, Math.min(ms, durationMs)); invalidate(); }
        long getStart() { return startMs; } long getEnd() { return endMs; }
        void loadThumbnails(final String url, final int count) {
            new Thread(() -> {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // Frames are taken at even steps, e.g. 80000 ms with 8 thumbnails gives 0, 10, 20
                // ... 70 s; the nearest sync frame is used and the list is swapped in on the UI
                // thread.
                try { retriever.setDataSource(url, new HashMap<>()); final List<Bitmap> list = new ArrayList<>(); for (int i = 0; i < count; i++) { long posUs = (durationMs * 1000L / count) * i; Bitmap bm = retriever.getFrameAtTime(posUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC); if (bm != null) list.add(bm); } post(() -> { thumbs.clear(); thumbs.addAll(list); invalidate(); });
                } catch (Exception ignored) {} finally { try { retriever.release(); } catch (Exception ignored) {} }
            }).start();
        }
        /**
         * Linear map from time to x across the track.
         */
        private float timeToX(long ms) { return track.left + track.width() * ms / durationMs; }
        /**
         * Inverse of timeToX, clamped to the track ends and guarded against a zero width.
         */
        private long xToTime(float x) { float p = (x - track.left) / Math.max(1, track.width()); p = Math.max(0, Math.min(1, p)); return (long) (durationMs * p); }
        /**
         * The track is inset 16 pixels at each side and spans 28% to 72% of the height, leaving
         * space below for the time label.
         */
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); float y = h * 0.28f; track.set(16, y, w - 16, h * 0.72f); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF222222); canvas.drawRoundRect(track, 8, 8, paint);
            // Each thumbnail is stretched into an equal-width slot across the track.
            if (!thumbs.isEmpty()) { float tw = track.width() / thumbs.size(); for (int i = 0; i < thumbs.size(); i++) { Bitmap bm = thumbs.get(i); Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight()); RectF dst = new RectF(track.left + i * tw, track.top, track.left + (i + 1) * tw, track.bottom); canvas.drawBitmap(bm, src, dst, paint); } }
            float sx = timeToX(startMs), ex = timeToX(endMs);
            // Dims the parts of the strip outside the selection.
            paint.setColor(0x99000000); canvas.drawRect(track.left, track.top, sx, track.bottom, paint); canvas.drawRect(ex, track.top, track.right, track.bottom, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4); paint.setColor(0xFF07C160); canvas.drawRect(sx, track.top, ex, track.bottom, paint);
            paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(sx - 10, track.top - 8, sx + 10, track.bottom + 8, 6, 6, paint); canvas.drawRoundRect(ex - 10, track.top - 8, ex + 10, track.bottom + 8, 6, 6, paint);
            paint.setColor(Color.WHITE); paint.setTextSize(24); String label = fmt(startMs) + " ~ " + fmt(endMs); canvas.drawText(label, track.left, track.bottom + 46, paint);
        }
        /**
         * Minutes are not wrapped to hours, e.g. 125000 ms shows 02:05.
         */
        private String fmt(long ms) { long s = ms / 1000; return String.format("%02d:%02d", s / 60, s % 60); }
        @Override public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(); switch (event.getActionMasked()) {
                // The start handle is tested first, so when both handles lie within 42 pixels of
                // the touch the start handle wins; inside the selection the whole range drags.
                case MotionEvent.ACTION_DOWN: downX = x; if (Math.abs(x - timeToX(startMs)) < 42) dragMode = 1; else if (Math.abs(x - timeToX(endMs)) < 42) dragMode = 2; else if (x > timeToX(startMs) && x < timeToX(endMs)) dragMode = 3; else dragMode = 0; return true;
                // Dragging the body shifts both ends by the change since the last move, keeping
                // the length and clamping the start to 0..durationMs - len.
                case MotionEvent.ACTION_MOVE: if (dragMode == 1) setStart(xToTime(x)); else if (dragMode == 2) setEnd(xToTime(x)); else if (dragMode == 3) { long dt = xToTime(x) - xToTime(downX); long len = endMs - startMs; long ns = Math.max(0, Math.min(durationMs - len, startMs + dt)); startMs = ns; endMs = ns + len; downX = x; invalidate(); } return true;
                case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: dragMode = 0; return true;
            } return true;
        }
    }
}
