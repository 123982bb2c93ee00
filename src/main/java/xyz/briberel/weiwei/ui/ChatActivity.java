/*
 * Runs one conversation screen. It loads the latest messages through the async API and appends
 * messages pushed over the websocket for the same conversation. It sends text, images, files,
 * voice recordings and red packets, and appends each message the server returns to the adapter on
 * success. Each network call goes through app.api.async with an Api.Cb whose ok or fail handler
 * updates the adapter or shows a toast. The adapter calls back into this activity for long presses
 * and for taps on images, voice, files, video, links, locations, cards and packets. onDestroy
 * removes the websocket listener that onCreate registers, and also releases the recorder and the
 * shared player.
 */
package xyz.briberel.weiwei.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.briberel.weiwei.Api;
import xyz.briberel.weiwei.App;
import xyz.briberel.weiwei.CallActivity;
import xyz.briberel.weiwei.R;
import xyz.briberel.weiwei.Ws;
import xyz.briberel.weiwei.adapter.MessageAdapter;
import xyz.briberel.weiwei.model.Conv;
import xyz.briberel.weiwei.model.Message;
import xyz.briberel.weiwei.util.Ui;

/**
 * 聊天页：
 * 文本 / 图片 / 语音 / 文件 / 红包 收发；长按消息(复制/撤回/删除)；
 * 图片点击放大；语音播放；文件用系统打开；音视频通话入口。
 */
public class ChatActivity extends Activity implements MessageAdapter.Listener {
    /**
     * Intent extra keys read in onCreate; onCardClick uses the same keys when it opens another
     * chat screen.
     */
    public static final String EXTRA_CONV_ID = "convId";
    public static final String EXTRA_PEER_ID = "peerId";
    public static final String EXTRA_PEER_NAME = "peerName";
    public static final String EXTRA_IS_GROUP = "isGroup";
    public static final String EXTRA_TITLE = "title";

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to route results back
     * to the image, file and microphone flows.
     */
    private static final int REQ_IMAGE = 3001;
    private static final int REQ_FILE = 3002;
    private static final int REQ_RECORD_PERM = 3003;

    private final App app = App.get();
    /**
     * Zero when the launching intent carries no conversation id; it filters incoming websocket
     * messages and is the target of every send.
     */
    private long convId;
    /**
     * A value of zero or less hides both call buttons and makes startCall refuse, so a call can
     * only start when a peer id was passed.
     */
    private long peerId;
    private boolean isGroup;
    private RecyclerView msgList;
    private MessageAdapter adapter;
    private EditText input;
    private String title;

    // 录音相关
    private MediaRecorder recorder;
    /**
     * startRecording sets this and stopRecording uploads it only if the file still exists;
     * voiceStart is the wall-clock start used to compute the duration.
     */
    private File voiceFile;
    private long voiceStart;
    /**
     * Switches the voice button between start and stop; it becomes true only after the recorder
     * has actually started.
     */
    private boolean recording;
    private Button voiceButton;

    // 语音播放
    private static MediaPlayer player;

    /**
     * Receives every websocket event but appends only those with op "msg" whose message belongs to
     * this conversation. The mine flag is set by comparing the sender with the logged-in uid, and
     * the list then scrolls to the end.
     */
    private final Ws.Listener wsListener = event -> {
        if (!"msg".equals(event.optString("op"))) return;
        JSONObject m = event.optJSONObject("msg");
        if (m == null) return;
        Message msg = Message.from(m);
        if (msg.convId != convId) return;
        msg.mine = msg.fromId == app.session.uid();
        adapter.append(msg);
        scrollBottom();
    };

