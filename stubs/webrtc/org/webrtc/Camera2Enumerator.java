// Stand-in for WebRTC on this machine (no native media engine).
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
    public Camera2Enumerator(Context context) { }

    public String[] getDeviceNames() { return new String[] {"0", "1"}; }

    public boolean isFrontFacing(String name) { return "1".equals(name); }

    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
        return new CameraVideoCapturer(name);
    }
}
