// Stand-in for org.webrtc (no media): a microphone source that records nothing.
package org.webrtc;

public class AudioSource extends MediaSource {
}
