// Stand-in for org.webrtc (no media): a data channel (none are ever opened here).
package org.webrtc;

public class DataChannel {
}
