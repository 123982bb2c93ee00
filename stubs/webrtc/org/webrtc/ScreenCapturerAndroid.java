// Stand-in for org.webrtc (no media): screen capturer for a MediaProjection permission result; it captures nothing.
package org.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

/** As in WebRTC, starting turns the permission result into a projection and listens on the texture helper. */
public class ScreenCapturerAndroid implements VideoCapturer, VideoSink {
    private final Intent data;
    private final MediaProjection.Callback callback;
    private SurfaceTextureHelper helper;
    private MediaProjectionManager manager;
    private MediaProjection projection;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        data = mediaProjectionPermissionResultData;
        callback = mediaProjectionCallback;
    }

    @Override public synchronized void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        // The observer is neither checked nor stored, unlike WebRTC, which also throws when it is
        // null.
        if (helper == null) throw new RuntimeException("surfaceTextureHelper not set.");
        this.helper = helper;
        manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @Override public synchronized void startCapture(int width, int height, int framerate) {
        projection = manager.getMediaProjection(Activity.RESULT_OK, data);
        projection.registerCallback(callback, null);
        helper.startListening(this);
    }

    @Override public synchronized void stopCapture() {
        if (helper != null) helper.stopListening();
        if (projection != null) {
            projection.unregisterCallback(callback);
            projection.stop();
            projection = null;
        }
    }

    /**
     * Does nothing here, whereas WebRTC marks the capturer disposed so that a later start throws.
     */
    @Override public void dispose() {}
}
