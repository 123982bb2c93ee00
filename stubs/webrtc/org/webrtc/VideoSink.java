// Stand-in for org.webrtc (no media): something a VideoTrack can render into (no frames exist here).
package org.webrtc;

public interface VideoSink {
}
