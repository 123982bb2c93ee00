/*
 * Runs one two-party audio or video call screen: it reads the call's parameters from the launching
 * intent, exchanges call:* signaling frames over the app's websocket and builds a WebRTC peer
 * connection carrying local microphone and, for video, camera tracks. Outgoing calls first create
 * a call record through the API, then send an invite and make the SDP offer once the peer's
 * call:accept arrives; incoming calls ring until the user accepts, then answer the peer's offer.
 * Engine creation is deferred through a queue of callbacks until media permissions are granted and
 * ICE servers have loaded, and remote ICE candidates wait until a remote description is set. A
 * shared finished flag makes finishCall run its teardown once, reporting the outcome to the server
 * and releasing the media objects and renderers.
 */
package xyz.briberel.weiwei;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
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
 * Full-screen 1v1 call screen. Handles both outgoing and incoming calls:
 * - acts as the WebRTC offerer when outgoing (after the callee's call:accept)
 * - acts as the answerer when incoming (upon call:offer)
 * Signaling goes through the server WS (call:invite/accept/offer/answer/ice/reject/hangup).
 */
public class CallActivity extends Activity {
    /**
     * Intent extra keys read in onCreate; callId, peerId and convId default to 0 when absent, and
     * the kind extra selects video only when it equals "video".
     */
    public static final String EXTRA_INCOMING = "incoming";
    public static final String EXTRA_CALL_ID = "callId";
    public static final String EXTRA_PEER_ID = "peerId";
    public static final String EXTRA_PEER_NAME = "peerName";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_CONV_ID = "convId";

    private boolean incoming;
    /**
     * For an outgoing call callId stays 0 until createCall returns; while it is 0, onWsEvent lets
     * frames with any callId through and finishCall skips endCall.
     */
    private long callId, peerId, convId;
    /**
     * Fallback display name, replaced only by a non-null, non-empty peer name extra.
     */
    private String peerName = "对方";
    /**
     * Gates the camera, both renderers, screen share, the swap layout and the default speaker
     * route.
     */
    private boolean video;

    // WebRTC
    private String diagText = "";
    /**
     * One EGL context shared by the encoder and decoder factories, both renderers and both texture
     * helpers; created in initFactory and released last in finishCall.
     */
    private EglBase eglBase;
    private PeerConnectionFactory factory;
    /**
     * A non-null pc means the engine is ready, so ensureEngineAndPc runs its callback at once
     * instead of queueing it.
     */
    private PeerConnection pc;
    private VideoSource videoSource;
    private VideoTrack videoTrack;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    private SurfaceViewRenderer remoteRenderer, localRenderer;
    /**
     * Stays null when no camera could be opened; the video track is still created and added, it
     * just gets no frames.
     */
    private VideoCapturer capturer;
    private SurfaceTextureHelper textureHelper;

    // UI
    private TextView nameView, statusView, timerView;
    private LinearLayout incomingActions, callActions;
    private ImageButton muteBtn, flipBtn, cameraBtn, swapBtn;
    private boolean muted, speakerOn, swapped, sharingScreen;
    private VideoTrack screenTrack;
    private VideoSource screenSource;
    private ScreenCapturerAndroid screenCapturer;
    private SurfaceTextureHelper screenHelper;
    /**
     * Sender returned by addTrack for the camera track; screen share swaps the track on this
     * sender, and it is null for audio calls.
     */
    private RtpSender videoSender;
    private Runnable pendingReady;
    /**
     * Callbacks waiting for the engine: filled by ensureEngineAndPc, drained on the UI thread
     * after the peer connection exists, re-run after permissions are granted, and dropped when
     * initialization fails.
     */
    private final List<Runnable> pendingReadies = new ArrayList<>();
    private Runnable panelHideRunnable;
    /**
     * Request codes that route permission and screen-capture results back to their handlers.
     */
    private static final int REQ_PERMS = 2001;
    private static final int REQ_SCREEN_SHARE = 9101;

    /**
     * True from the start of the ICE-server load until the engine is built or fails, so
     * overlapping ensureEngineAndPc calls only enqueue.
     */
    private boolean initializing;
    private boolean isFront = true, cameraOn = true;
    /**
     * Remote candidates that arrived before pc existed or before a remote description was set;
     * flushPendingIce adds them in arrival order.
     */
    private final List<IceCandidate> pendingIce = new ArrayList<>();
    /**
     * remoteSet is set on the UI thread after setRemoteDescription succeeds; accepted cancels the
     * missed-call timeout; connected guards onConnected; finished makes teardown run once and
     * silences later events; isCaller is the negation of incoming.
     */
    private boolean remoteSet, accepted, connected, finished, isCaller;

    /**
     * Wall-clock millis of the first ICE connect, 0 until then; the timer, the reported duration
     * and the "answered" outcome all depend on it.
     */
    private long startedAt;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Vibrator vibrator;
    /**
     * Repaints the elapsed time and reposts itself every second on the main handler; finishCall
     * stops it by clearing the handler's queue.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (finished) return;
            // Example: started 65,400 ms ago gives 65 seconds; before the first connect startedAt
            // is 0 and the timer shows 0.
            long sec = startedAt > 0 ? (System.currentTimeMillis() - startedAt) / 1000 : 0;
            timerView.setText(Ui.clock(sec));
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Set only by the timeout, so finishCall reports "missed" instead of "declined" or "canceled".
     */
    private boolean missedCall;
    /**
     * 45-second unanswered timeout, posted by showIncomingUi for incoming calls and after the
     * invite for outgoing ones; on the incoming side it also sends call:reject so the caller stops
     * waiting.
     */
    private final Runnable missed = () -> {
        if (finished || accepted) return;
        missedCall = true;
        Ui.toast(this, incoming ? "来电已超时" : "对方暂时没有接听");
        if (incoming) sendSignal("call:reject", null);
        finishCall(false);
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on for the whole call.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_call);
        NotificationHelper.cancel(this);

        Intent in = getIntent();
        incoming = in.getBooleanExtra(EXTRA_INCOMING, false);
        // Each id falls back to 0 when the extra is missing; an incoming call with callId 0 skips
        // the server accept and the outcome report.
        callId = getIntent().getLongExtra(EXTRA_CALL_ID, 0);
        peerId = getIntent().getLongExtra(EXTRA_PEER_ID, 0);
        convId = getIntent().getLongExtra(EXTRA_CONV_ID, 0);
        String kind = getIntent().getStringExtra(EXTRA_KIND);
        video = "video".equals(kind);
        // The outgoing side always acts as the offerer, the incoming side as the answerer.
        isCaller = !incoming;
        String pn = getIntent().getStringExtra(EXTRA_PEER_NAME);
        if (pn != null && !pn.isEmpty()) peerName = pn;

        nameView = findViewById(R.id.peer_name);
        statusView = findViewById(R.id.status);
        timerView = findViewById(R.id.timer);
        incomingActions = findViewById(R.id.incoming_actions);
        callActions = findViewById(R.id.call_actions);
        remoteRenderer = findViewById(R.id.remote_renderer);
        localRenderer = findViewById(R.id.local_renderer);
        muteBtn = findViewById(R.id.btn_mute);
        flipBtn = findViewById(R.id.btn_flip);
        cameraBtn = findViewById(R.id.btn_camera);
        swapBtn = findViewById(R.id.btn_swap);
        View btnScreen = findViewById(R.id.btn_screen);
        // Screen sharing replaces the outgoing video track, so its button exists only in video
        // calls.
        btnScreen.setVisibility(video ? View.VISIBLE : View.GONE);
        btnScreen.setOnClickListener(v -> toggleScreenShare());

        nameView.setText(peerName);
        Ui.avatar(findViewById(R.id.call_avatar), peerName, peerId);
        if (incoming) {
            // Show over the lock screen and turn the screen on for incoming calls.
            getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // From API 27 the activity-level setters are used alongside the window flags added
            // above.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
        }

        // standalone hang-up button
        findViewById(R.id.btn_hangup_standalone).setOnClickListener(v -> finishCall(true));
        // A reject sends its own call:reject, so finishCall is told not to send call:hangup as
        // well.
        findViewById(R.id.btn_reject).setOnClickListener(v -> {
            sendSignal("call:reject", null);
            finishCall(false);
        });
        findViewById(R.id.btn_accept).setOnClickListener(v -> acceptIncoming());
        // controls panel: toggle expands/collapses, auto-collapses after 5s
        TextView toggle = findViewById(R.id.btn_toggle_panel);
        toggle.setOnClickListener(v -> togglePanel());
        // Auto-collapse timer: after 5 s setPanelCollapsed(true) hides the big panel and shows the
        // quick bar.
        panelHideRunnable = () -> setPanelCollapsed(true);
        handler.postDelayed(panelHideRunnable, 5000);
        View qMute = findViewById(R.id.btn_q_mute), qCam = findViewById(R.id.btn_q_camera),
                qShare = findViewById(R.id.btn_q_screen), qFlip = findViewById(R.id.btn_q_flip);
        qMute.setOnClickListener(v -> toggleMute());
        // The quick camera button flips only the outgoing video track's enabled flag, and does
        // nothing before the engine has built the track.
        qCam.setOnClickListener(v -> { if (videoTrack != null) videoTrack.setEnabled(!videoTrack.enabled()); });
        qShare.setOnClickListener(v -> toggleScreenShare());
        qFlip.setOnClickListener(v -> switchCamera());
        qCam.setVisibility(video ? View.VISIBLE : View.GONE);
        qShare.setVisibility(video ? View.VISIBLE : View.GONE);
        qFlip.setVisibility(video ? View.VISIBLE : View.GONE);
        muteBtn.setOnClickListener(v -> toggleMute());
        findViewById(R.id.btn_speaker).setOnClickListener(v -> toggleSpeaker());
        findViewById(R.id.btn_q_speaker).setOnClickListener(v -> toggleSpeaker());
        flipBtn.setOnClickListener(v -> switchCamera());
        cameraBtn.setOnClickListener(v -> toggleCamera());
        swapBtn.setOnClickListener(v -> toggleSwap());

        // Audio calls hide the renderers and every video-only control, including the quick-bar
        // ones.
        if (!video) {
            remoteRenderer.setVisibility(View.GONE);
            localRenderer.setVisibility(View.GONE);
            flipBtn.setVisibility(View.GONE);
            cameraBtn.setVisibility(View.GONE);
            swapBtn.setVisibility(View.GONE);
            findViewById(R.id.btn_q_camera).setVisibility(View.GONE);
            findViewById(R.id.btn_q_screen).setVisibility(View.GONE);
            findViewById(R.id.btn_q_flip).setVisibility(View.GONE);
        }
        // Each button shares a holder with its label; a hidden button hides its holder too.
        for (int id : new int[]{R.id.btn_flip, R.id.btn_camera, R.id.btn_swap, R.id.btn_screen,
                R.id.btn_q_camera, R.id.btn_q_screen, R.id.btn_q_flip}) {
            View b = findViewById(id);
            ((View) b.getParent()).setVisibility(b.getVisibility());
        }

        // Registers this screen with the app's call center; finishCall detaches it again.
        App.get().callCenter.attach(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Prompts early, before any engine work; the engine itself is built later by
        // ensureEngineAndPc, which rechecks permissions.
        requestNeededPermissions();

        // Hide legacy UI elements if they still exist in layout
        View legacyToggle = findViewById(R.id.btn_toggle_panel);
        if (legacyToggle != null) legacyToggle.setVisibility(View.GONE);
        View legacyHangup = findViewById(R.id.hangup_holder);
        if (legacyHangup != null) legacyHangup.setVisibility(View.GONE);
        View legacyQuick = findViewById(R.id.quick_actions);
        if (legacyQuick != null) legacyQuick.setVisibility(View.GONE);
        callActions.setVisibility(View.GONE);

        if (incoming) {
            showIncomingUi();
            CallRingtone.start(this);
        } else {
            showActiveControls();
            startOutgoing();
        }
    }

    /**
     * Incoming state: accept/reject row shown, call controls hidden, vibration and the 45 s
     * timeout started; the ringtone is started by onCreate right after this call.
     */
    private void showIncomingUi() {
        statusView.setText(video ? R.string.incoming_video : R.string.incoming_audio);
        incomingActions.setVisibility(View.VISIBLE);
        callActions.setVisibility(View.GONE);
        View q = findViewById(R.id.quick_actions); if (q != null) q.setVisibility(View.GONE);
        View h = findViewById(R.id.hangup_holder); if (h != null) h.setVisibility(View.GONE);
        // Pattern: wait 0 ms, vibrate 800 ms, pause 600 ms, vibrate 800 ms, pause 600 ms; -1 means
        // it plays once without repeating.
        if (vibrator != null) vibrator.vibrate(new long[]{0, 800, 600, 800, 600}, -1);
        handler.postDelayed(missed, 45000);
    }

    /**
     * The invite goes out only after the server returns a positive call id, so every later frame
     * carries that id; the missed-call timer starts only then.
     */
    private void startOutgoing() {
        statusView.setText(R.string.waiting);
        callActions.setVisibility(View.VISIBLE);
        incomingActions.setVisibility(View.GONE);
        // create the call row, then wait for the callee's call:accept
        App app = App.get();
        app.api.async(() -> app.api.createCall(peerId, video ? "video" : "audio", convId),
                new Api.Cb<Long>() {
                    @Override public void ok(Long id) {
                        // The user may have hung up while the request was in flight; a late result
                        // is then ignored.
                        if (finished) return;
                        // A null id becomes 0 and takes the failure path below.
                        callId = id == null ? 0 : id;
                        if (callId <= 0) {           // server returned no call id
                            Ui.toast(CallActivity.this, "发起通话失败");
                            finishCall(false);
                            return;
                        }
                        sendSignal("call:invite", null);
                        handler.postDelayed(missed, 45000);
                    }
                    @Override public void fail(String e) {
                        Ui.toast(CallActivity.this, e);
                        finishCall(false);
                    }
                });
    }

    /**
     * Runs once per call thanks to accepted; stops ringing, the timeout and vibration before
     * sending call:accept to the caller.
     */
    private void acceptIncoming() {
        if (accepted) return;
        accepted = true;
        CallRingtone.stop();
        handler.removeCallbacks(missed);
        if (vibrator != null) vibrator.cancel();
        incomingActions.setVisibility(View.GONE);
        showActiveControls();
        statusView.setText(R.string.connecting);
        sendSignal("call:accept", null);
        // also mark accepted on the server
        long cid = callId;
        if (cid > 0) new Thread(() -> {
            try { App.get().api.acceptCall(cid); } catch (Throwable ignored) {}
        }).start();
        // Builds media and the peer connection with a no-op callback so they are ready before the
        // caller's offer; the offer itself later passes through ensureEngineAndPc again.
        ensureEngineAndPc(() -> { /* wait for call:offer */ });
    }

    // ---- signaling ----
    private void sendSignal(String op, JSONObject extra) {
        try {
            JSONObject o = new JSONObject();
            o.put("op", op);
            o.put("to", peerId);
            o.put("callId", callId);
            if ("call:invite".equals(op)) {       // invite carries the call kind and mode
                o.put("kind", video ? "video" : "audio");
                o.put("convId", convId);
                o.put("mode", "1v1");
            }
            if (extra != null) {
                Iterator<String> it = extra.keys();
                while (it.hasNext()) { String k = it.next(); o.put(k, extra.get(k)); }
            }
            App.get().ws.send(o);
        } catch (Exception ignored) {}
    }

    /** Handles call:* signaling frames; frames for another callId are ignored. */
    public void onWsEvent(JSONObject event) {
        if (finished || event == null) return;
        if (event.has("callId") && event.optLong("callId") > 0 && callId > 0
                && event.optLong("callId") != callId) return;
        String op = event.optString("op");
        if (op != null && op.startsWith("call:")) diag("WS " + op + " from=" + event.optLong("from"));
        // optString yields "" rather than null for a missing op, so the switch never sees null and
        // unknown ops fall through.
        switch (op) {
            case "call:accept":                       // callee answered: caller creates the offer
                // Only the first accept counts on the calling side; repeats are ignored once
                // accepted is set.
                if (isCaller && !accepted) {
                    accepted = true;
                    handler.removeCallbacks(missed);
                    statusView.setText(R.string.connecting);
                    ensureEngineAndPc(this::createOffer);
                }
                break;
            case "call:offer":                        // callee: apply remote offer, send answer
                // An offer that arrives before the local user taps accept is dropped, not queued.
                if (incoming && !accepted) break;     // the local user has not answered yet
                // When accepted is still false here, the call is marked accepted and the timeout
                // cancelled before the offer is applied.
                if (!accepted) { accepted = true; handler.removeCallbacks(missed); statusView.setText(R.string.connecting); }
                ensureEngineAndPc(() -> applyRemoteOffer(event.optJSONObject("sdp")));
                break;
            case "call:answer":
                // An answer that arrives before the peer connection exists is ignored.
                if (pc != null) applyRemoteAnswer(event.optJSONObject("sdp"));
                break;
            case "call:ice":
                JSONObject cand = event.optJSONObject("candidate");
                if (cand != null) addIceCandidate(cand);
                break;
            // Both peer-initiated endings close the call without sending a hangup back.
            case "call:reject": Ui.toast(this, "对方拒绝接听"); finishCall(false); break;
            case "call:hangup": Ui.toast(this, "对方已挂断"); finishCall(false); break;
        }
    }

    // ---- webrtc ----

    private boolean hasMediaPermissions() {
        if (video && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return false;
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Ensures the WebRTC engine (PeerConnection + local audio/video tracks) is up, then runs {@code onReady}.
     * Callbacks queued while permissions are missing or the engine is initializing run once it is ready.
     * {@code onReady} either creates the offer (caller) or applies the remote offer (callee). ICE candidates
     * arriving early are queued and flushed after the remote description is set.
     */
    private void ensureEngineAndPc(Runnable onReady) {
        // The callback is queued before the permission and initialization checks, so a permission
        // prompt or an in-flight build does not lose it.
        if (pc != null) { onReady.run(); return; }
        pendingReadies.add(onReady);
        // onRequestPermissionsResult re-runs the queue once the grant comes back.
        if (!hasMediaPermissions()) { requestNeededPermissions(); return; }   // permission callback retries
        if (initializing) {                                                   // already creating — just queue
            return;
        }
        initializing = true;
        statusView.setText(R.string.connecting);
        // ICE servers come from a blocking API call, so they are loaded on a worker thread and the
        // engine is built back on the UI thread.
        new Thread(() -> {                       // load ICE config off the UI thread
            List<PeerConnection.IceServer> ice = loadIceServers();
            runOnUiThread(() -> {
                // A call that ended while the list loaded builds nothing: finishCall has already
                // released what there was.
                if (finished) return;
                try {
                    initFactory();
                    initMedia();
                    createPeerConnection(ice);
                    // The queue is copied and cleared before running it; since pc is set by now, a
                    // callback that calls ensureEngineAndPc again runs at once instead of
                    // re-queueing.
                    List<Runnable> run = new ArrayList<>(pendingReadies);
                    pendingReadies.clear();
                    initializing = false;
                    for (Runnable r : run) r.run();
                } catch (Exception e) {
                    // On any failure the queued callbacks are discarded and the call ends with a
                    // hangup to the peer.
                    initializing = false;
                    pendingReadies.clear();
                    Ui.toast(this, "通话初始化失败：" + e.getMessage());
                    finishCall(true);
                }
            });
        }).start();
    }

    /** ICE servers from the server API (with optional TURN credentials). */
    private List<PeerConnection.IceServer> loadIceServers() {
        List<PeerConnection.IceServer> list = new ArrayList<>();
        try {
            JSONArray arr = App.get().api.iceServers();
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i);
                if (s == null) continue;
                String username = s.optString("username", null);
                String credential = s.optString("credential", null);
                Object urls = s.opt("urls");
                List<String> urlList = new ArrayList<>();
                if (urls instanceof JSONArray) {
                    JSONArray ua = (JSONArray) urls;
                    for (int j = 0; j < ua.length(); j++) urlList.add(ua.optString(j));
                } else if (urls instanceof String) urlList.add((String) urls);
                for (String url : urlList) {
                    PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(url);
                    // Credentials are applied only when the username is non-empty and a credential
                    // key is present.
                    if (username != null && !username.isEmpty() && credential != null) {
                        b.setUsername(username); b.setPassword(credential);
                    }
                    list.add(b.createIceServer());
                }
            }
        } catch (Exception ignored) {}
        return list;
    }

    /**
     * Runs once per activity because of the factory check; initialize sets up the WebRTC library,
     * then the EGL context is created before the codec factories that need it.
     */
    private void initFactory() {
        if (factory != null) return;
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions());
        eglBase = EglBase.create();
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();
    }

    /**
     * Creates the audio track first, then initializes both renderers on the shared EGL context;
     * audio calls stop there, video calls go on to open a camera, start capture and set up audio
     * routing.
     */
    private void initMedia() {
        // AEC / AGC / NS + high-pass + typing-noise
        MediaConstraints ac = new MediaConstraints();
        // Mandatory goog* constraints switch on echo cancellation, gain control, noise
        // suppression, the high-pass filter and typing-noise detection in the audio source.
        ac.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        ac.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        ac.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        ac.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        ac.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"));
        audioSource = factory.createAudioSource(ac);
        audioTrack = factory.createAudioTrack("audio0", audioSource);
        audioTrack.setEnabled(true);

        remoteRenderer.init(eglBase.getEglBaseContext(), null);
        remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        localRenderer.init(eglBase.getEglBaseContext(), null);
        localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        localRenderer.setMirror(true);
        // Remote = base layer (never on top); local PiP on top with hardware scaler off.
        try {
            // Both SurfaceViews draw in their own layers; these calls keep the local preview's
            // surface above the remote one.
            remoteRenderer.setZOrderMediaOverlay(false);
            localRenderer.setZOrderOnTop(true);
            localRenderer.setEnableHardwareScaler(false);
        } catch (Exception ignored) {}

        if (!video) {
            applySwapLayout();
            return;
        }
        // pick front camera (Camera2 preferred, Camera1 fallback)
        Camera2Enumerator cam2 = new Camera2Enumerator(this);
        String cname = null;
        // Prefers a front-facing Camera2 device, otherwise the first listed one; isFront records
        // which was chosen for mirroring.
        for (String name : cam2.getDeviceNames()) if (cam2.isFrontFacing(name)) { cname = name; break; }
        if (cname == null && cam2.getDeviceNames().length > 0) cname = cam2.getDeviceNames()[0];
        if (cname != null) {
            isFront = cam2.isFrontFacing(cname);
            capturer = cam2.createCapturer(cname, null);
        }
        // Camera1 is tried only if Camera2 produced no capturer, again preferring a front camera;
        // its errors are dropped, leaving capturer null.
        if (capturer == null) {
            try {
                Camera1Enumerator c1 = new Camera1Enumerator(true);
                String[] names = c1.getDeviceNames();
                for (String n : names) if (c1.isFrontFacing(n)) { capturer = c1.createCapturer(n, null); isFront = true; break; }
                if (capturer == null && names.length > 0) { capturer = c1.createCapturer(names[0], null); isFront = c1.isFrontFacing(names[0]); }
            } catch (Exception ignored) {}
        }
        // The false argument marks the source as a camera, not a screencast.
        videoSource = factory.createVideoSource(false);
        videoTrack = factory.createVideoTrack("video0", videoSource);
        // Mirror the local preview only for the front camera.
        localRenderer.setMirror(isFront);
        localRenderer.setEnableHardwareScaler(true);
        videoTrack.addSink(localRenderer);
        localRenderer.setVisibility(View.VISIBLE);
        remoteRenderer.setVisibility(View.VISIBLE);

        if (capturer != null) {
            try {
                // Camera frames are delivered through this helper's own thread into the video
                // source's capturer observer.
                textureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
                capturer.initialize(textureHelper, this, videoSource.getCapturerObserver());
                // Try HD; fall back to 640x480 if the camera can't do it.
                try { capturer.startCapture(1280, 720, 30); }
                catch (Exception e2) { capturer.startCapture(640, 480, 30); }
                // The sink is removed and added again once capture is running, leaving the preview
                // attached once.
                try { videoTrack.removeSink(localRenderer); } catch (Exception ignored) {}
                videoTrack.addSink(localRenderer);
            } catch (Exception e) {
                Ui.toast(this, "摄像头启动失败：" + e.getMessage());
            }
        }
        applySwapLayout();
        // Route the in-call audio explicitly: video -> speaker, audio -> receiver (earpiece).
        speakerOn = video;
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) { am.setMode(AudioManager.MODE_IN_COMMUNICATION); updateAudioRoute(); }
    }

    /** In-call route toggle: true = speaker (免提), false = receiver (听筒). */
    private void toggleSpeaker() {
        speakerOn = !speakerOn;
        updateAudioRoute();
        Ui.toast(this, speakerOn ? "已开启免提" : "已切换到听筒");
    }

    /**
     * From API 31 it picks the built-in speaker or earpiece from the available communication
     * devices; if no device of that type is listed, or on older versions, it falls back to
     * setSpeakerphoneOn. Exceptions are dropped.
     */
    private void updateAudioRoute() {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                int type = speakerOn ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                AudioDeviceInfo target = null;
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices())
                    if (d.getType() == type) { target = d; break; }
                if (target != null) am.setCommunicationDevice(target);
                else am.setSpeakerphoneOn(speakerOn);
            } else {
                am.setSpeakerphoneOn(speakerOn);
            }
        } catch (Exception ignored) {}
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applySwapLayout();   // re-fit positions/sizes for the new orientation
    }

    /**
     * Unified Plan is required for addTrack and RtpSender.setTrack; continual gathering keeps
     * reporting new local candidates through onIceCandidate as networks change.
     */
    private void createPeerConnection(List<PeerConnection.IceServer> ice) {
        PeerConnection.RTCConfiguration rtc = new PeerConnection.RTCConfiguration(ice);
        rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtc.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        pc = factory.createPeerConnection(rtc, observer);
        // A null connection throws here so ensureEngineAndPc's catch ends the call.
        if (pc == null) throw new IllegalStateException("PeerConnection 创建失败");
        List<String> streamIds = Collections.singletonList("stream0");
        // Both tracks share one stream id; only the video sender is kept, for screen sharing.
        if (audioTrack != null) pc.addTrack(audioTrack, streamIds);
        if (videoTrack != null) videoSender = pc.addTrack(videoTrack, streamIds);
        flushPendingIce();       // ICE arriving before remote desc was set
    }

    /**
     * Keeps the last message, shows it in the status line on the UI thread and appends a
     * timestamped line to call.log in the app's external files directory; it is also called from
     * WebRTC callbacks, and file errors are dropped.
     */
    private void diag(String msg) {
        diagText = msg;
        if (statusView != null) runOnUiThread(() -> {
            try { statusView.setText("连接中 · " + msg); } catch (Exception ignored) {}
        });
        try {
            java.io.File f = new java.io.File(getExternalFilesDir(null), "call.log");
            java.io.FileWriter w = new java.io.FileWriter(f, true);
            w.write(System.currentTimeMillis() + " " + msg + "\n");
            w.close();
        } catch (Exception ignored) {}
    }

    /**
     * UI changes made from these callbacks are posted with runOnUiThread.
     */
    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
        // CONNECTED or COMPLETED starts the in-call state once; FAILED only updates the status
        // text and leaves the call open.
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
            diag("ICE " + s);
            runOnUiThread(() -> {
                if (s == PeerConnection.IceConnectionState.CONNECTED
                        || s == PeerConnection.IceConnectionState.COMPLETED) onConnected();
                else if (s == PeerConnection.IceConnectionState.FAILED)
                    statusView.setText("连接失败，请重试");
            });
        }
        @Override public void onIceConnectionReceivingChange(boolean b) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
        // Sends each local candidate as call:ice with candidate, sdpMid and sdpMLineIndex, the
        // same keys addIceCandidate reads on the receiving side.
        @Override public void onIceCandidate(IceCandidate c) {
            try {
                JSONObject cj = new JSONObject();
                cj.put("candidate", c.sdp);
                cj.put("sdpMid", c.sdpMid);
                cj.put("sdpMLineIndex", c.sdpMLineIndex);
                JSONObject extra = new JSONObject();
                extra.put("candidate", cj);
                sendSignal("call:ice", extra);
            } catch (Exception ignored) {}
        }
        @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
        @Override public void onAddStream(MediaStream s) {}
        @Override public void onRemoveStream(MediaStream s) {}
        @Override public void onDataChannel(DataChannel d) {}
        @Override public void onRenegotiationNeeded() {}
        // Only video needs a sink; WebRTC plays remote audio tracks itself.
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            MediaStreamTrack track = receiver.track();
            if (track instanceof VideoTrack) {
                runOnUiThread(() -> {
                    ((VideoTrack) track).addSink(remoteRenderer);
                    remoteRenderer.setVisibility(View.VISIBLE);
                });
            }
        }
    };

    // ---- sdp exchange ----
    private void applyRemoteOffer(JSONObject sdpObj) {
        if (pc == null || sdpObj == null) return;
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdpObj.optString("sdp"));
        pc.setRemoteDescription(new SdpAdapter() {
            @Override public void onSetSuccess() {
                // remoteSet must be true before the flush, or flushPendingIce returns without
                // adding the queued candidates. Both run on the UI thread, where addIceCandidate
                // queues them. The answer is created only after the offer has been applied.
                runOnUiThread(() -> { remoteSet = true; flushPendingIce(); });
                createAnswer();
            }
            @Override public void onSetFailure(String error) {
                diag("APPLY_OFFER_FAIL " + error);
                Ui.toast(CallActivity.this, "接听失败：" + error);
                finishCall(false);
            }
        }, offer);
    }

    /**
     * Caller side: on success marks the remote description as set and adds candidates that arrived
     * early.
     */
    private void applyRemoteAnswer(JSONObject sdpObj) {
        if (pc == null || sdpObj == null) return;
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdpObj.optString("sdp"));
        pc.setRemoteDescription(new SdpAdapter() {
            @Override public void onSetSuccess() {
                runOnUiThread(() -> { remoteSet = true; flushPendingIce(); });
            }
        }, answer);
    }

    /**
     * Video is requested from the peer only in video calls. The offer becomes the local
     * description first and is sent only after that succeeds, so sendSdp can read it back from pc.
     */
    private void createOffer() {
        MediaConstraints c = new MediaConstraints();
        c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", video ? "true" : "false"));
        pc.createOffer(new SdpAdapter() {
            @Override public void onCreateSuccess(SessionDescription sdp) {
                pc.setLocalDescription(new SdpAdapter() {
                    @Override public void onSetSuccess() { sendSdp("call:offer", SessionDescription.Type.OFFER); }
                }, sdp);
            }
            @Override public void onCreateFailure(String error) {
                Ui.toast(CallActivity.this, "创建通话失败：" + error);
                finishCall(false);
            }
        }, c);
    }

    /**
     * Mirrors createOffer: the answer is applied locally, then sent as call:answer; a failure ends
     * the call without a hangup.
     */
    private void createAnswer() {
        MediaConstraints c = new MediaConstraints();
        pc.createAnswer(new SdpAdapter() {
            @Override public void onCreateSuccess(SessionDescription sdp) {
                pc.setLocalDescription(new SdpAdapter() {
                    @Override public void onSetSuccess() { sendSdp("call:answer", SessionDescription.Type.ANSWER); }
                }, sdp);
            }
            @Override public void onCreateFailure(String error) {
                diag("CREATE_ANSWER_FAIL " + error);
                Ui.toast(CallActivity.this, "接听失败：" + error);
                finishCall(false);
            }
        }, c);
    }

    /**
     * Reads the applied local description from pc rather than the object passed to the callback;
     * the type becomes "offer" or "answer", and nothing is sent if no local description exists.
     */
    private void sendSdp(String op, SessionDescription.Type type) {
        try {
            SessionDescription local = pc.getLocalDescription();
            if (local == null) return;
            JSONObject sdp = new JSONObject();
            sdp.put("type", type == SessionDescription.Type.OFFER ? "offer" : "answer");
            sdp.put("sdp", local.description);
            JSONObject extra = new JSONObject();
            extra.put("sdp", sdp);
            sendSignal(op, extra);
        } catch (Exception ignored) {}
    }

    private void addIceCandidate(JSONObject c) {
        // Missing fields become "" or 0 through optString and optInt.
        IceCandidate cand = new IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate"));
        if (pc == null || !remoteSet) { pendingIce.add(cand); return; }   // queue until pc + remote desc exist
        try { pc.addIceCandidate(cand); } catch (Exception ignored) {}
    }

    /**
     * Adds queued candidates in arrival order only once both pc and a remote description exist,
     * then empties the queue; per-candidate failures are dropped.
     */
    private void flushPendingIce() {
        if (pc == null || !remoteSet) return;
        for (IceCandidate c : pendingIce) {
            try { pc.addIceCandidate(c); } catch (Exception ignored) {}
        }
        pendingIce.clear();
    }

    /**
     * Runs once per call; startedAt is set only the first time, so the timer and the reported
     * duration count from the first connect.
     */
    private void onConnected() {
        if (connected) return;
        connected = true;
        if (startedAt == 0) startedAt = System.currentTimeMillis();
        statusView.setText(R.string.in_call);
        timerView.setVisibility(View.VISIBLE);
        handler.post(tick);
        if (vibrator != null) vibrator.cancel();
    }

    /**
     * Only the screen-capture consent result is handled; refusal or missing data just shows a
     * toast.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SCREEN_SHARE) {
            if (resultCode == RESULT_OK && data != null) startScreenShare(resultCode, data);
            else Ui.toast(this, "已取消屏幕共享");
        }
    }

    /**
     * Audio calls refuse; while sharing, a tap stops it; otherwise the system consent dialog is
     * opened and the answer arrives in onActivityResult.
     */
    private void toggleScreenShare() {
        if (!video) {
            Ui.toast(this, "仅视频通话支持屏幕共享");
            return;
        }
        if (sharingScreen) {
            stopScreenShare();
            return;
        }
        // MediaProjection consent dialog -> onActivityResult
        try {
            MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(mgr.createScreenCaptureIntent(), REQ_SCREEN_SHARE);
        } catch (Exception e) {
            Ui.toast(this, "无法启动屏幕共享：" + e.getMessage());
        }
    }

    /**
     * The consent result is handed to the foreground service, then a worker thread polls for the
     * capturer the service publishes; the screen source, track and capture are built back on the
     * UI thread.
     */
    private void startScreenShare(int resultCode, Intent data) {
        // Start the screen-share foreground service first, then take the capturer it produces.
        try {
            Intent svc = new Intent(this, ScreenShareService.class);
            svc.putExtra("resultCode", resultCode);
            svc.putExtra("data", data);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) startForegroundService(svc);
            else startService(svc);
        } catch (Exception e) {
            Ui.toast(this, "启动屏幕共享服务失败：" + e.getMessage());
            return;
        }
        new Thread(() -> {
            ScreenCapturerAndroid cap = null;
            for (int i = 0; i < 30; i++) {                       // ~3s for the service to publish it
                cap = ScreenShareService.takeCapturer();
                if (cap != null) break;
                try { Thread.sleep(100); } catch (InterruptedException ignored) {}
            }
            // Copied into a final local so the UI-thread lambda can use it.
            ScreenCapturerAndroid fCap = cap;
            runOnUiThread(() -> {
                if (fCap == null) {
                    Ui.toast(this, "屏幕共享启动失败");
                    stopService(new Intent(this, ScreenShareService.class));
                    return;
                }
                try {
                    screenSource = factory.createVideoSource(false);
                    // Screen frames go to the local preview as well as to the peer, at 1280x720
                    // and 15 fps.
                    screenTrack = factory.createVideoTrack("screen0", screenSource);
                    screenTrack.addSink(localRenderer);          // show my own screen in the local PiP
                    // Screen frames get a SurfaceTextureHelper of their own: the camera's takes
                    // one listener only, and there is none without a camera.
                    screenCapturer = fCap;
                    screenHelper = SurfaceTextureHelper.create("ScreenCaptureThread", eglBase.getEglBaseContext());
                    fCap.initialize(screenHelper, this, screenSource.getCapturerObserver());
                    fCap.startCapture(1280, 720, 15);
                    // Swaps the outgoing video to the screen track without renegotiating SDP. The
                    // sender does not own the track: this screen disposes it.
                    if (videoSender != null) videoSender.setTrack(screenTrack, false);
                    sharingScreen = true;
                    Ui.toast(this, "已开始共享屏幕");
                } catch (Exception e2) {
                    Ui.toast(this, "共享屏幕失败：" + e2.getMessage());
                    stopScreenShare();
                }
            });
        }).start();
    }

    /**
     * The flag is cleared first; the sender goes back to the camera track before the screen track
     * is disposed, then capturer, helper, track and source are released and nulled, and the
     * service is stopped. The toast is shown even if nothing was being shared.
     */
    private void stopScreenShare() {
        sharingScreen = false;
        try {
            if (videoSender != null && videoTrack != null) videoSender.setTrack(videoTrack, false);
            if (screenCapturer != null) { screenCapturer.stopCapture(); screenCapturer.dispose(); screenCapturer = null; }
            if (screenHelper != null) { screenHelper.dispose(); screenHelper = null; }
            if (screenTrack != null) { screenTrack.dispose(); screenTrack = null; }
            if (screenSource != null) { screenSource.dispose(); screenSource = null; }
        } catch (Exception ignored) {}
        try {
            stopService(new Intent(this, ScreenShareService.class));
            ScreenShareService.clear();
        } catch (Exception ignored) {}
        Ui.toast(this, "已停止屏幕共享");
    }

    /**
     * Needs a video call and a camera capturer; the switch result arrives on a WebRTC thread, so
     * the mirror change and toast are posted to the UI thread.
     */
    private void switchCamera() {
        if (!(video && capturer instanceof CameraVideoCapturer)) {
            Ui.toast(this, "当前设备不支持切换摄像头");
            return;
        }
        ((CameraVideoCapturer) capturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override public void onCameraSwitchDone(boolean isFrontNow) {
                isFront = isFrontNow;
                runOnUiThread(() -> {
                    localRenderer.setMirror(isFront);     // only the PiP follows the camera
                    Ui.toast(CallActivity.this, isFront ? "已切换前置摄像头" : "已切换后置摄像头");
                });
            }
            @Override public void onCameraSwitchError(String reason) {
                runOnUiThread(() -> Ui.toast(CallActivity.this, "切换摄像头失败：" + reason));
            }
        });
    }

    /**
     * Disabling the track stops the picture going to the peer while the camera stays open; the
     * local preview drops to 15% opacity.
     */
    private void toggleCamera() {
        cameraOn = !cameraOn;
        if (videoTrack != null) videoTrack.setEnabled(cameraOn);
        // Local preview: dim while the camera is off.
        if (localRenderer != null) localRenderer.setAlpha(cameraOn ? 1.0f : 0.15f);
        cameraBtn.setImageResource(cameraOn ? R.drawable.ic_video : R.drawable.ic_camera_off);
        Ui.toast(this, cameraOn ? "摄像头已打开" : "摄像头已关闭");
    }

    /** Collapse/expand the hang-up + controls panel ("收起" / "展开"). */
    private void togglePanel() {
        boolean hide = callActions.getVisibility() == View.VISIBLE;     // currently expanded -> collapse
        setPanelCollapsed(hide);
        if (!hide) {                                                    // just expanded -> auto-hide again
            handler.removeCallbacks(panelHideRunnable);
            handler.postDelayed(panelHideRunnable, 5000);
        }
    }

    /**
     * The big panel and the quick bar are shown alternately; the auto-hide timer is cancelled and
     * rearmed only when the panel is expanded.
     */
    private void setPanelCollapsed(boolean collapsed) {
        callActions.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        View q = findViewById(R.id.quick_actions);
        if (q != null) q.setVisibility(collapsed ? View.VISIBLE : View.GONE);
        TextView t = findViewById(R.id.btn_toggle_panel);
        if (t != null) t.setText(collapsed ? "展开" : "收起");
        handler.removeCallbacks(panelHideRunnable);
        if (!collapsed) handler.postDelayed(panelHideRunnable, 5000);
    }

    /** During the call: show the quick bar + the standalone hang-up; hide the big panel. */
    private void showActiveControls() {
        callActions.setVisibility(View.GONE);
        View t = findViewById(R.id.btn_toggle_panel);
        if (t != null) t.setVisibility(View.GONE);     // expand button hidden — hang-up is always visible
        View q = findViewById(R.id.quick_actions);
        if (q != null) {
            q.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_q_camera).setVisibility(video ? View.VISIBLE : View.GONE);
            findViewById(R.id.btn_q_screen).setVisibility(video ? View.VISIBLE : View.GONE);
            findViewById(R.id.btn_q_flip).setVisibility(video ? View.VISIBLE : View.GONE);
        }
        View h = findViewById(R.id.hangup_holder);
        if (h != null) h.setVisibility(View.VISIBLE);
    }

    /**
     * muted is kept even before the audio track exists; once it exists its enabled flag is the
     * inverse of muted.
     */
    private void toggleMute() {
        muted = !muted;
        if (audioTrack != null) audioTrack.setEnabled(!muted);
        muteBtn.setImageResource(muted ? R.drawable.ic_mic_off : R.drawable.ic_mic);
        Ui.toast(this, muted ? "已静音" : "已取消静音");
    }

    /**
     * Audio calls ignore the swap; the large and small feeds trade places through applySwapLayout.
     */
    private void toggleSwap() {
        if (!video) return;
        swapped = !swapped;
        swapBtn.setImageResource(R.drawable.ic_swap);
        applySwapLayout();
        Ui.toast(this, swapped ? "大画面：我的摄像头" : "大画面：对方画面");
    }

    /** Lay out the two feeds: the "large" one fills the screen, the other is a PiP in the top-end corner. */
    private void applySwapLayout() {
        if (!video || remoteRenderer == null || localRenderer == null) return;
        boolean land = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int pipW = Ui.dp(this, land ? 180 : 110), pipH = Ui.dp(this, land ? 120 : 150);
        int margin = Ui.dp(this, 12);
        // The large feed matches the parent in both directions.
        FrameLayout.LayoutParams big = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams pip = new FrameLayout.LayoutParams(pipW, pipH, Gravity.TOP | Gravity.END);
        pip.setMargins(0, margin, margin, 0);
        if (swapped) {                     // me large (full), them small (PiP)
            remoteRenderer.setLayoutParams(pip);
            localRenderer.setLayoutParams(big);
            remoteRenderer.bringToFront();
        } else {
            localRenderer.setLayoutParams(pip);
            remoteRenderer.setLayoutParams(big);
            localRenderer.bringToFront();
        }
    }

    /**
     * Asks for the camera only in video calls and the microphone always; nothing is requested when
     * both are already granted.
     */
    private void requestNeededPermissions() {
        List<String> need = new ArrayList<>();
        if (video && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.CAMERA);
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.RECORD_AUDIO);
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), REQ_PERMS);
    }

    /**
     * Any denied permission ends the call without a hangup. Otherwise each queued callback goes
     * back through ensureEngineAndPc: the first one starts the build and the rest queue behind it
     * because initializing is then true.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_PERMS) return;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                Ui.toast(this, "需要摄像头/麦克风权限才能通话");
                finishCall(false);
                return;
            }
        }
        // retry all queued readies now that permission allows ensureEngineAndPc to proceed
        if (!pendingReadies.isEmpty() && !initializing) {
            List<Runnable> run = new ArrayList<>(pendingReadies);
            pendingReadies.clear();
            for (Runnable r : run) ensureEngineAndPc(r);
        }
    }

    /**
     * Ends the call, records its outcome on the server and releases all media resources.
     * {@code notifyPeer} controls whether call:hangup is sent to the peer.
     */
    private void finishCall(boolean notifyPeer) {
        if (finished) return;
        finished = true;
        CallRingtone.stop();
        // Clears every pending runnable on the main handler at once, including the timer tick, the
        // missed-call timeout and the panel auto-hide.
        handler.removeCallbacksAndMessages(null);
        if (notifyPeer) sendSignal("call:hangup", null);
        // Record the outcome: answered once connected, otherwise missed / declined / canceled.
        if (callId > 0) {
            // Examples: connected and ended 73 s later gives "answered" with 73; an incoming call
            // that timed out gives "missed" and one rejected gives "declined"; an outgoing call
            // hung up before connecting gives "canceled"; all unconnected calls report 0 seconds.
            int dur = startedAt > 0 ? (int) ((System.currentTimeMillis() - startedAt) / 1000) : 0;
            String status;
            if (startedAt > 0) status = "answered";
            else if (incoming && !accepted) status = missedCall ? "missed" : "declined";
            else status = missedCall ? "missed" : "canceled";
            App.get().api.endCall(callId, status, dur);
        }
        if (vibrator != null) vibrator.cancel();
        // Screen share is stopped while the PeerConnection and its sender still exist, so the
        // sender is switched back first.
        if (sharingScreen) stopScreenShare();
        // The peer connection is closed and disposed before the capturer, tracks and sources it
        // was using; each group's errors are dropped so later releases still run.
        try { if (pc != null) { pc.close(); pc.dispose(); } } catch (Exception ignored) {}
        try { if (capturer != null) capturer.dispose(); } catch (Exception ignored) {}
        try { if (textureHelper != null) textureHelper.dispose(); } catch (Exception ignored) {}
        try {
            if (videoTrack != null) videoTrack.dispose();
            if (videoSource != null) videoSource.dispose();
            if (audioTrack != null) audioTrack.dispose();
            if (audioSource != null) audioSource.dispose();
        } catch (Exception ignored) {}
        // Renderers are released before the factory and the EGL context they were initialized on.
        try { if (remoteRenderer != null) remoteRenderer.release(); if (localRenderer != null) localRenderer.release(); } catch (Exception ignored) {}
        try { if (factory != null) factory.dispose(); if (eglBase != null) eglBase.release(); } catch (Exception ignored) {}
        // Gives back the audio mode and route that initMedia and the speaker toggle set.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            am.setMode(AudioManager.MODE_NORMAL);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) am.clearCommunicationDevice(); else am.setSpeakerphoneOn(false);
        }
        // Detaches from the call center before closing the screen.
        App.get().callCenter.detach(this);
        finish();
    }

    @Override protected void onDestroy() {
        // When the activity is destroyed without finishCall (for example by the back key), the
        // call is ended as a hang-up: the peer is told and every media resource is released.
        if (!finished) finishCall(true);
        super.onDestroy();
    }

    /** Convenience no-op SdpObserver. */
    private static class SdpAdapter implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sdp) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }
}
