// Stand-in for org.webrtc (no media): key/value constraints; PeerConnection reads OfferToReceiveAudio/Video.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        /**
         * Unlike WebRTC, there are no getKey/getValue accessors, and the fields are
         * package-private.
         */
        final String key, value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();
}
