// Stand-in for org.webrtc (no media): a remote stream, known by the stream id of its a=msid line.
package org.webrtc;

public class MediaStream {
    private final String id;

    MediaStream(String id) { this.id = id; }

    public String getId() { return id; }
}
