// Stand-in for org.webrtc (no media): holder of the capture thread's texture; there is none here.
package org.webrtc;

public class SurfaceTextureHelper {
    private VideoSink listener;

    private SurfaceTextureHelper() {}

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    /** One capturer listens at a time: as in WebRTC, a second listener is refused. */
    public synchronized void startListening(VideoSink listener) {
        if (this.listener != null) throw new IllegalStateException("SurfaceTextureHelper listener has already been set.");
        this.listener = listener;
    }

    public synchronized void stopListening() { listener = null; }

    public void dispose() {}
}
