/*
 * Runs a group voice or video call screen. With at most five other members it keeps one WebRTC
 * connection per member, signalled over the app websocket with call:* messages addressed by "to".
 * With more members it joins one server-forwarded SFU connection over an SfuWs socket, and a
 * polled request, approve and kick flow decides who publishes. Incoming signals are posted to the
 * main looper and routed by sender uid into handleSignal, which updates the uid-keyed maps and
 * redraws the member list. finishCall is the single teardown: it notifies members, disposes
 * connections and media, restores audio and closes the page.
 */
package xyz.briberel.weiwei;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import xyz.briberel.weiwei.util.Ui;

/**
 * 群聊通话：成员不超过 {@link #MAX_PEERS} 人时按成员维护多条点对点连接，超过时改用服务端 SFU 单连接。
 *
 * 呼出时拉取群详情成员，逐个发 call:invite；对方同意后互发 call:offer/answer/ice，
 * 每条信令都带 to，经 ws 转发给指定成员。
 */
public class GroupCallActivity extends Activity implements Ws.Listener {

    /**
     * Intent extra keys: most are read in onCreate, while targetIds is read in startOutgoing,
     * where it narrows which members are invited.
     */
    public static final String EXTRA_CONV_ID = "convId";
    public static final String EXTRA_GROUP_NAME = "groupName";
    public static final String EXTRA_INCOMING = "incoming";
    public static final String EXTRA_CALLER_ID = "callerId";
    public static final String EXTRA_CALL_ID = "callId";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_TARGET_IDS = "targetIds";
    public static final String EXTRA_CALLER_NAME = "callerName";
    public static final String EXTRA_SFU = "sfu";

    /**
     * Upper bound for the mesh: more targets than this switch an outgoing call to SFU mode.
     * Together with the local tile it also sizes the fixed renderer array (5 + 1 = 6 tiles).
     */
    private static final int MAX_PEERS = 5;

    /** 当前的群通话页面。 */
    public static GroupCallActivity current;

    private final App app = App.get();
    /**
     * One connection per remote member uid in mesh mode, present from createPeer until that member
     * rejects or hangs up, or until finishCall clears the map. Its presence marks a member as
     * connecting in updateMembers and stops a second offer to the same member.
     */
    private final Map<Long, PeerConnection> peers = new HashMap<>();
    /**
     * Display names by uid; updateMembers lists exactly these entries, and in SFU mode each roster
     * message rebuilds the whole map.
     */
    private final Map<Long, String> names = new HashMap<>();
    /**
     * Call record id per invited member: in mesh mode each member has its own id from
     * createGroupCall, in SFU mode all share one. finishCall uses it to send hangups, including to
     * members who never connected.
     */
    private final Map<Long, Long> callIds = new HashMap<>();
    /**
     * Uids whose ICE state reached CONNECTED or COMPLETED in mesh mode, or who appear in an SFU
     * roster; its size drives the people count in the status line.
     */
    private final Set<Long> connected = new HashSet<>();
    /**
     * Main-looper handler: WebRTC observer changes and websocket signals are posted here so the
     * maps above are touched on the UI thread; it also schedules the mic poll.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * For a callee, groupCallId is the invite's call id; in SFU mode it is the shared id. callerId
     * is the inviter, used to send accept or reject and to match its hangup.
     */
    private long convId, groupCallId, callerId;
    /**
     * accepted stays false until the callee taps accept; finished makes finishCall run once and
     * makes onEvent drop signals after teardown.
     */
    private boolean incoming, video, accepted, finished;
    /**
     * Set from the intent for a callee, or by startSfuOutgoing for a caller; sendInvite then adds
     * it to each invite so callees join the room too.
     */
    private boolean sfu;
    private String groupName = "群通话";
    private List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    private PeerConnectionFactory factory;
    private EglBase eglBase;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    private VideoSource videoSource;
    private VideoTrack videoTrack;
    private VideoCapturer capturer;
    private SurfaceTextureHelper textureHelper;
    /**
     * Tile 0 shows the local camera or shared screen; tiles 1 to MAX_PEERS show remote members. In
     * SFU mode further tiles go into extraRenderers once these run out.
     */
    private final SurfaceViewRenderer[] renderers = new SurfaceViewRenderer[MAX_PEERS + 1];
    /**
     * Mesh tile slot per member, handed out when its connection is created: the first member gets
     * tile 1, the fifth gets tile 5.
     */
    private final Map<Long, Integer> rendererIndex = new HashMap<>();
    /**
     * Camera senders of the mesh connections, kept so screen sharing can swap their track without
     * renegotiating.
     */
    private final Map<Long, RtpSender> videoSenders = new HashMap<>();

    private boolean speakerOn;
    private boolean sharingScreen;
    private ScreenCapturerAndroid screenCapturer;
    private SurfaceTextureHelper screenHelper;
    private VideoSource screenSource;
    private VideoTrack screenTrack;
    /**
     * Request code that onActivityResult matches to recognise the screen-capture consent result.
     */
    private static final int REQ_GROUP_SCREEN = 9301;

    private TextView title, status, membersView;
    private Button muteBtn, hangupBtn, acceptBtn, rejectBtn;
    private View incomingRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        // Keeps the display on for the whole call, outgoing ones included.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_group_call);

        // A missing extra leaves convId, callerId and groupCallId at 0; an empty or missing group
        // name falls back to the default title.
        convId = getIntent().getLongExtra(EXTRA_CONV_ID, 0);
        groupName = getIntent().getStringExtra(EXTRA_GROUP_NAME);
        if (groupName == null || groupName.isEmpty()) groupName = "群通话";
        incoming = getIntent().getBooleanExtra(EXTRA_INCOMING, false);
        callerId = getIntent().getLongExtra(EXTRA_CALLER_ID, 0);
        groupCallId = getIntent().getLongExtra(EXTRA_CALL_ID, 0);
        // Any kind other than "video", including none, makes this an audio-only call, with no EGL
        // context, camera or initialised tiles.
        video = "video".equals(getIntent().getStringExtra(EXTRA_KIND));
        sfu = getIntent().getBooleanExtra(EXTRA_SFU, false);
        String callerName = getIntent().getStringExtra(EXTRA_CALLER_NAME);

        title = findViewById(R.id.gc_title);
        status = findViewById(R.id.gc_status);
        membersView = findViewById(R.id.gc_members);
        muteBtn = findViewById(R.id.gc_mute);
        hangupBtn = findViewById(R.id.gc_hangup);
        acceptBtn = findViewById(R.id.gc_accept);
        rejectBtn = findViewById(R.id.gc_reject);
        incomingRow = findViewById(R.id.gc_incoming);
        title.setText(groupName);

        renderers[0] = findViewById(R.id.gc_video_0);
        renderers[1] = findViewById(R.id.gc_video_1);
        renderers[2] = findViewById(R.id.gc_video_2);
        renderers[3] = findViewById(R.id.gc_video_3);
        renderers[4] = findViewById(R.id.gc_video_4);
        renderers[5] = findViewById(R.id.gc_video_5);
        // The grandparent of tile 0 becomes the container into which ensureSfuRenderer appends
        // rows of extra tiles; the cast requires it to be a LinearLayout.
        sfuGrid = (android.widget.LinearLayout) renderers[0].getParent().getParent();

