// Stand-in for WebRTC on this machine (no native media engine).
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer implements VideoCapturer {
    public interface CameraEventsHandler { }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String error);
    }

    String camera;
    private CapturerObserver observer;

    CameraVideoCapturer(String camera) { this.camera = camera; }

    @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    /**
     * Reports the start at once and sends no frames; WebRTC opens the camera asynchronously, then
     * streams frames.
     */
    @Override public void startCapture(int width, int height, int fps) { observer.onCapturerStarted(true); }

    @Override public void stopCapture() throws InterruptedException { observer.onCapturerStopped(); }

    @Override public void dispose() { }

    @Override public boolean isScreencast() { return false; }

    public void switchCamera(CameraSwitchHandler handler) {
        camera = "1".equals(camera) ? "0" : "1";
        if (handler != null) handler.onCameraSwitchDone("1".equals(camera));
    }
}
