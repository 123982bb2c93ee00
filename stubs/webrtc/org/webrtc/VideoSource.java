// Stand-in for org.webrtc (no media): a video source; its capturer observer receives no frames.
package org.webrtc;

public class VideoSource extends MediaSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {};

    public CapturerObserver getCapturerObserver() { return capturerObserver; }
}
