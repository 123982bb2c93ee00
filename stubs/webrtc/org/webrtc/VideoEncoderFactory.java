// Stand-in for org.webrtc (no media): source of video encoders.
package org.webrtc;

public interface VideoEncoderFactory {
}
