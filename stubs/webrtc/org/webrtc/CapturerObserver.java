// Stand-in for org.webrtc (no media): where a capturer would deliver frames.
package org.webrtc;

public interface CapturerObserver {
}
