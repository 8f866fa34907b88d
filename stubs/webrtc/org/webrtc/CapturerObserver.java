// Stand-in for WebRTC on this machine (no native media engine).
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
}
