// Stand-in for org.webrtc (no media): writes and reads plain SDP, offers host ICE candidates and reports CONNECTED once both descriptions are set.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

/**
 * State changes happen in the calling thread; observers are called later on one shared
 * "signaling" thread, as WebRTC does.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    /**
     * WebRTC's provisional-answer states are missing, so a PRANSWER is handled here like a final
     * answer and leads straight to STABLE.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final List<String> urls;
        public final String username, password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "", password = "";

            Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String username) { this.username = username; return this; }

            public Builder setPassword(String password) { this.password = password; return this; }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** One m= section (transceiver). mid is null until it is offered or matched to a remote section. */
    private static class Section {
        final String kind;
        final RtpSender sender;
        String mid, remoteDir;
        RtpReceiver receiver;
        boolean remoteSending;

        Section(String kind, RtpSender sender) {
            this.kind = kind;
            this.sender = sender;
        }
    }

    private static final Executor SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });

    private final RTCConfiguration config;
    private final Observer observer;
    private final List<Section> sections = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final long sessionId = ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
    private int version = 2;
    private SessionDescription local, remote;
    private SignalingState signaling = SignalingState.STABLE;
    private boolean gathered, connected;
    private volatile boolean closed;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    /** Runs a callback on the signaling thread unless the connection is closed by then. */
    private void post(Runnable r) {
        SIGNALING.execute(() -> { if (!closed) r.run(); });
    }

    /** Reuses a transceiver that never sent (e.g. one the remote offered), else adds a new one. */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        // A track may be added twice, or after close, in this stub, whereas WebRTC refuses both
        // and throws.
        for (Section s : sections) {
            if (s.kind.equals(track.kind) && s.sender.track == null && s.sender.streamIds.isEmpty()) {
                s.sender.track = track;
                s.sender.streamIds = streamIds;
                return s.sender;
            }
        }
        Section s = new Section(track.kind, new RtpSender(track.id, track.kind, track, streamIds));
        sections.add(s);
        return s.sender;
    }

    /** The m-section stays; it just stops sending. */
    public synchronized boolean removeTrack(RtpSender sender) {
        sender.track = null;
        return true;
    }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> list = new ArrayList<>();
        for (Section s : sections) list.add(s.sender);
        return list;
    }

    public synchronized SessionDescription getLocalDescription() { return local; }

    public synchronized void createOffer(SdpObserver o, MediaConstraints constraints) {
        // OfferToReceiveAudio/Video adds a receive-only section when none of that kind exists.
        for (MediaConstraints.KeyValuePair p : constraints.mandatory) {
            if (!p.key.startsWith("OfferToReceive") || !"true".equals(p.value)) continue;
            String kind = p.key.substring(14).toLowerCase(Locale.ROOT);
            boolean has = false;
            for (Section s : sections) has |= s.kind.equals(kind);
            if (!has) sections.add(new Section(kind, new RtpSender(UUID.randomUUID().toString(), kind, null, new ArrayList<>())));
        }
        for (Section s : sections) {
            for (int n = 0; s.mid == null; n++) if (section(String.valueOf(n)) == null) s.mid = String.valueOf(n);
        }
        String sdp = write(true);
        post(() -> o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
    }

    public synchronized void createAnswer(SdpObserver o, MediaConstraints constraints) {
        if (signaling != SignalingState.HAVE_REMOTE_OFFER) {
            post(() -> o.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state."));
            return;
        }
        String sdp = write(false);
        post(() -> o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp)));
    }

    public synchronized void setLocalDescription(SdpObserver o, SessionDescription sdp) {
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        List<String[]> media = parse(sdp.description);
        if (media == null || (offer ? signaling == SignalingState.HAVE_REMOTE_OFFER : signaling != SignalingState.HAVE_REMOTE_OFFER)) {
            String error = media == null ? "Failed to parse SessionDescription." : "Called in wrong state: " + signaling;
            post(() -> o.onSetFailure(error));
            return;
        }
        local = sdp;
        SignalingState state = signaling = offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
        post(() -> observer.onSignalingChange(state));
        post(o::onSetSuccess);
        // Candidates are gathered once, for the first (bundled) m-section.
        if (!gathered && !media.isEmpty()) {
            gathered = true;
            String mid = media.get(0)[1];
            // Only two fixed loopback host candidates are made, and the configured ICE servers are
            // never read, unlike WebRTC, which gathers from real interfaces and STUN/TURN servers.
            int port = ThreadLocalRandom.current().nextInt(49152, 65536);
            boolean once = config.continualGatheringPolicy != ContinualGatheringPolicy.GATHER_CONTINUALLY;
            post(() -> {
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
                observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:2 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0"));
                if (once) observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            });
        }
        maybeConnect();
    }

    public synchronized void setRemoteDescription(SdpObserver o, SessionDescription sdp) {
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        List<String[]> media = parse(sdp.description);
        if (media == null || (offer ? signaling == SignalingState.HAVE_LOCAL_OFFER : signaling != SignalingState.HAVE_LOCAL_OFFER)) {
            String error = media == null ? "Failed to parse SessionDescription." : "Called in wrong state: " + signaling;
            post(() -> o.onSetFailure(error));
            return;
        }
        List<Section> ordered = new ArrayList<>();
        List<Runnable> added = new ArrayList<>();
        for (String[] m : media) {
            Section s = section(m[1]);
            if (s == null && offer) {
                // Match an unnegotiated local section of the same kind, else open a new one.
                for (Section x : sections) if (s == null && x.mid == null && x.kind.equals(m[0])) s = x;
                if (s == null) sections.add(s = new Section(m[0], new RtpSender(UUID.randomUUID().toString(), m[0], null, new ArrayList<>())));
                s.mid = m[1];
            }
            if (s == null) continue;
            ordered.add(s);
            s.remoteDir = m[2];
            boolean sends = m[2].startsWith("send");
            if (sends && !s.remoteSending) {
                String trackId = m[4] != null ? m[4] : UUID.randomUUID().toString();
                if (s.receiver == null) s.receiver = new RtpReceiver("video".equals(m[0]) ? new VideoTrack(trackId) : new AudioTrack(trackId));
                RtpReceiver receiver = s.receiver;
                MediaStream[] streams = m[3] == null || "-".equals(m[3]) ? new MediaStream[0] : new MediaStream[] { new MediaStream(m[3]) };
                added.add(() -> observer.onAddTrack(receiver, streams));
            }
            s.remoteSending = sends;
        }
        // The offerer fixes the m-line order; answers keep it.
        if (offer) {
            sections.removeAll(ordered);
            sections.addAll(0, ordered);
        }
        remote = sdp;
        SignalingState state = signaling = offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
        post(() -> observer.onSignalingChange(state));
        for (Runnable r : added) post(r);
        post(o::onSetSuccess);
        maybeConnect();
    }

    /** Stored only: there is no transport to check them against. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remote == null) return false;
        remoteCandidates.add(candidate);
        return true;
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            signaling = SignalingState.CLOSED;
        }
        SIGNALING.execute(() -> {
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        });
    }

    /**
     * Only closes here, whereas WebRTC's dispose also disposes its senders, receivers and native
     * object, after which the connection may not be used.
     */
    public void dispose() { close(); }

    private void maybeConnect() {
        // CONNECTED is reported with no connectivity check once both descriptions are set and
        // candidates are gathered. Remote candidates play no part, unlike WebRTC, where the state
        // depends on checks against them.
        if (connected || !gathered || local == null || remote == null) return;
        connected = true;
        post(() -> {
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        });
    }

    private Section section(String mid) {
        for (Section s : sections) if (mid.equals(s.mid)) return s;
        return null;
    }

    /** Offer: every section. Answer: the remote's sections, directions narrowed to what the remote accepts. */
    private String write(boolean offer) {
        StringBuilder bundle = new StringBuilder(), body = new StringBuilder();
        for (Section s : sections) {
            if (offer ? s.mid == null : s.remoteDir == null) continue;
            boolean send = s.sender.track != null && (offer || s.remoteDir.contains("recv"));
            boolean recv = offer || s.remoteDir.startsWith("send");
            boolean audio = "audio".equals(s.kind);
            bundle.append(' ').append(s.mid);
            // Codecs are fixed to Opus and VP8, and the text has no ICE credentials, fingerprint
            // or candidates, unlike SDP made by WebRTC.
            body.append("m=").append(s.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(s.mid)
                    .append("\r\na=").append(send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive")).append("\r\n");
            if (send) for (String id : s.sender.streamIds) body.append("a=msid:").append(id).append(' ').append(s.sender.id).append("\r\n");
            body.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return "v=0\r\no=- " + sessionId + " " + version++ + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + (bundle.length() > 0 ? "a=group:BUNDLE" + bundle + "\r\n" : "") + body;
    }

    /** Each m= section as {kind, mid, direction, msid stream id, msid track id}; null if it is not SDP. */
    private static List<String[]> parse(String sdp) {
        // Any text starting with v=0 is accepted however malformed, while WebRTC's parser rejects
        // invalid SDP.
        if (sdp == null || !sdp.startsWith("v=0")) return null;
        List<String[]> out = new ArrayList<>();
        String[] m = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) out.add(m = new String[] { line.substring(2).split(" ")[0], String.valueOf(out.size()), "sendrecv", null, null });
            else if (m == null) continue;
            else if (line.startsWith("a=mid:")) m[1] = line.substring(6);
            else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) m[2] = line.substring(2);
            else if (line.startsWith("a=msid:")) {
                String[] p = line.substring(7).split(" ");
                m[3] = p[0];
                m[4] = p.length > 1 ? p[1] : null;
            }
        }
        return out;
    }
}
