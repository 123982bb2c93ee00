// Stand-in for org.webrtc (no media): an EGL context holder without any EGL.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {};

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() {}
}
