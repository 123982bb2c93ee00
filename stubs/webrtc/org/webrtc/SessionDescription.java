// Stand-in for org.webrtc (no media): an SDP text with its type.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        public String canonicalForm() { return name().toLowerCase(Locale.US); }

        // Unknown names throw IllegalArgumentException, as in WebRTC.
        public static Type fromCanonicalForm(String canonical) { return Type.valueOf(canonical.toUpperCase(Locale.US)); }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
