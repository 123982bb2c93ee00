// Stand-in for org.webrtc (no media): a video track; it keeps its sinks but has no frames to give them.
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();

    VideoTrack(String id) { super(id, "video"); }

    public void addSink(VideoSink sink) {
        checkNotDisposed();
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        checkNotDisposed();
        sinks.remove(sink);
    }

    @Override public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