    /**
     * Reads the launch extras and wires the header, toolbar and call buttons. It then registers
     * the websocket listener and starts the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        convId = getIntent().getLongExtra(EXTRA_CONV_ID, 0L);
        peerId = getIntent().getLongExtra(EXTRA_PEER_ID, 0L);
        isGroup = getIntent().getBooleanExtra(EXTRA_IS_GROUP, false);
        title = getIntent().getStringExtra(EXTRA_TITLE);
        // The title falls back from EXTRA_TITLE to EXTRA_PEER_NAME when missing or empty, and
        // finally to an empty string, so neither setText nor the call intent receives null.
        if (title == null || title.isEmpty()) {
            title = getIntent().getStringExtra(EXTRA_PEER_NAME);
        }
        if (title == null) title = "";

        TextView titleView = findViewById(R.id.title);
        titleView.setText(title);
        // Only group chats make the title tappable; a tap opens the group info screen for this
        // conversation id.
        if (isGroup) {
            titleView.setOnClickListener(v -> {
                Intent gi = new Intent(this, GroupInfoActivity.class);
                gi.putExtra("convId", convId);
                startActivity(gi);
            });
        }
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        msgList = findViewById(R.id.msg_list);
        input = findViewById(R.id.input);
        adapter = new MessageAdapter(app.session.uid(), this);
        adapter.setGroup(isGroup);
        msgList.setLayoutManager(new LinearLayoutManager(this));
        msgList.setAdapter(adapter);

        findViewById(R.id.btn_send).setOnClickListener(v -> sendText());

        // 工具条样式
        int[] bids = {R.id.btn_image, R.id.btn_file, R.id.btn_redpacket, R.id.btn_voice};
        // The four toolbar buttons all get the same pill background, dark grey text, mixed case
        // and 13 sp text size.
        for (int id : bids) {
            Button b = findViewById(id);
            b.setBackgroundResource(R.drawable.bg_pill);
            b.setTextColor(0xFF333333);
            b.setAllCaps(false);
            b.setTextSize(13);
        }
        findViewById(R.id.btn_image).setOnClickListener(v -> pickImage());
        findViewById(R.id.btn_file).setOnClickListener(v -> pickFile());
        voiceButton = findViewById(R.id.btn_voice);
        voiceButton.setOnClickListener(v -> toggleRecording());
        findViewById(R.id.btn_redpacket).setOnClickListener(v -> redPacketDialog());

        ImageButton audioBtn = findViewById(R.id.btn_audio_call);
        ImageButton videoBtn = findViewById(R.id.btn_video_call);
        if (peerId <= 0) {
            audioBtn.setVisibility(View.GONE);
            videoBtn.setVisibility(View.GONE);
        } else {
            audioBtn.setOnClickListener(v -> startCall("audio"));
            videoBtn.setOnClickListener(v -> startCall("video"));
        }

        app.ws.addListener(wsListener);
        loadMessages();
    }

    /**
     * Fetches up to 50 messages on the worker of app.api.async, skipping entries that are not JSON
     * objects and treating a null array as empty. ok replaces the adapter contents through submit
     * and scrolls to the end. A successful recall also calls this to refresh the whole list.
     */
    private void loadMessages() {
        app.api.async(() -> {
            JSONArray arr = app.api.messages(convId, 50);
            List<Message> list = new ArrayList<>();
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Message m = Message.from(o);
                m.mine = m.fromId == app.session.uid();
                list.add(m);
            }
            return list;
        }, new Api.Cb<List<Message>>() {
            @Override public void ok(List<Message> v) { adapter.submit(v); scrollBottom(); }
            @Override public void fail(String msg) { Ui.toast(ChatActivity.this, msg); }
        });
    }

    /**
     * Whitespace-only input is ignored. The box is cleared before the request so the user can keep
     * typing, and on failure the trimmed text is put back, replacing anything typed meanwhile. The
     * sent message comes from the server response, so it appears only after the request succeeds.
     */
    private void sendText() {
        final String text = input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;
        input.setText("");
        app.api.async(() -> {
            JSONObject m = app.api.sendMessage(convId, "text", text, null);
            Message msg = Message.from(m);
            msg.mine = true;
            return msg;
        }, new Api.Cb<Message>() {
            @Override public void ok(Message m) { adapter.append(m); scrollBottom(); }
            @Override public void fail(String msg) { input.setText(text); Ui.toast(ChatActivity.this, msg); }
        });
    }

    // ================= 图片 / 文件 =================
    private void pickImage() {
        // Both pickers use ACTION_GET_CONTENT with CATEGORY_OPENABLE so the returned uri can be
        // opened as a stream in copyToCache. When no app handles the intent,
        // startActivityForResult throws and a toast is shown instead.
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("image/*");
        it.addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(it, REQ_IMAGE); }
        catch (Exception e) { Ui.toast(this, "没有可用的图片选择器"); }
    }

    private void pickFile() {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("*/*");
        it.addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(it, REQ_FILE); }
        catch (Exception e) { Ui.toast(this, "没有可用的文件选择器"); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (req == REQ_IMAGE) sendUriAsMedia(uri, "image", "image/*");
        else if (req == REQ_FILE) sendUriAsMedia(uri, "file", null);
    }

    /**
     * Runs wholly on the async worker: it copies the content into the cache, uploads it, and
     * builds the message extra from the upload response's id, name, size and mime. For images it
     * decodes only the bounds of the cached copy, so width and height are recorded without loading
     * pixels. Image messages carry the body [图片] and files carry an empty body.
     */
    private void sendUriAsMedia(Uri uri, String type, String forcedMime) {
        final String mime0 = forcedMime != null ? forcedMime : getContentResolver().getType(uri);
        // If the resolver cannot report a mime, application/octet-stream is used.
        final String mime = mime0 != null ? mime0 : "application/octet-stream";
        app.api.async(() -> {
            File cache = copyToCache(uri, mime);
            JSONObject up = app.api.upload(cache, mime);
            JSONObject extra = new JSONObject();
            extra.put("fileId", up.optString("id"));
            extra.put("name", up.optString("name"));
            extra.put("size", up.optLong("size"));
            extra.put("mime", up.optString("mime"));
            if ("image".equals(type)) {
                android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeFile(cache.getAbsolutePath(), o);
                extra.put("width", o.outWidth);
                extra.put("height", o.outHeight);
            }
            JSONObject m = app.api.sendMessage(convId, type, "image".equals(type) ? "[图片]" : "", extra);
            Message msg = Message.from(m);
            msg.mine = true;
            return msg;
        }, new Api.Cb<Message>() {
            @Override public void ok(Message m) { adapter.append(m); scrollBottom(); }
            @Override public void fail(String msg) { Ui.toast(ChatActivity.this, msg); }
        });
    }

    /**
     * Names the cached copy with the current millis plus the display name's extension; for example
     * report.final.pdf gives .pdf through lastIndexOf, and a name without a dot gives no
     * extension. A failed name query is ignored and the name stays "file". The copy runs in 8 KB
     * chunks and throws if the resolver returns no stream.
     */
    private File copyToCache(Uri uri, String mime) throws Exception {
        String name = "file";
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) name = c.getString(idx);
            }
        } catch (Exception ignored) {}
        String ext = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0) ext = name.substring(dot);
        File dir = new File(getCacheDir(), "upload");
        if (!dir.exists()) dir.mkdirs();
        File out = new File(dir, System.currentTimeMillis() + ext);
        try (InputStream in = getContentResolver().openInputStream(uri);
             FileOutputStream fos = new FileOutputStream(out)) {
            if (in == null) throw new Exception("读取文件失败");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
        }
        return out;
    }

    // ================= 语音录制 =================
    private void toggleRecording() {
        // Starting needs RECORD_AUDIO. Without it the permission is requested, and recording
        // begins later from onRequestPermissionsResult, only if the first result is granted.
        if (recording) {
            stopRecording();
        } else {
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_RECORD_PERM);
                return;
            }
            startRecording();
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == REQ_RECORD_PERM) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startRecording();
            else Ui.toast(this, "需要麦克风权限才能发语音");
        }
    }

    /**
     * Records AAC in an MPEG-4 container to a fresh voice_<millis>.m4a in the same upload cache
     * folder. The setters follow MediaRecorder's required order: source, output format, encoder,
     * output file, then prepare and start. Any failure resets the flag and the button and releases
     * the partly built recorder.
     */
    private void startRecording() {
        try {
            File dir = new File(getCacheDir(), "upload");
            if (!dir.exists()) dir.mkdirs();
            voiceFile = new File(dir, "voice_" + System.currentTimeMillis() + ".m4a");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            voiceStart = System.currentTimeMillis();
            recording = true;
            voiceButton.setText("停止录音");
            Ui.toast(this, "录音中，再次点击结束");
        } catch (Exception e) {
            recording = false;
            voiceButton.setText("语音");
            Ui.toast(this, "录音失败：" + e.getMessage());
            releaseRecorder();
        }
    }

    /**
     * The duration is whole elapsed seconds, truncated and clamped to at least 1: 2,700 ms gives
     * 2, and 400 ms gives 0, which is raised to 1. A failing stop is ignored and the recorder is
     * still released. The file is then uploaded as audio/mp4 and sent as a voice message with the
     * duration in its extra.
     */
    private void stopRecording() {
        int seconds = (int) ((System.currentTimeMillis() - voiceStart) / 1000);
        if (seconds < 1) seconds = 1;
        final int duration = seconds;
        try { recorder.stop(); } catch (Exception ignored) {}
        releaseRecorder();
        recording = false;
        voiceButton.setText("语音");
        final File file = voiceFile;
        if (file == null || !file.exists()) return;
        app.api.async(() -> {
            JSONObject up = app.api.upload(file, "audio/mp4");
            JSONObject extra = new JSONObject();
            extra.put("fileId", up.optString("id"));
            extra.put("name", up.optString("name"));
            extra.put("size", up.optLong("size"));
            extra.put("mime", up.optString("mime"));
            extra.put("duration", duration);
            JSONObject m = app.api.sendMessage(convId, "voice", "", extra);
            Message msg = Message.from(m);
            msg.mine = true;
            return msg;
        }, new Api.Cb<Message>() {
            @Override public void ok(Message m) { adapter.append(m); scrollBottom(); }
            @Override public void fail(String msg) { Ui.toast(ChatActivity.this, msg); }
        });
    }

    /**
     * Accepts a null recorder and swallows exceptions from release, and it always nulls the field,
     * so both onDestroy and the recording failure path can call it.
     */
    private void releaseRecorder() {
        try { if (recorder != null) recorder.release(); } catch (Exception ignored) {}
        recorder = null;
    }

    // ================= 长按操作 =================
    @Override public void onLongPress(Message message) {
        // items and actions are parallel lists, so the dialog position maps to an action code: 1
        // copy, 2 recall, 3 delete. Copy appears for non-recalled text messages (a null type
        // counts as text), recall for the user's own non-recalled messages, and delete always. For
        // someone else's recalled message the only entry is delete at position 0, which maps to 3.
        List<String> items = new ArrayList<>();
        List<Integer> actions = new ArrayList<>();
        if (!message.recalled && (message.type == null || "text".equals(message.type))) {
            items.add("复制"); actions.add(1);
        }
        if (message.mine && !message.recalled) { items.add("撤回"); actions.add(2); }
        items.add("删除"); actions.add(3);
        new AlertDialog.Builder(this)
                .setTitle("消息操作")
                .setItems(items.toArray(new String[0]), (d, which) -> handleAction(actions.get(which), message))
                .show();
    }

    /**
     * Copy puts the message body on the clipboard. Recall reloads the whole list on success, so
     * the recalled state comes from the server. Delete only removes the id from the adapter
     * locally, after the server call succeeds.
     */
    private void handleAction(int action, Message message) {
        if (action == 1) {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("message", message.body));
                Ui.toast(this, "已复制");
            }
        } else if (action == 2) {
            app.api.async(() -> { app.api.recall(message.id); return Boolean.TRUE; },
                    new Api.Cb<Boolean>() {
                        @Override public void ok(Boolean v) { Ui.toast(ChatActivity.this, "已撤回"); loadMessages(); }
                        @Override public void fail(String msg) { Ui.toast(ChatActivity.this, msg); }
                    });
        } else if (action == 3) {
            app.api.async(() -> { app.api.deleteMessages(new long[]{message.id}); return Boolean.TRUE; },
                    new Api.Cb<Boolean>() {
                        @Override public void ok(Boolean v) { adapter.remove(message.id); }
                        @Override public void fail(String msg) { Ui.toast(ChatActivity.this, msg); }
                    });
        }
    }

    // ================= 点击 =================
    @Override public void onImageClick(Message message) {
        // Shows a fullscreen black dialog at once, then downloads and decodes the image on a plain
        // background thread with 10 s connect and 15 s read timeouts, posting the bitmap to the UI
        // thread. Download or decode failures are ignored, so the dialog stays black; tapping the
        // image view dismisses it.
        if (TextUtils.isEmpty(message.fileUrl)) return;
        ImageView iv = new ImageView(this);
        iv.setBackgroundColor(0xFF000000);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        AlertDialog dialog = new AlertDialog.Builder(this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setView(iv).create();
        iv.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        new Thread(() -> {
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                        new java.net.URL(App.absUrl(message.fileUrl)).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                try (InputStream in = conn.getInputStream()) {
                    android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeStream(in);
                    if (bmp != null) runOnUiThread(() -> iv.setImageBitmap(bmp));
                }
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * player is static, so one instance is shared by every ChatActivity, and starting a clip
     * releases whatever was playing before. Playback starts once prepareAsync finishes. On
     * completion the player releases itself and clears the field only if it is still the current
     * one, so a newer clip's player is left alone.
     */
    @Override public void onVoicePlay(Message message) {
        if (TextUtils.isEmpty(message.fileUrl)) return;
        try {
            if (player != null) { player.release(); player = null; }
            player = new MediaPlayer();
            player.setDataSource(App.absUrl(message.fileUrl));
            player.prepareAsync();
            player.setOnPreparedListener(mp -> { mp.start(); adapter.setPlayingVoice(message.id); Ui.toast(this, "播放中…"); });
            player.setOnCompletionListener(mp -> { mp.release(); if (player == mp) player = null; adapter.stopPlayingVoice(); });
        } catch (Exception e) {
            Ui.toast(this, "播放失败");
        }
    }

    /**
     * The packet id comes from the message extra; a null extra is parsed as an empty object, and a
     * missing or non-positive id stops with a toast.
     */
    @Override public void onPacketClick(Message message) {
        long packetId = 0;
        try {
            JSONObject extra = new JSONObject(message.extraJson == null ? "{}" : message.extraJson);
            packetId = extra.optLong("packetId");
        } catch (Exception ignored) {}
        if (packetId <= 0) { Ui.toast(this, "红包信息缺失"); return; }
        final long pid = packetId;
        app.api.async(() -> app.api.redPacket(pid), new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject data) {
                // The response may wrap the packet in a packet field or be the packet itself, and
                // both shapes are accepted.
                JSONObject p = data == null ? null : data.optJSONObject("packet");
                if (p == null) p = data;
                if (p == null) { Ui.toast(ChatActivity.this, "红包不存在"); return; }
                String greeting = p.optString("greeting", "恭喜发财");
                // Amounts are in fen and are shown in yuan with two decimals, so a remainFen of
                // 1250 displays as 12.50.
                long remain = p.optLong("remainFen", 0);
                // The sender is read from fromId, falling back to fromUserId; only packets sent by
                // other users get the grab button.
                boolean mine = p.optLong("fromId", p.optLong("fromUserId")) == app.session.uid();
                AlertDialog.Builder b = new AlertDialog.Builder(ChatActivity.this)
                        .setTitle("红包")
                        .setMessage(greeting + "\n剩余 " + String.format("%.2f", remain / 100.0) + " 元")
                        .setNegativeButton("关闭", null);
                if (!mine) {
                    b.setPositiveButton("领取", (dd, w) -> app.api.async(
                            () -> app.api.grabRedPacket(pid),
                            new Api.Cb<JSONObject>() {
                                @Override public void ok(JSONObject v) {
                                    long got = v == null ? 0 : v.optLong("amountFen");
                                    Ui.toast(ChatActivity.this, "领取成功：" + String.format("%.2f", got / 100.0) + " 元");
                                }
                                @Override public void fail(String msg) { Ui.toast(ChatActivity.this, msg); }
                            }));
                }
                b.show();
            }
            @Override public void fail(String msg) { Ui.toast(ChatActivity.this, msg); }
        });
    }

    // ================= 发红包 =================
    private void redPacketDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        EditText amount = new EditText(this);
        amount.setHint("总金额（元）");
        amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText count = new EditText(this);
        count.setHint("红包个数");
        count.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        EditText greeting = new EditText(this);
        greeting.setHint("祝福语（默认 恭喜发财）");
        box.addView(amount);
        box.addView(count);
        box.addView(greeting);
        new AlertDialog.Builder(this)
                .setTitle("发红包")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("发送", (d, w) -> {
                    // The yuan amount is converted to fen with Math.round, so an input of 8.88
                    // becomes 888 and any floating-point error is rounded away. Unparsable input
                    // stops with a toast, and so does a zero or negative amount or count. The
                    // greeting is sent trimmed and may be empty.
                    long fen;
                    int cnt;
                    try {
                        fen = Math.round(Double.parseDouble(amount.getText().toString().trim()) * 100);
                        cnt = Integer.parseInt(count.getText().toString().trim());
                    } catch (Exception e) {
                        Ui.toast(this, "金额或个数格式不正确");
                        return;
                    }
                    if (fen <= 0 || cnt <= 0) { Ui.toast(this, "金额和个数必须大于 0"); return; }
                    final String g = greeting.getText().toString().trim();
                    app.api.async(
                            () -> app.api.createRedPacket(convId, fen, cnt, g),
                            new Api.Cb<JSONObject>() {
                                @Override public void ok(JSONObject v) { Ui.toast(ChatActivity.this, "红包已发送"); }
                                @Override public void fail(String msg) { Ui.toast(ChatActivity.this, msg); }
                            });
                })
                .show();
    }

    // ================= 文件点击 =================
    @Override public void onFileClick(Message message) {
        // Opens the absolute file url with ACTION_VIEW so the system picks a handler; if no
        // handler exists, startActivity throws and a toast is shown.
        if (TextUtils.isEmpty(message.fileUrl)) return;
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(App.absUrl(message.fileUrl)));
            startActivity(it);
        } catch (Exception e) {
            Ui.toast(this, "无法打开文件");
        }
    }

    /**
     * Passes VideoPlayerActivity the absolute url, the file name, the conversation id, and this
     * message's id as oldestId.
     */
    @Override public void onVideoClick(Message message) {
        Intent it = new Intent(this, VideoPlayerActivity.class);
        it.putExtra("url", App.absUrl(message.fileUrl));
        it.putExtra("title", message.fileName);
        it.putExtra("convId", convId);
        it.putExtra("oldestId", message.id);
        startActivity(it);
    }

    /**
     * The link target is the url in the message extra, falling back to the message body.
     */
    @Override public void onLinkClick(Message message) {
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", extra(message).optString("url", message.body)));
    }

    /**
     * When the extra has lat, the query is "lat,lng"; otherwise it is the extra title or the body.
     * The query is encoded into a geo:0,0?q= uri for any map app.
     */
    @Override public void onLocationClick(Message message) {
        JSONObject e = extra(message);
        String q = e.has("lat") ? e.optDouble("lat") + "," + e.optDouble("lng") : e.optString("title", message.body);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(q))));
        } catch (Exception e2) {
            Ui.toast(this, "无法打开地图");
        }
    }

    /** 名片：打开该用户的单聊，同 MainActivity.openContact */
    @Override public void onCardClick(Message message) {
        long userId = extra(message).optLong("userId");
        app.api.async(() -> app.api.directConv(userId), new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject value) {
                Conv c = Conv.from(value);
                Intent it = new Intent(ChatActivity.this, ChatActivity.class);
                it.putExtra(EXTRA_CONV_ID, c.id);
                it.putExtra(EXTRA_TITLE, c.name.isEmpty() ? extra(message).optString("name", message.body) : c.name);
                it.putExtra(EXTRA_PEER_ID, c.peerId);
                it.putExtra(EXTRA_PEER_NAME, c.peerName);
                startActivity(it);
            }
            @Override public void fail(String msg) { Ui.toast(ChatActivity.this, msg); }
        });
    }

    /**
     * Returns an empty object when extraJson cannot be parsed, so the callers' opt lookups fall
     * back to their defaults.
     */
    private static JSONObject extra(Message m) {
        try { return new JSONObject(m.extraJson); } catch (Exception e) { return new JSONObject(); }
    }

    // ================= 通话 =================
    private void startCall(String kind) {
        // Repeats the peer check from onCreate. CallActivity starts as an outgoing call, with the
        // screen title passed as the peer name.
        if (peerId <= 0) { Ui.toast(this, "仅支持单聊发起通话"); return; }
        Intent it = new Intent(this, CallActivity.class);
        it.putExtra("incoming", false);
        it.putExtra("peerId", peerId);
        it.putExtra("peerName", title);
        it.putExtra("kind", kind);
        it.putExtra("convId", convId);
        startActivity(it);
    }

    /**
     * Posting the scroll defers it until the list has laid out the item just appended or
     * submitted. An empty list is skipped because position -1 is not valid.
     */
    private void scrollBottom() {
        if (adapter.getItemCount() > 0) {
            msgList.post(() -> msgList.scrollToPosition(adapter.getItemCount() - 1));
        }
    }

    /**
     * Also releases the shared static player, ending any clip it is playing. The websocket
     * listener is unregistered so events stop reaching this activity's adapter.
     */
    @Override protected void onDestroy() {
        releaseRecorder();
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        app.ws.removeListener(wsListener);
        super.onDestroy();
    }
}
