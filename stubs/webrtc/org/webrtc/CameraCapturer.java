// Stand-in for org.webrtc (no media): camera capturer that opens no camera; it only tracks which device is in use.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

class CameraCapturer implements CameraVideoCapturer, VideoSink {
    private final CameraEnumerator enumerator;
    private volatile String deviceName;
    private volatile boolean capturing;
    private SurfaceTextureHelper helper;

    CameraCapturer(CameraEnumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.helper = helper; }

    /** A running camera holds its texture helper's one listener. */
    @Override public synchronized void startCapture(int width, int height, int framerate) {
        if (!capturing) helper.startListening(this);
        capturing = true;
    }

    @Override public synchronized void stopCapture() {
        if (capturing) helper.stopListening();
        capturing = false;
    }

    @Override public void dispose() { stopCapture(); }

    /** Moves to the next listed camera; the handler may be null. */
    @Override public void switchCamera(CameraSwitchHandler handler) {
        String[] names = enumerator.getDeviceNames();
        String error = names.length < 2 ? "No camera to switch to." : !capturing ? "Camera is not running." : null;
        if (error == null) deviceName = names[(Arrays.asList(names).indexOf(deviceName) + 1) % names.length];
        if (handler == null) return;
        if (error != null) handler.onCameraSwitchError(error);
        else handler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
    }
}
