// Stand-in for org.webrtc (no media): source of video decoders.
package org.webrtc;

public interface VideoDecoderFactory {
}