        // Engine setup comes first because startOutgoing and acceptIncoming lead to createPeer or
        // startSfu, which need the factory, local tracks and ICE servers.
        initWebRtc();

        // Registered before ringing or inviting so that accept, offer and hangup messages arriving
        // early still reach onEvent.
        app.ws.addListener(this);
        app.callCenter.attachGroup(this);

        if (incoming) {
            // 来电：点亮屏幕并在锁屏上显示，响铃并振动。
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // On API 27 and later these calls do what the window flags above do on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
            CallRingtone.start(this);
            try {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (v != null) {
                    // Repeat index 0 loops the pattern until acceptIncoming or finishCall cancels
                    // the vibrator.
                    v.vibrate(new long[]{0, 800, 600, 800, 600}, 0);
                }
            } catch (Exception ignored) {
            }
            // The inviter is put in names so the list can show it as the inviter before any
            // connection exists.
            names.put(callerId, callerName == null ? "群成员" : callerName);
            status.setText((callerName == null ? "群成员" : callerName) + " 邀请你加入群通话");
            membersView.setText("等待接听…");
            incomingRow.setVisibility(View.VISIBLE);
            acceptBtn.setOnClickListener(v -> acceptIncoming());
            rejectBtn.setOnClickListener(v -> {
                // Rejecting notifies only the inviter, then tears the page down.
                send(callerId, groupCallId, "call:reject", null);
                finishCall();
            });
        } else {
            incomingRow.setVisibility(View.GONE);
            startOutgoing();
        }

        muteBtn.setOnClickListener(v -> toggleMute());
        Button cameraBtn = findViewById(R.id.gc_camera);
        Button flipBtn = findViewById(R.id.gc_flip);
        // Camera, flip and screen-share buttons are hidden for audio calls, where no video track
        // or capturer exists.
        cameraBtn.setVisibility(video ? View.VISIBLE : View.GONE);
        flipBtn.setVisibility(video ? View.VISIBLE : View.GONE);
        cameraBtn.setOnClickListener(v -> {
            if (videoTrack != null) {
                // Toggling the track's enabled flag turns camera output on or off without stopping
                // the capturer or changing any sender.
                boolean on = !videoTrack.enabled();
                videoTrack.setEnabled(on);
                cameraBtn.setText(on ? "摄像头" : "已关闭");
            }
        });
        flipBtn.setOnClickListener(v -> switchCamera());
        Button speakerBtn = findViewById(R.id.gc_speaker);
        Button screenBtn = findViewById(R.id.gc_screen);
        screenBtn.setVisibility(video ? View.VISIBLE : View.GONE);
        speakerBtn.setOnClickListener(v -> {
            // The label names the route a tap switches to, so while the speaker is on it offers
            // the earpiece.
            speakerOn = !speakerOn;
            updateAudioRoute();
            speakerBtn.setText(speakerOn ? "听筒" : "免提");
        });
        screenBtn.setOnClickListener(v -> startGroupScreenShare());

        hangupBtn.setOnClickListener(v -> finishCall());

