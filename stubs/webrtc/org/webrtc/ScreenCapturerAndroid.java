// Stand-in for org.webrtc (no media): screen capturer for a MediaProjection permission result; it captures nothing.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {}

    @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}

    @Override public void startCapture(int width, int height, int framerate) {}

    @Override public void stopCapture() {}

    @Override public void dispose() {}
}
