// Stand-in for org.webrtc (no media): sending side of an m-section; its id and stream ids go into the a=msid line.
package org.webrtc;

import java.util.List;

public class RtpSender {
    final String id, kind;
    volatile MediaStreamTrack track;
    List<String> streamIds;
    // WebRTC's sender owns the wrapper it makes for the added track; here that is the caller's own object, so it starts unowned.
    private boolean ownsTrack;

    RtpSender(String id, String kind, MediaStreamTrack track, List<String> streamIds) {
        this.id = id;
        this.kind = kind;
        this.track = track;
        this.streamIds = streamIds;
    }

    public MediaStreamTrack track() { return track; }

    /** Swaps the sent track without renegotiation; a track of the other kind is refused. An owned track is disposed when swapped out. */
    public boolean setTrack(MediaStreamTrack t, boolean takeOwnership) {
        if (t != null && !t.kind.equals(kind)) return false;
        if (track != null && ownsTrack) track.dispose();
        track = t;
        ownsTrack = takeOwnership;
        return true;
    }
}
