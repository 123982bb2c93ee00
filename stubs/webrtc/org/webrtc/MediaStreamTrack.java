// Stand-in for org.webrtc (no media): a track with an id, a kind ("audio"/"video") and an enabled flag.
package org.webrtc;

public class MediaStreamTrack {
    final String id, kind;
    private volatile boolean enabled = true;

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

    public void dispose() {}
}