        // Calls start on the loudspeaker; this also switches the audio mode to
        // MODE_IN_COMMUNICATION, which finishCall resets.
        speakerOn = true;
        updateAudioRoute();
        updateMembers();
    }

    private void initWebRtc() {
        try {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                    .builder(this).createInitializationOptions());
            // Video calls share one EGL context between the encoder, the decoder and every tile;
            // audio-only calls build a plain factory.
            if (video) {
                eglBase = EglBase.create();
                factory = PeerConnectionFactory.builder()
                        .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                        .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                        .createPeerConnectionFactory();
            } else {
                factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            }
            // A single audio track is created here and later added to every mesh connection and,
            // once approved, to the SFU connection, so muting it affects all of them.
            audioSource = factory.createAudioSource(new MediaConstraints());
            audioTrack = factory.createAudioTrack("audio0", audioSource);
            audioTrack.setEnabled(true);
            if (video) initVideo();
            // If anything above throws, factory may stay null; createPeer and startSfu check for
            // that, and the failure only shows as a toast.
            loadIceServers();
        } catch (Exception e) {
            Ui.toast(this, "通话引擎初始化失败：" + e.getMessage());
        }
    }

    private void initVideo() {
        // Every tile, used or not, is initialised with the shared EGL context so a remote track
        // can be attached later without further setup.
        for (int i = 0; i < renderers.length; i++) {
            if (renderers[i] == null) continue;
            renderers[i].init(eglBase.getEglBaseContext(), null);
            renderers[i].setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            renderers[i].setEnableHardwareScaler(true);
        }
        // Only the local preview is mirrored, matching the front camera that startCamera prefers.
        renderers[0].setMirror(true);
        videoSource = factory.createVideoSource(false);
        videoTrack = factory.createVideoTrack("video0", videoSource);
        videoTrack.addSink(renderers[0]);
        startCamera();
    }

    private void startCamera() {
        // Camera2 is used where the device supports it; otherwise Camera1 with texture capture.
        CameraEnumerator enumerator = Camera2Enumerator.isSupported(this)
                ? new Camera2Enumerator(this) : new Camera1Enumerator(true);
        String[] names = enumerator.getDeviceNames();
        // The first front-facing camera is preferred, then the first device of any kind; with no
        // camera the method returns and no capturer feeds videoSource.
        for (String name : names) {
            if (enumerator.isFrontFacing(name)) {
                capturer = enumerator.createCapturer(name, null);
                break;
            }
        }
        if (capturer == null && names.length > 0) capturer = enumerator.createCapturer(names[0], null);
        if (capturer == null) return;
        try {
            textureHelper = SurfaceTextureHelper.create("GroupCaptureThread", eglBase.getEglBaseContext());
            capturer.initialize(textureHelper, this, videoSource.getCapturerObserver());
            try {
                // 640x480 at 20 fps is tried first, then 320x240 at 15 fps if startCapture throws;
                // a second failure is swallowed by the outer catch.
                capturer.startCapture(640, 480, 20);
            } catch (Exception e) {
                capturer.startCapture(320, 240, 15);
            }
        } catch (Exception ignored) {
        }
    }

    private void switchCamera() {
        // Only camera capturers can switch; passing null means the switch result is not reported.
        if (capturer instanceof CameraVideoCapturer) ((CameraVideoCapturer) capturer).switchCamera(null);
    }

    /** 听筒/扬声器切换：Android 12+ 优先选择通信设备，找不到时回退 setSpeakerphoneOn。 */
    private void updateAudioRoute() {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            // Communication mode is set on every route change, before the device is chosen.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // For example, with speakerOn true the loop looks for TYPE_BUILTIN_SPEAKER among
                // the available communication devices and stops at the first match.
                int want = speakerOn ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                AudioDeviceInfo target = null;
                for (AudioDeviceInfo dev : am.getAvailableCommunicationDevices())
                    if (dev.getType() == want) {
                        target = dev;
                        break;
                    }
                if (target != null) {
                    am.setCommunicationDevice(target);
                    return;
                }
            }
            // Reached below Android 12, or when no device of the wanted type is available.
            am.setSpeakerphoneOn(speakerOn);
        } catch (Exception ignored) {
        }
    }

    /** 群通话屏幕共享：MediaProjection + ScreenCapturerAndroid，替换所有 peer 的摄像头 sender。 */
    private void startGroupScreenShare() {
        // The button toggles: a tap while sharing stops the share instead of starting a new one.
        if (sharingScreen) {
            stopGroupScreenShare();
            return;
        }
        try {
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // The result of the system consent dialog comes back in onActivityResult under
            // REQ_GROUP_SCREEN.
            startActivityForResult(mpm.createScreenCaptureIntent(), REQ_GROUP_SCREEN);
        } catch (Exception e) {
            Ui.toast(this, "无法启动屏幕共享：" + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored.
        if (requestCode != REQ_GROUP_SCREEN) return;
        if (resultCode != RESULT_OK || data == null) {
            Ui.toast(this, "已取消屏幕共享");
            return;
        }
        try {
            // The projection grant is handed to ScreenShareService, which is started with
            // startForegroundService on Android O and later and later supplies the capturer.
            Intent svc = new Intent(this, ScreenShareService.class);
            svc.putExtra("resultCode", resultCode);
            svc.putExtra("data", data);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
            else startService(svc);
        } catch (Exception e) {
            Ui.toast(this, "启动屏幕共享失败：" + e.getMessage());
            return;
        }
        // The capturer appears asynchronously, so a background thread polls the service up to 30
        // times, 100 ms apart (about three seconds), instead of blocking the UI thread.
        new Thread(() -> {
            ScreenCapturerAndroid cap = null;
            for (int i = 0; i < 30; i++) {
                cap = ScreenShareService.takeCapturer();
                if (cap != null) break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
            final ScreenCapturerAndroid captured = cap;
            // The WebRTC objects and views are then set up on the UI thread.
            runOnUiThread(() -> {
                // If the service never supplied a capturer, it is stopped and the camera setup is
                // left unchanged.
                if (captured == null) {
                    Ui.toast(this, "屏幕共享启动失败");
                    stopService(new Intent(this, ScreenShareService.class));
                    return;
                }
                try {
                    screenSource = factory.createVideoSource(false);
                    screenTrack = factory.createVideoTrack("screen0", screenSource);
                    // The screen capturer gets a SurfaceTextureHelper of its own: the camera's takes
                    // one listener only, and there is none without a camera.
                    screenCapturer = captured;
                    screenHelper = SurfaceTextureHelper.create("GroupScreenThread", eglBase.getEglBaseContext());
                    captured.initialize(screenHelper, this, screenSource.getCapturerObserver());
                    // Screen frames are captured at 1280x720 and 15 fps.
                    captured.startCapture(1280, 720, 15);
                    // 网状连接直接替换 sender 的 track；SFU 连接替换后需重新协商。
                    // The senders do not own the screen track: this page disposes it.
                    for (RtpSender sender : videoSenders.values()) sender.setTrack(screenTrack, false);
                    if (sfu && sfuPc != null) {
                        for (RtpSender sender : sfuPc.getSenders())
                            if (sender.track() != null && "video".equals(sender.track().kind()))
                                sender.setTrack(screenTrack, false);
                        renegotiateSfu();
                    }
                    // Tile 0 switches from the camera preview to the shared screen while the
                    // camera keeps capturing.
                    videoTrack.removeSink(renderers[0]);
                    screenTrack.addSink(renderers[0]);
                    // The flag is set only after every step succeeded; any failure goes to
                    // stopGroupScreenShare, which puts the camera track back.
                    sharingScreen = true;
                    Ui.toast(this, "已开始共享屏幕");
                } catch (Exception e) {
                    Ui.toast(this, "共享屏幕失败：" + e.getMessage());
                    stopGroupScreenShare();
                }
            });
        }).start();
    }

    private void stopGroupScreenShare() {
        // The flag is cleared first so that finishCall and the toggle do not enter this again,
        // even if a step below throws.
        sharingScreen = false;
        try {
            // 关闭 = 网状直接换回摄像头；SFU 那条重协商。
            for (RtpSender sender : videoSenders.values()) sender.setTrack(videoTrack, false);
            if (sfu && sfuPc != null) {
                for (RtpSender sender : sfuPc.getSenders())
                    if (sender.track() != null && "video".equals(sender.track().kind()))
                        sender.setTrack(videoTrack, false);
                renegotiateSfu();
            }
            // Capture is stopped before the capturer and its helper are disposed, and the screen
            // track leaves tile 0 before it is disposed.
            if (screenCapturer != null) {
                screenCapturer.stopCapture();
                screenCapturer.dispose();
                screenCapturer = null;
            }
            if (screenHelper != null) {
                screenHelper.dispose();
                screenHelper = null;
            }
            if (screenTrack != null) {
                screenTrack.removeSink(renderers[0]);
                screenTrack.dispose();
                screenTrack = null;
            }
            if (screenSource != null) {
                screenSource.dispose();
                screenSource = null;
            }
            // The camera preview returns to tile 0.
            videoTrack.addSink(renderers[0]);
            // The service is stopped and its captured handle cleared, so a later share starts from
            // a fresh grant.
            stopService(new Intent(this, ScreenShareService.class));
            ScreenShareService.clear();
        } catch (Exception ignored) {
        }
        // The toast is shown even when a step above threw.
        Ui.toast(this, "已停止屏幕共享");
    }

    private void loadIceServers() {
        try {
            // Each entry yields one IceServer built from its urls array; username and password are
            // set only when non-empty. A failed fetch leaves the list empty, and connections are
            // then created without ICE servers.
            JSONArray arr = app.api.iceServers();
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i);
                if (s == null) continue;
                JSONArray urls = s.optJSONArray("urls");
                List<String> list = new ArrayList<>();
                for (int j = 0; urls != null && j < urls.length(); j++) list.add(urls.optString(j));
                PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(list);
                String user = s.optString("username", ""), cred = s.optString("credential", "");
                if (!user.isEmpty()) b.setUsername(user);
                if (!cred.isEmpty()) b.setPassword(cred);
                iceServers.add(b.createIceServer());
            }
        } catch (Exception ignored) {
        }
    }

    // ---------------- 呼出：邀请群成员 ----------------

    private void startOutgoing() {
        status.setText("正在呼叫群成员…");
        app.api.async(() -> app.api.groupDetail(convId), new Api.Cb<JSONObject>() {
            @Override
            public void ok(JSONObject v) {
                JSONArray arr = v == null ? null : v.optJSONArray("members");
                long[] selected = getIntent().getLongArrayExtra(EXTRA_TARGET_IDS);
                // An empty or absent targetIds extra invites every member except this user;
                // otherwise only listed uids that are also group members are invited.
                Set<Long> wanted = new HashSet<>();
                if (selected != null) for (long id : selected) wanted.add(id);
                List<Long> targetIds = new ArrayList<>();
                List<String> targetNames = new ArrayList<>();
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    JSONObject u = item == null ? null : item.optJSONObject("user");
                    if (u == null) continue;
                    long uid = u.optLong("id");
                    if (uid == app.session.uid()) continue;
                    if (!wanted.isEmpty() && !wanted.contains(uid)) continue;
                    targetIds.add(uid);
                    targetNames.add(u.optString("nickname", "群成员"));
                }
                // With nobody to call, the page closes without sending any signal.
                if (targetIds.isEmpty()) {
                    Ui.toast(GroupCallActivity.this, "群里没有其他成员");
                    finish();
                    return;
                }
                // Example: 7 other members exceed MAX_PEERS (5), so the whole call moves to SFU
                // mode with one shared call id; with 5 or fewer, each member gets its own call
                // record and connection.
                if (targetIds.size() > MAX_PEERS) {
                    startSfuOutgoing(targetIds, targetNames);
                    return;
                }
                int limit = Math.min(MAX_PEERS, targetIds.size());
                for (int i = 0; i < limit; i++) {
                    long uid = targetIds.get(i);
                    String name = targetNames.get(i);
                    names.put(uid, name);
                    // 在工作线程为每个成员创建通话，成功后发邀请并刷新成员列表。
                    app.api.async(() -> app.api.createGroupCall(uid, video ? "video" : "audio", convId), new Api.Cb<Long>() {
                        @Override
                        public void ok(Long cid) {
                            // A missing or non-positive id skips that member silently: no invite
                            // and no callIds entry, so finishCall sends it no hangup.
                            if (cid == null || cid <= 0) return;
                            callIds.put(uid, cid);
                            sendInvite(uid, cid);
                            updateMembers();
                        }

                        @Override
                        public void fail(String msg) {
                            Ui.toast(GroupCallActivity.this, msg);
                        }
                    });
                }
                // Shows the names as being called before any call id has returned.
                updateMembers();
            }

            @Override
            public void fail(String msg) {
                Ui.toast(GroupCallActivity.this, msg);
                finish();
            }
        });
    }

    private void sendInvite(long uid, long cid) {
        // The extra fields tell the callee the media kind, that this is a group call in this
        // conversation, and whether to join the SFU room; send merges them into the top-level
        // message.
        JSONObject extra = new JSONObject();
        try {
            extra.put("kind", video ? "video" : "audio");
            extra.put("mode", "group");
            extra.put("convId", convId);
            if (sfu) extra.put("sfu", true);
        } catch (Exception ignored) {
        }
        send(uid, cid, "call:invite", extra);
    }

    /** 大房间：成员数超过网状上限 → 服务端 SFU，单连接。共用一个通话 id 邀请所有目标成员。 */
    private void startSfuOutgoing(List<Long> targetIds, List<String> targetNames) {
        sfu = true;
        for (int i = 0; i < targetIds.size(); i++) names.put(targetIds.get(i), targetNames.get(i));
        status.setText("正在呼叫群成员（大房间模式）…");
        updateMembers();
        // One call record is created with the first target as its callee, and its id is then
        // shared by every target.
        app.api.async(() -> app.api.createGroupCall(targetIds.get(0), video ? "video" : "audio", convId),
                new Api.Cb<Long>() {
                    @Override
                    public void ok(Long cid) {
                        if (cid == null || cid <= 0) {
                            Ui.toast(GroupCallActivity.this, "发起大房间通话失败");
                            finish();
                            return;
                        }
                        groupCallId = cid;
                        // Every target is mapped to the same id, so hangups and finishCall refer
                        // to the one call.
                        for (Long uid : targetIds) callIds.put(uid, cid);
                        for (Long uid : targetIds) sendInvite(uid, cid);
                        // The caller joins the SFU room right after inviting; callees join when
                        // they accept.
                        startSfu();
                        updateMembers();
                    }

                    @Override
                    public void fail(String msg) {
                        Ui.toast(GroupCallActivity.this, "发起通话失败：" + msg);
                        finish();
                    }
                });
    }

    // ---------------- 接听 ----------------

    private void acceptIncoming() {
        accepted = true;
        CallRingtone.stop();
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null) v.cancel();
        } catch (Exception ignored) {
        }
        incomingRow.setVisibility(View.GONE);
        status.setText("已加入，正在连接…");
        // 只向邀请人回 accept；邀请人随后 call:offer 给我们（from=邀请人），onEvent 自动挂载。
        send(callerId, groupCallId, "call:accept", null);
        if (sfu) {
            startSfu();
            return;
        }
        // Creating the connection now, as answerer, lets the inviter's offer find it in peers;
        // handleSignal also creates it when an offer arrives and no connection exists.
        if (!peers.containsKey(callerId)) createPeer(callerId, groupCallId, false);
    }

    // ---------------- 信令 ----------------

    private void send(long to, long cid, String op, JSONObject extra) {
        try {
            // Message shape: op, to and callId at the top level, then each extra key copied beside
            // them; an extra key with one of those names would replace it.
            JSONObject msg = new JSONObject();
            msg.put("op", op);
            msg.put("to", to);
            msg.put("callId", cid);
            if (extra != null) for (java.util.Iterator<String> it = extra.keys(); it.hasNext(); ) {
                String k = it.next();
                msg.put(k, extra.get(k));
            }
            // Any JSON or socket exception is swallowed, so a failed signal is not reported.
            app.ws.send(msg);
        } catch (Exception ignored) {
        }
    }

    /** 创建到某成员的点对点连接（邀请方 createOffer，接听方收到 offer 后 createAnswer）。 */
    private void createPeer(long uid, long cid, boolean offerer) {
        // No connection is made when engine setup failed.
        if (factory == null) return;
        try {
            final PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
            // addTrack below, which returns per-track senders, needs Unified Plan; continual
            // gathering keeps producing candidates as network paths change.
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            final PeerConnection pc = factory.createPeerConnection(config, new PeerConnection.Observer() {
                @Override
                public void onSignalingChange(PeerConnection.SignalingState s) {
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                    // ICE state changes arrive on a WebRTC thread and are posted to the main
                    // looper; states other than the four checked leave the set unchanged.
                    handler.post(() -> {
                        if (state == PeerConnection.IceConnectionState.CONNECTED
                                || state == PeerConnection.IceConnectionState.COMPLETED) {
                            connected.add(uid);
                            updateMembers();
                        } else if (state == PeerConnection.IceConnectionState.FAILED
                                || state == PeerConnection.IceConnectionState.DISCONNECTED) {
                            connected.remove(uid);
                            updateMembers();
                        }
                    });
                }

                @Override
                public void onIceConnectionReceivingChange(boolean r) {
                }

                @Override
                public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
                }

                @Override
                public void onIceCandidate(IceCandidate candidate) {
                    try {
                        JSONObject cand = new JSONObject();
                        cand.put("sdpMid", candidate.sdpMid);
                        cand.put("sdpMLineIndex", candidate.sdpMLineIndex);
                        cand.put("candidate", candidate.sdp);
                        JSONObject extra = new JSONObject();
                        extra.put("candidate", cand);
                        // Each local candidate goes straight to that member as call:ice with
                        // sdpMid, sdpMLineIndex and candidate, the three fields handleSignal reads
                        // back.
                        send(uid, cid, "call:ice", extra);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onIceCandidatesRemoved(IceCandidate[] c) {
                }

                @Override
                public void onAddStream(MediaStream s) {
                }

                @Override
                public void onRemoveStream(MediaStream s) {
                }

                @Override
                public void onDataChannel(DataChannel d) {
                }

                @Override
                public void onRenegotiationNeeded() {
                }

                @Override
                public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                    // Remote video is attached only on video calls, to the tile reserved for this
                    // member; audio tracks need no sink.
                    if (!video || receiver == null) return;
                    org.webrtc.MediaStreamTrack track = receiver.track();
                    if (!(track instanceof VideoTrack)) return;
                    Integer idx = rendererIndex.get(uid);
                    // A member without a reserved tile, or with a slot past the six tiles, shows
                    // no video.
                    if (idx == null || idx < 0 || idx >= renderers.length || renderers[idx] == null) return;
                    ((VideoTrack) track).addSink(renderers[idx]);
                }
            });
            // Without a connection nothing is stored in peers, so a later offer or accept can try
            // again.
            if (pc == null) return;
            peers.put(uid, pc);
            // Slots follow creation order (first member 1, next 2, and so on); a slot stays with
            // its uid for the life of the page.
            if (video && !rendererIndex.containsKey(uid))
                rendererIndex.put(uid, rendererIndex.size() + 1);
            // 记录视频发送端，以便共享屏幕时替换 track。
            pc.addTrack(audioTrack, java.util.Collections.singletonList("stream0"));
            if (video && videoTrack != null) {
                RtpSender vs = pc.addTrack(videoTrack, java.util.Collections.singletonList("stream0"));
                if (vs != null) videoSenders.put(uid, vs);
            }
            // Only the inviting side makes the offer; the answering side waits for call:offer in
            // handleSignal.
            if (offerer) {
                pc.createOffer(new SimpleSdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sdp) {
                        // The local description is set and the offer sent in the same step;
                        // sending does not wait for setLocalDescription's result.
                        pc.setLocalDescription(new SimpleSdpObserver(), sdp);
                        sendSdp(uid, cid, "call:offer", sdp);
                    }
                }, new MediaConstraints());
            }
        } catch (Exception e) {
            Ui.toast(this, "连接成员失败：" + e.getMessage());
        }
    }

    private void sendSdp(long uid, long cid, String op, SessionDescription sdp) {
        try {
            JSONObject sdpJson = new JSONObject();
            // The SDP is sent as {type, sdp} under key "sdp", the form parseSdp reads back.
            sdpJson.put("type", sdp.type.canonicalForm());
            sdpJson.put("sdp", sdp.description);
            JSONObject extra = new JSONObject();
            extra.put("sdp", sdpJson);
            send(uid, cid, op, extra);
        } catch (Exception ignored) {
        }
    }

    /** 实时推送入口：按 from 路由到对应成员的点对点连接。 */
    @Override
    public void onEvent(JSONObject event) {
        // Signals after teardown, ops outside call:* and those without a positive sender are
        // dropped before any state is touched.
        if (finished || event == null) return;
        String op = event.optString("op");
        if (!op.startsWith("call:")) return;
        long from = event.optLong("from");
        long cid = event.optLong("callId");
        if (from <= 0) return;
        // Handling moves to the main looper so the map and view work in handleSignal runs on the
        // UI thread.
        handler.post(() -> handleSignal(op, from, cid, event));
    }

    private void handleSignal(String op, long from, long cid, JSONObject event) {
        switch (op) {
            case "call:accept":
                // 对方接受 → 我作为邀请方创建连接并发 offer。
                if (incoming || sfu || !callIds.containsKey(from) || peers.containsKey(from)) break;
                // Only the caller side of a mesh call reacts (in SFU mode the member joins the
                // room instead), and only for members it actually invited (those with a call id).
                // A repeated accept after a peer exists is ignored, so at most one offer goes out
                // per member.
                createPeer(from, cid, true);
                break;
            case "call:offer": {
                // Offers normally go to the callee: a connection is created here only for the
                // inviter after accepting, so an offer from anyone else without a connection is
                // ignored.
                PeerConnection pc = peers.get(from);
                if (pc == null) {
                    if (!incoming || !accepted || from != callerId) break;
                    createPeer(from, cid, false);
                    pc = peers.get(from);
                }
                if (pc == null) break;
                final PeerConnection conn = pc;
                SessionDescription offer = parseSdp(event.optJSONObject("sdp"));
                if (offer == null) break;
                // The answer is created only after the remote offer has been applied, since
                // createAnswer depends on it.
                conn.setRemoteDescription(new SimpleSdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        conn.createAnswer(new SimpleSdpObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription answer) {
                                conn.setLocalDescription(new SimpleSdpObserver(), answer);
                                sendSdp(from, cid, "call:answer", answer);
                            }
                        }, new MediaConstraints());
                    }
                }, offer);
                break;
            }
            case "call:answer": {
                PeerConnection pc = peers.get(from);
                SessionDescription answer = parseSdp(event.optJSONObject("sdp"));
                // An answer from a member without a connection, or one that fails to parse, is
                // ignored.
                if (pc != null && answer != null)
                    pc.setRemoteDescription(new SimpleSdpObserver(), answer);
                break;
            }
            case "call:ice": {
                PeerConnection pc = peers.get(from);
                JSONObject cand = event.optJSONObject("candidate");
                // A candidate from a member without a connection is ignored.
                if (pc != null && cand != null) {
                    try {
                        pc.addIceCandidate(new IceCandidate(
                                cand.optString("sdpMid"),
                                cand.optInt("sdpMLineIndex"),
                                cand.optString("candidate")));
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            case "call:reject":
            case "call:hangup": {
                // An inviter who hangs up before this callee answers ends the ringing page.
                if (incoming && !accepted && from == callerId) {
                    finishCall();
                    return;
                }
                // Otherwise reject or hangup removes only that member's connection. The page stays
                // open for the others.
                PeerConnection pc = peers.remove(from);
                videoSenders.remove(from);
                if (pc != null) pc.dispose();
                connected.remove(from);
                updateMembers();
                // When the last member with a connection has left an outgoing call, the end
                // message stays instead of the refreshed count.
                if (!incoming && pc != null && peers.isEmpty() && connected.isEmpty()) {
                    status.setText("通话已结束");
                    return;
                }
                break;
            }
            default:
                break;
        }
        // Every case except the two early returns ends by redrawing the member list.
        updateMembers();
    }

    private static SessionDescription parseSdp(JSONObject sdp) {
        if (sdp == null) return null;
        try {
            // fromCanonicalForm throws for an unknown type string, which makes this return null
            // just as for a missing object.
            SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(sdp.optString("type"));
            return new SessionDescription(type, sdp.optString("sdp"));
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------- 大房间 SFU（服务端转发，单连接）----------------

    private PeerConnection sfuPc;
    /**
     * Signalling socket of the SFU room; negotiation, candidates and the roster all travel over it
     * rather than over app.ws.
     */
    private xyz.briberel.weiwei.SfuWs sfuWs;
    private android.widget.LinearLayout sfuGrid;
    /**
     * Tiles created beyond the six in the layout, in creation order; entry k here is slot 6 + k.
     */
    private final java.util.List<SurfaceViewRenderer> extraRenderers = new java.util.ArrayList<>();
    /**
     * SFU tile slot per source uid, assigned the first time video from that uid arrives.
     */
    private final java.util.Map<Long, Integer> sfuIndex = new java.util.HashMap<>();

    private void startSfu() {
        // Without a factory there is nothing to connect, so the page stays in its current state
        // with only a toast.
        if (factory == null) {
            Ui.toast(this, "通话引擎未就绪");
            return;
        }
        status.setText("大房间模式：正在连接 SFU…");
        // The server's token response supplies the SFU url, room, uid, expiry and token that
        // connectSfu puts into the socket URL.
        app.api.async(() -> app.api.sfuToken(convId), new Api.Cb<JSONObject>() {
            @Override
            public void ok(JSONObject tok) {
                connectSfu(tok);
            }

            @Override
            public void fail(String msg) {
                Ui.toast(GroupCallActivity.this, "大房间连接失败：" + msg);
            }
        });
    }

    private void connectSfu(JSONObject tok) {
        try {
            PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(iceServers);
            cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            // Same configuration as the mesh connections, but every member's media shares this one
            // connection.
            sfuPc = factory.createPeerConnection(cfg, new PeerConnection.Observer() {
                @Override
                public void onSignalingChange(PeerConnection.SignalingState s) {
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
                }

                @Override
                public void onIceConnectionReceivingChange(boolean r) {
                }

                @Override
                public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
                }

                // Candidates go to the SFU socket as type "ice" with the same three fields the
                // mesh uses.
                @Override
                public void onIceCandidate(IceCandidate c) {
                    try {
                        JSONObject j = new JSONObject();
                        j.put("candidate", c.sdp);
                        j.put("sdpMid", c.sdpMid);
                        j.put("sdpMLineIndex", c.sdpMLineIndex);
                        JSONObject msg = new JSONObject();
                        msg.put("type", "ice");
                        msg.put("candidate", j);
                        if (sfuWs != null) sfuWs.send(msg);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onIceCandidatesRemoved(IceCandidate[] c) {
                }

                @Override
                public void onAddStream(MediaStream s) {
                }

                @Override
                public void onRemoveStream(MediaStream s) {
                }

                @Override
                public void onDataChannel(DataChannel d) {
                }

                @Override
                public void onRenegotiationNeeded() {
                }

                @Override
                public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                    try {
                        if (!video || receiver == null || receiver.track() == null) return;
                        if (!"video".equals(receiver.track().kind())) return;
                        long srcUid = 0;
                        // The source member is the first stream id parsed as a number; a missing
                        // or non-numeric id leaves 0, which still gets a tile but cannot be
                        // kicked.
                        if (streams != null && streams.length > 0 && streams[0] != null) {
                            try {
                                srcUid = Long.parseLong(streams[0].getId());
                            } catch (Exception ignored) {
                            }
                        }
                        final long fuid = srcUid;
                        final VideoTrack track = (VideoTrack) receiver.track();
                        // This callback arrives on a WebRTC thread; the tiles are views, so they are
                        // picked, added and wired on the UI thread.
                        runOnUiThread(() -> {
                            SurfaceViewRenderer r = rendererForUid(fuid);
                            if (r == null) return;
                            track.addSink(r);
                            // 群主点成员画面踢出连麦（仅 SFU 模式）。
                            r.setOnClickListener(v -> {
                                // Kicking is offered only in SFU mode, only to a host, and only
                                // for a known source uid.
                                if (!sfu || !isHost || fuid <= 0) return;
                                showKickDialog(fuid, names.containsKey(fuid) ? names.get(fuid) : ("用户" + fuid));
                            });
                        });
                    } catch (Exception ignored) {
                    }
                }
            });

            // The socket drives negotiation: once it opens, this side sends the first offer and
            // then asks for the right to publish.
            sfuWs = new xyz.briberel.weiwei.SfuWs(new xyz.briberel.weiwei.SfuWs.Listener() {
                @Override
                public void onOpen() {
                    try {
                        sfuPc.createOffer(new SimpleSdpObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription sdp) {
                                sfuPc.setLocalDescription(new SimpleSdpObserver(), sdp);
                                sendSfuSdp("offer", sdp);
                            }
                        }, new MediaConstraints());
                    } catch (Exception e) {
                        Ui.toast(GroupCallActivity.this, "SFU 连接失败");
                    }
                    // 连接建立后自动申请连麦。
                    handler.post(() -> requestMic());
                }

                @Override
                public void onMessage(JSONObject msg) {
                    try {
                        String type = msg.optString("type");
                        // An answer completes an offer made here, either in onOpen or in
                        // renegotiateSfu.
                        if ("answer".equals(type)) {
                            JSONObject sdp = msg.optJSONObject("sdp");
                            if (sdp != null)
                                sfuPc.setRemoteDescription(new SimpleSdpObserver(),
                                        new SessionDescription(SessionDescription.Type.ANSWER, sdp.optString("sdp")));
                        } else if ("offer".equals(type)) {
                            // 服务端发起重协商：应答后发回。
                            JSONObject sdp = msg.optJSONObject("sdp");
                            if (sdp == null) return;
                            sfuPc.setRemoteDescription(new SimpleSdpObserver() {
                                @Override
                                public void onSetSuccess() {
                                    sfuPc.createAnswer(new SimpleSdpObserver() {
                                        @Override
                                        public void onCreateSuccess(SessionDescription a) {
                                            sfuPc.setLocalDescription(new SimpleSdpObserver(), a);
                                            sendSfuSdp("answer", a);
                                        }
                                    }, new MediaConstraints());
                                }
                            }, new SessionDescription(SessionDescription.Type.OFFER, sdp.optString("sdp")));
                        } else if ("ice".equals(type)) {
                            JSONObject c = msg.optJSONObject("candidate");
                            if (c != null)
                                sfuPc.addIceCandidate(new IceCandidate(
                                        c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate")));
                        } else if ("roster".equals(type)) {
                            // 房间成员名册。
                            JSONArray arr = msg.optJSONArray("peers");
                            // names is rebuilt from each roster, and every listed uid except this
                            // user is added to connected. Example: with connected empty, a roster
                            // of 4 that includes this user shows 3 + 1 = 4 people.
                            names.clear();
                            for (int i = 0; arr != null && i < arr.length(); i++) {
                                JSONObject p = arr.optJSONObject(i);
                                if (p == null) continue;
                                long u = p.optLong("uid");
                                names.put(u, p.optString("name", "成员"));
                                if (u != app.session.uid()) connected.add(u);
                            }
                            updateMembers();
                            status.setText("大房间通话中 · " + (connected.size() + 1) + " 人");
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onClose() {
                    // A disconnect only changes the status text; the page stays open.
                    handler.post(() -> {
                        if (!finished) status.setText("SFU 连接已断开");
                    });
                }
            });

            // Room and nickname are URI-encoded; uid and exp are numbers taken from the token
            // response.
            String url = tok.optString("url") + "?room=" + Uri.encode(tok.optString("room"))
                    + "&uid=" + tok.optLong("uid") + "&exp=" + tok.optLong("exp")
                    + "&token=" + tok.optString("token")
                    + "&name=" + Uri.encode(app.session.user().optString("nickname", "成员"));
            sfuWs.connect(url);
        } catch (Exception e) {
            Ui.toast(this, "大房间连接失败：" + e.getMessage());
        }
    }

    private void renegotiateSfu() {
        // Needed after tracks on sfuPc are added, removed or swapped, since onRenegotiationNeeded
        // does nothing here; the server's answer arrives in onMessage.
        if (sfuPc == null || sfuWs == null) return;
        try {
            sfuPc.createOffer(new SimpleSdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sdp) {
                    sfuPc.setLocalDescription(new SimpleSdpObserver(), sdp);
                    sendSfuSdp("offer", sdp);
                }
            }, new MediaConstraints());
        } catch (Exception ignored) {
        }
    }

    private void sendSfuSdp(String type, SessionDescription sdp) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("type", type);
            JSONObject s = new JSONObject();
            // The same {type, sdp} shape as mesh signalling, wrapped in a message whose type is
            // offer or answer.
            s.put("type", sdp.type.canonicalForm());
            s.put("sdp", sdp.description);
            msg.put("sdp", s);
            if (sfuWs != null) sfuWs.send(msg);
        } catch (Exception ignored) {
        }
    }

    /** SFU 下每个源 uid 一格视频：复用静态 6 格，之后动态加格（2 列）。 */
    private SurfaceViewRenderer rendererForUid(long uid) {
        // Example: the first remote uid gets slot 1 and the fifth slot 5; the sixth gets slot 6,
        // the first extra tile. A uid seen again reuses its slot.
        int idx = sfuIndex.containsKey(uid) ? sfuIndex.get(uid) : -1;
        if (idx < 0) {
            idx = sfuIndex.size() + 1; // 0 留给本地
            sfuIndex.put(uid, idx);
        }
        return ensureSfuRenderer(idx);
    }

    private SurfaceViewRenderer ensureSfuRenderer(int idx) {
        // Slots 0 to 5 are the layout tiles.
        if (idx < renderers.length) return renderers[idx];
        int k = idx - renderers.length;
        // Every missing extra tile up to k is created, so none is skipped. An even count means the
        // last row is full and a new row starts: k = 0 and k = 1 share the first added row, and k
        // = 2 opens the next.
        while (extraRenderers.size() <= k) {
            if (extraRenderers.size() % 2 == 0) {
                android.widget.LinearLayout row = new android.widget.LinearLayout(this);
                row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                android.widget.LinearLayout.LayoutParams rlp = new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
                sfuGrid.addView(row, rlp);
            }
            android.widget.LinearLayout row = (android.widget.LinearLayout) sfuGrid
                    .getChildAt(sfuGrid.getChildCount() - 1);
            SurfaceViewRenderer r = new SurfaceViewRenderer(this);
            int m = Ui.dp(this, 2);
            android.widget.LinearLayout.LayoutParams p = new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            p.setMargins(m, m, m, m);
            // Extra tiles use the shared EGL context, which exists only on video calls; onAddTrack
            // reaches here only when video is set.
            r.init(eglBase.getEglBaseContext(), null);
            r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            r.setEnableHardwareScaler(true);
            row.addView(r, p);
            extraRenderers.add(r);
        }
        return extraRenderers.get(k);
    }

    // ---------------- UI 工具 ----------------

    private void updateMembers() {
        StringBuilder sb = new StringBuilder();
        // Members appear in HashMap order. Each member's state is checked in order: connected,
        // then has a connection, then inviter of an unanswered incoming call, else still being
        // called.
        for (Map.Entry<Long, String> e : names.entrySet()) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(e.getValue());
            if (connected.contains(e.getKey())) sb.append("  · 已连接");
            else if (peers.containsKey(e.getKey())) sb.append("  · 连接中");
            else if (incoming && e.getKey() == callerId) sb.append("  · 邀请人");
            else sb.append("  · 呼叫中");
        }
        membersView.setText(sb.length() == 0 ? "等待成员加入…" : sb.toString());
        // This user counts once it is in the call: SFU always adds one, mesh adds one for the
        // caller or an accepted callee. Example: an unanswered incoming call with nobody connected
        // gives 0, so the invitation text stays; an outgoing call with two connected members shows
        // 3.
        int count = sfu ? (connected.size() + 1) : (connected.size() + (accepted || !incoming ? 1 : 0));
        if (count > 0) status.setText("群通话进行中 · " + count + " 人");
    }

    private void toggleMute() {
        if (audioTrack == null) return;
        // Flips the one shared audio track, so muting applies to every connection at once; the
        // label names the next action.
        boolean enabled = !audioTrack.enabled();
        audioTrack.setEnabled(enabled);
        muteBtn.setText(enabled ? "静音" : "取消静音");
    }

    /**
     * micApproved is true while local tracks are published to the SFU. isHost becomes true when a
     * mic request is approved at once, and it enables the pending-request dialogs and the kick
     * taps.
     */
    private boolean micApproved, isHost;
    private Runnable micTimer;
    /**
     * Uids whose request dialog is shown or being decided, so the two-second poll does not show
     * the same request twice.
     */
    private final java.util.Set<Long> handledMic = new java.util.HashSet<>();

    /** 申请上麦：申请被同意后把 audioTrack(+视频) addTrack 到 SFU。 */
    private void requestMic() {
        // Runs once the SFU socket opens, and only in SFU mode with a connection.
        if (!sfu || sfuPc == null) return;
        app.api.async(() -> app.api.convMicRequest(convId), new Api.Cb<JSONObject>() {
            @Override
            public void ok(JSONObject r) {
                String st = r == null ? "" : r.optString("status");
                // An immediate approval marks this user as host and starts publishing; any other
                // status waits for approval through the poll or onMicEvent.
                if ("approved".equals(st)) {
                    isHost = true;
                    publishMic();
                } else {
                    status.setText("已申请连麦，等待群主同意…");
                    Ui.toast(GroupCallActivity.this, "已申请连麦，等待群主同意");
                }
                // Polling starts either way, so later approvals and kicks are picked up.
                startMicPoll();
            }

            @Override
            public void fail(String msg) {
                Ui.toast(GroupCallActivity.this, "申请连麦失败：" + msg);
            }
        });
    }

    private void publishMic() {
        // micApproved ensures that approvals arriving from both the poll and onMicEvent publish
        // only once.
        if (micApproved || sfuPc == null) return;
        micApproved = true;
        // 把麦克风/摄像头 track 加入 SFU 连接并重新协商。
        if (audioTrack != null) sfuPc.addTrack(audioTrack, java.util.Collections.singletonList("sfu-audio"));
        if (video && videoTrack != null) sfuPc.addTrack(videoTrack, java.util.Collections.singletonList("sfu-video"));
        renegotiateSfu();
        status.setText("已上麦");
    }

    // 下麦：移除音视频 sender 并重新协商，有提示时显示。
    private void stopPublishMic(String notice) {
        micApproved = false;
        try {
            if (sfuPc != null) {
                for (RtpSender s : sfuPc.getSenders()) {
                    // Every audio or video sender is removed, including one whose camera track was
                    // swapped for the screen track.
                    if (s.track() != null && ("audio".equals(s.track().kind()) || "video".equals(s.track().kind())))
                        sfuPc.removeTrack(s);
                }
                renegotiateSfu();
            }
        } catch (Exception ignored) {
        }
        // A null notice stops publishing without a message.
        if (notice != null) {
            Ui.toast(this, notice);
            status.setText(notice);
        }
    }

    /** 每 2 秒轮询麦位状态：申请通过后上麦，被踢则停止推流；群主同时拉取待处理的连麦申请。 */
    private void startMicPoll() {
        // Any earlier poll is cancelled first, so calling this again never runs two loops.
        if (micTimer != null) handler.removeCallbacks(micTimer);
        micTimer = new Runnable() {
            @Override
            public void run() {
                // Returning here without reposting ends the loop after teardown or outside SFU
                // mode.
                if (finished || !sfu) return;
                app.api.async(() -> app.api.convMicStatus(convId), new Api.Cb<JSONObject>() {
                    @Override
                    public void ok(JSONObject r) {
                        long kickedUntil = r == null ? 0 : r.optLong("kickedUntil");
                        // kickedUntil is compared with the device clock in milliseconds; a time
                        // still in the future means this user is kicked.
                        if (kickedUntil > System.currentTimeMillis()) {
                            stopPublishMic("你已被群主移出连麦");
                            return;
                        }
                        if (r != null && "approved".equals(r.optString("status")) && !micApproved)
                            publishMic(); // 申请已通过 → 开始推流
                    }

                    @Override
                    public void fail(String msg) {
                    }
                });
                // 群主：拉取待处理的连麦申请并弹窗
                if (isHost) {
                    app.api.async(() -> app.api.convMicPending(convId), new Api.Cb<JSONArray>() {
                        @Override
                        public void ok(JSONArray arr) {
                            for (int i = 0; arr != null && i < arr.length(); i++) {
                                JSONObject it = arr.optJSONObject(i);
                                if (it == null) continue;
                                long puid = it.optLong("uid");
                                // Non-positive uids and requests already on screen are skipped.
                                if (puid <= 0 || handledMic.contains(puid)) continue;
                                handledMic.add(puid);
                                String nm = it.optString("name", "成员");
                                runOnUiThread(() -> showMicRequestDialog(puid, nm));
                            }
                        }

                        @Override
                        public void fail(String msg) {
                        }
                    });
                }
                // Reposted at once, without waiting for the requests above, so the poll repeats
                // every two seconds until finished or SFU mode ends.
                handler.postDelayed(this, 2000);
            }
        };
        handler.postDelayed(micTimer, 2000);
    }

    // ---- 群主：上麦申请 / 踢出 ----

    private void showMicRequestDialog(final long puid, String name) {
        // Either button passes the host's decision to decideMic.
        new AlertDialog.Builder(this)
                .setTitle("连麦申请")
                .setMessage(name + " 申请连麦")
                .setPositiveButton("同意", (d, w) -> decideMic(puid, true))
                .setNegativeButton("拒绝", (d, w) -> decideMic(puid, false))
                .show();
    }

    private void decideMic(final long puid, final boolean agree) {
        app.api.async(() -> {
            app.api.convMicDecide(convId, puid, agree);
            return true;
        }, new Api.Cb<Boolean>() {
            @Override
            public void ok(Boolean v) {
                // Clearing the uid after success or failure lets the poll show that member again
                // if the request is still pending.
                handledMic.remove(puid);
            }

            @Override
            public void fail(String msg) {
                handledMic.remove(puid);
            }
        });
    }

    private void showKickDialog(final long kuid, String kname) {
        new AlertDialog.Builder(this)
                .setTitle("连麦管理")
                .setMessage("将 " + kname + " 踢出连麦？")
                .setPositiveButton("踢下麦", (d, w) ->
                        app.api.async(() -> {
                            // The kicked member stops publishing when its poll sees kickedUntil or
                            // when a kick reaches its onMicEvent.
                            app.api.convMicKick(convId, kuid);
                            return true;
                        }, new Api.Cb<Boolean>() {
                            @Override
                            public void ok(Boolean v) {
                                Ui.toast(GroupCallActivity.this, "已踢下麦");
                            }

                            @Override
                            public void fail(String msg) {
                                Ui.toast(GroupCallActivity.this, msg);
                            }
                        }))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 外部转发进来的连麦事件（踢人/同意上麦），只处理本群。 */
    public void onMicEvent(JSONObject msg) {
        String action = msg.optString("action");
        long cid = msg.optLong("convId");
        // Events for another conversation are ignored.
        if (cid != convId) return;
        // Run on the UI thread, where publishMic and stopPublishMic update views.
        runOnUiThread(() -> {
            if ("kick".equals(action)) stopPublishMic("你已被群主移出连麦");
            else if ("approved".equals(action) || "approve".equals(action)) publishMic();
        });
    }

    private void finishCall() {
        // The finished guard lets reject, hangup, the inviter's hangup and onDestroy all call this
        // while teardown runs once.
        if (finished) return;
        finished = true;
        CallRingtone.stop();
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null) v.cancel();
        } catch (Exception ignored) {
        }
        // Stopping the share switches the senders back, so it runs while the connections exist.
        if (sharingScreen) stopGroupScreenShare();
        // Invited members still ringing have no connection; they are told too.
        for (Map.Entry<Long, Long> e : callIds.entrySet())
            if (!peers.containsKey(e.getKey())) send(e.getKey(), e.getValue(), "call:hangup", null);
        // 挂断所有已建连接并结束对应通话记录。
        for (Map.Entry<Long, PeerConnection> entry : peers.entrySet()) {
            // A connection without its own call id falls back to groupCallId, as for a callee
            // whose connection came from the invite.
            long cid = callIds.containsKey(entry.getKey()) ? callIds.get(entry.getKey()) : groupCallId;
            send(entry.getKey(), cid, "call:hangup", null);
            try {
                entry.getValue().dispose();
            } catch (Exception ignored) {
            }
            try {
                // Each call record that had a connection is closed as answered.
                app.api.endCall(cid, "answered", 0);
            } catch (Exception ignored) {
            }
        }
        peers.clear();
        try {
            if (sfuWs != null) {
                sfuWs.close();
                sfuWs = null;
            }
            if (sfuPc != null) {
                sfuPc.dispose();
                sfuPc = null;
            }
        } catch (Exception ignored) {
        }
        // 来电未接就结束 → 给主叫回拒绝。
        if (incoming && !accepted) send(callerId, groupCallId, "call:reject", null);
        // Unregistering stops further signals; onEvent also drops them once finished is set.
        app.ws.removeListener(this);
        app.callCenter.detachGroup(this);
        try {
            // Media is released in dependency order: tracks and capturer before their sources and
            // helper, tiles before the EGL context, and the factory last.
            if (audioTrack != null) audioTrack.dispose();
            if (audioSource != null) audioSource.dispose();
            if (capturer != null) {
                try {
                    capturer.stopCapture();
                } catch (Exception ignored) {
                }
                capturer.dispose();
            }
            if (textureHelper != null) textureHelper.dispose();
            if (videoTrack != null) videoTrack.dispose();
            if (videoSource != null) videoSource.dispose();
            for (SurfaceViewRenderer r : renderers) if (r != null) r.release();
            if (eglBase != null) eglBase.release();
            if (factory != null) factory.dispose();
        } catch (Exception ignored) {
        }
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // This restores the audio mode that updateAudioRoute switched to MODE_IN_COMMUNICATION,
        // and the route it chose.
        if (am != null) {
            am.setMode(AudioManager.MODE_NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice();
            else am.setSpeakerphoneOn(false);
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // Covers a page destroyed without a hangup, so connections, media and audio routing are
        // still released.
        if (!finished) finishCall();
        super.onDestroy();
    }

    /**
     * No-op SdpObserver: callers override only the success callback they need, so create or set
     * failures are ignored.
     */
    private static class SimpleSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String s) {
        }

        @Override
        public void onSetFailure(String s) {
        }
    }
}
