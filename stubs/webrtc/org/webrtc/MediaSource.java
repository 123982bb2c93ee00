// Stand-in for org.webrtc (no media): base of audio and video sources.
package org.webrtc;

public class MediaSource {
    public void dispose() {}
}
