// Stand-in for org.webrtc (no media): a track with an id, a kind ("audio"/"video") and an enabled flag.
package org.webrtc;

public class MediaStreamTrack {
    final String id, kind;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String kind() { return kind; }

    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /** As in WebRTC, a disposed track refuses further use. */
    void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }

    public void dispose() {
        checkNotDisposed();
        disposed = true;
    }
}
