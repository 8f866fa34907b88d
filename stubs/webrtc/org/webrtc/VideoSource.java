// Stand-in for WebRTC on this machine (no native media engine).
package org.webrtc;

public class VideoSource {
    volatile boolean capturing;

    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override public void onCapturerStarted(boolean success) { capturing = success; }
            @Override public void onCapturerStopped() { capturing = false; }
        };
    }

    public void dispose() { }
}
